/*
 * Selects the mpk's pieces stored as entries under assets/mData/ in an apk, orders them, and
 * serves them as input streams. The constructor opens the zip, filters entries by part number,
 * keys each by a value parsed from its name, sorts by key into the entries array and sums their
 * sizes. Iteration goes through ZipEntryIterator, and close must come after the streams are read.
 */
package com.renrivik.hsy.core.archive;

import com.renrivik.hsy.core.sdk.codec.CodecUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class MpkParts implements Iterable<InputStream> {
	public static final String MDATA = "assets/mData/";
	/**
	 * Character offsets in an entry name: the four-digit part id sits at 22 to 25 and four hex
	 * digits of the key at 27 to 30.
	 */
	private static final int PART_ID_START = 22;
	private static final int PART_ID_END = PART_ID_START + 4;
	private static final int HASH_START = PART_ID_END + 1;
	private static final int HASH_END = HASH_START + 4;
	
	/** Apk文件全路径名. */
	private String apkPath = null;
	private int partNumber = 0;
	private int partCount = 0;
	/** Apk分片文件Map. */
	private HashMap entryMap = new HashMap();
	ZipEntry[] entries;
	ZipFile zipFile = null;
	private long totalSize = 0L;

	public MpkParts(final String apkPath, final int partNumber) throws InstallException {
		this.apkPath = apkPath;
		this.partNumber = partNumber;
		this.readEntries();
	}

    /**
     * Left-pads with zeros to maxLength, so "1" with 4 becomes "0001"; longer input comes back
     * unchanged.
     */
    private static String padPartNumber(final String number, final int maxLength) {
        String suffix = number;
        if (number.length() <= maxLength) {
            while (suffix.length() < maxLength) {
                suffix = "0" + suffix;
            }
        }

        return suffix;
    }

    /**
     * A NumberFormatException thrown while EntryKeyComparator compares keys becomes a
     * GENERAL_EXCEPTION InstallException.
     */
    private ArrayList sortEntries(HashMap map) throws InstallException {
        ArrayList entryArray = new ArrayList();
        entryArray.addAll(map.entrySet());
        
        EntryKeyComparator entryKeyComparator = new EntryKeyComparator();
        try {
            Collections.sort(entryArray, entryKeyComparator);
        } catch (NumberFormatException e) {
            throw new InstallException(e.getMessage(), e, InstallException.GENERAL_EXCEPTION);
        }
        
        return entryArray;
    }

    private void readEntries() throws InstallException {
        try {
            zipFile = new ZipFile(new File(apkPath));
            String mData = MDATA.toLowerCase(Locale.getDefault());
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            String partId = padPartNumber(String.valueOf(partNumber), 4);
            
            while(entries.hasMoreElements()){
                ZipEntry zipEntry = entries.nextElement();
                String name = zipEntry.getName();
                
                // The prefix test ignores case, but the part id must match exactly at its offset.
                if (name.toLowerCase(Locale.getDefault()).startsWith(mData) &&
                    name.startsWith(partId, PART_ID_START)) {
                    // The hex digits are parsed, passed through CodecUtil.remapHexDigits and
                    // stored as a string key; an equal key replaces the earlier entry. A non-hex
                    // digit throws NumberFormatException, reported below as GENERAL_EXCEPTION.
                    entryMap.put(String.valueOf(CodecUtil.remapHexDigits(Integer.valueOf(
                            name.substring(HASH_START, HASH_END), 16))), zipEntry);
                    totalSize += zipEntry.getSize();
                }
            }
        } catch (final FileNotFoundException e1) {
            close();
            throw new InstallException("no apk file input", e1, InstallException.FILE_NOT_FOUND);
        } catch (final IOException e2) {
            close();
            throw new InstallException("apk file reading error", e2, InstallException.IO_EXCEPTION);
        } catch (Exception e3) {
            close();
            throw new InstallException(e3.getMessage(), e3, InstallException.GENERAL_EXCEPTION);
        }

        if (entryMap.size() <= 0) {
            close();
            throw new InstallException("at least you should have one part for the ApkNum, but not now.", InstallException.GENERAL_EXCEPTION);
        }
        
        buildSortedEntries();
        partCount = entries.length;

        if (entries.length != partCount) {
            throw new RuntimeException("not valid apk file");
        }
    }
    
    /**
     * Copies the sorted ZipEntry values into entries, which fixes the order the iterator hands out
     * streams.
     */
    private void buildSortedEntries() throws InstallException {
        ArrayList entryArray = sortEntries(entryMap);
        Iterator<Map.Entry<String,ZipEntry>> iterator = entryArray.iterator();
        int count = 0;
        entries = new ZipEntry[entryArray.size()];
        
        while(iterator.hasNext()){
            entries[count] = iterator.next().getValue();
            count++;
        }
    }

	/** Closes the apk; the parts' streams can't be read after this. */
	public final void close() {
		try {
			if (zipFile != null) {
				zipFile.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final long getTotalSize() {
		return totalSize;
	}

	@Override
	public final Iterator<InputStream> iterator() {
		return new ZipEntryIterator(this);
	}
}
