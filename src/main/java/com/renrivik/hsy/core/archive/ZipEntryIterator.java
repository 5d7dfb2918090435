/*
 * Walks the owner's entries array in order, yielding each entry's InputStream opened from the
 * owner's zip file; the cursor starts at zero and only moves forward.
 */
package com.renrivik.hsy.core.archive;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.zip.ZipEntry;

final class ZipEntryIterator implements Iterator {

	private int index = 0;

	private MpkParts owner;

	ZipEntryIterator(MpkParts owner) {
		this.owner = owner;
	}

	private InputStream nextStream() {
		ZipEntry entry = this.owner.entries[this.index++];
		try {
			return this.owner.zipFile.getInputStream(entry);
		} catch (IOException e) {
			// An I/O failure becomes unchecked because Iterator.next cannot declare IOException.
			throw new RuntimeException("reading zip entry error", e);
		}
	}

	public final boolean hasNext() {
		return this.index < owner.entries.length;
	}

	public final Object next() {
		return this.nextStream();
	}

	public final void remove() {
		throw new UnsupportedOperationException();
	}

}
