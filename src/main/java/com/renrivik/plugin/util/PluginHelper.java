/*
 * Gathers the SDK's shared helpers and, as a PluginLifecycle module, drives the mpk stages in the
 * apk process. A single lazily built instance owns one MpkBusiness and a set of stage numbers
 * already run. onCreate pushes stages 1 and 2 through runStage, which hands each stage to that
 * MpkBusiness at most once. The static helpers need no instance: settings go to one private
 * SharedPreferences file, and directory paths are joined as strings and end with a separator. The
 * little-endian readers and writers and the char/byte converters pair up to read and write
 * fixed-width binary records.
 */
package com.renrivik.plugin.util;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.StatFs;

import com.renrivik.hsy.QApplication;
import com.renrivik.hsy.core.PluginLifecycle;
import com.renrivik.hsy.core.archive.MpkBusiness;
import com.renrivik.hsy.core.sdk.model.DownloadResult;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The SDK's helpers: its settings, directories and files, little-endian reads and writes, and,
 * as a module of HsyCore, the stages of the mpk run (MpkBusiness events) in the apk process.
 */
public final class PluginHelper implements PluginLifecycle {
	private static final String SETTINGS = "hsy_save_v1.000.cfg";
	/**
	 * Built on the first getInstance call, not when the class loads.
	 */
	private static final LazyValue instance = new LazyValue() {
		@Override
		protected Object create() {
			return new PluginHelper();
		}
	};

	private final MpkBusiness business = new MpkBusiness();
	/**
	 * Stage numbers already dispatched; read and changed only inside the synchronized runStage.
	 */
	private final Set<Integer> stagesRun = new HashSet<Integer>();

	private PluginHelper() {
	}

	public static PluginHelper getInstance() {
		return (PluginHelper) instance.getValue();
	}

	/** Runs an MpkBusiness event, once each, and only in the apk process. */
	public synchronized void runStage(Context context, int stage, Object... args) {
		// The process check runs first, so a stage asked for in another process is never recorded
		// and can still run later in the apk process. Set.add returns false for a repeat, so a
		// second call with the same stage does nothing.
		if ("hsy.process.apk".equals(QApplication.getProcess()) && stagesRun.add(stage)) {
			business.dispatch(context, stage);
		}
	}

	/** Sets up the plugin loader and starts installing the mpk. */
	@Override
	public void onCreate(Context context, Object... params) {
		// Stage 1 comes before stage 2; the install tests also dispatch 1 before they start the
		// install.
		runStage(context, 1);
		runStage(context, 2);
	}

	/**
	 * Start, commands and destroy need nothing here, since both stages run from onCreate;
	 * onCommand answers null to every intent.
	 */
	@Override
	public void onStart(Context context, Object... params) {
	}

	@Override
	public Object onCommand(Context context, Intent intent) {
		return null;
	}

	@Override
	public void onDestory() {
	}

	/**
	 * Per-mpk settings keys: mpk "game" gives "activated(game)" and "runtime(game)", both kept in
	 * the one file that getSetting reads.
	 */
	public static String activatedKey(String mpk) {
		return "activated(" + mpk + ")";
	}

	public static String runtimeKey(String mpk) {
		return "runtime(" + mpk + ")";
	}

	/**
	 * Null when the key was never saved.
	 */
	public static String getSetting(Context context, String key) {
		return context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).getString(key, null);
	}

	public static void saveSetting(Context context, String key, String value) {
		// commit, unlike apply, writes synchronously and returns only after the write is done.
		context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getExternalStorageRoot() {
		// The trailing separator lets callers append relative names directly, as getAppsDir and
		// getLogsDir do.
		return Environment.getExternalStorageDirectory().getPath() + File.separator;
	}

	public static String getAppsDir() {
		return getExternalStorageRoot() + "android/.qianlong/apps/";
	}

	public static String getLogsDir() {
		return getExternalStorageRoot() + "android/.qianlong/logs/";
	}

	public static String getCacheDirPath(Context context) {
		return context.getCacheDir().getPath() + File.separator;
	}

	public static File getDataFile(Context context, String name) {
		// The data folder is ensured on every call; the returned file itself is not created.
		ensureDirectory(getCacheDirPath(context) + "data/");
		return new File(getCacheDirPath(context) + "data/" + name);
	}

	/** On external storage when it is mounted, else in the given app's own files. */
	public static String getPluginRootDir(Context context, String pluginName) {
		// With pluginName "x" this gives <root>plugins/x/, where root is the external folder when
		// storage is mounted and the app's files directory otherwise.
		String root = isExternalStorageMounted() ? getExternalStorageRoot() + "android/.qianlong/"
				: context.getFilesDir().getPath() + File.separator;
		return root + "plugins/" + pluginName + File.separator;
	}

	public static String getParentPath(String path) {
		return new File(path).getParent();
	}

	public static void ensureDirectory(String path) {
		FileUtils.ensureDirectory(path);
	}

	/**
	 * delete's result is not checked.
	 */
	public static void deleteFileIfExists(String path) {
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}

	/** Links path to target, replacing what was there, and lets other apps read the target. */
	public static void createSymlink(String target, String path) {
		try {
			File link = new File(path);
			// The old link or file is removed first because createSymbolicLink fails when the path
			// already exists. Any failure is printed and swallowed, so callers get no signal.
			link.delete();
			Files.createSymbolicLink(link.toPath(), new File(target).toPath());
			FileUtils.setPermissions(target, 0644);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void copyFile(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			// A nonzero result from writeStreamToFile is taken as failure and turned into an
			// IOException; the input stream is closed either way.
			if (FileUtils.writeStreamToFile(to, in, false) != 0) {
				throw new IOException("can't write " + to);
			}
		} finally {
			in.close();
		}
	}

	public static void writeStringToFile(File file, String text) throws IOException {
		// Without the append flag the stream truncates, so the file ends up holding exactly text.
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	public static boolean isExternalSpaceLow(long needed) {
		// Unmounted storage counts as low, so StatFs is only built for a mounted root. With one 4
		// KiB block free, needing 8192 bytes is low.
		return !isExternalStorageMounted() || new StatFs(getExternalStorageRoot()).getAvailableBytes() < needed;
	}

	public static boolean isInternalSpaceLow(long needed) {
		return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes() < needed;
	}

	/**
	 * 512 gives "512B", 1536 gives "1.50KB" and 3145728 gives "3.00MB"; the default locale may
	 * print a comma as the decimal separator.
	 */
	public static String formatSize(long size) {
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return String.format(Locale.getDefault(), "%.2fKB", size / 1024.0);
		}
		return String.format(Locale.getDefault(), "%.2fMB", size / (1024.0 * 1024.0));
	}

	/** The plugin files under assets/plugins/: path in filePath, name without extension in title. */
	public static List<DownloadResult> listPluginAssets(Context context) {
		List<DownloadResult> result = new ArrayList<DownloadResult>();
		try {
			for (String name : context.getAssets().list("plugins")) {
				DownloadResult plugin = new DownloadResult();
				plugin.filePath = "plugins/" + name;
				// Only a dot past the first character splits the name: "game.mpk" gives title
				// "game", while ".cfg" stays ".cfg".
				int dot = name.lastIndexOf('.');
				plugin.title = dot > 0 ? name.substring(0, dot) : name;
				result.add(plugin);
			}
		} catch (IOException e) {
			// On a listing error the list is returned as far as it got, possibly empty.
			e.printStackTrace();
		}
		return result;
	}

	public static int readShortLE(DataInputStream in) throws IOException {
		// readShort reads big-endian, so swapping gives the little-endian value: bytes 34 12 read
		// as 0x3412, become 0x1234, and are sign-extended to int.
		return Short.reverseBytes(in.readShort());
	}

	public static int readIntLE(DataInputStream in) throws IOException {
		return Integer.reverseBytes(in.readInt());
	}

	public static int readShortLE(byte[] buf, int offset) {
		// The low byte comes first; the cast to short sign-extends, so bytes FF FF give -1.
		return (short) ((buf[offset] & 255) | (buf[offset + 1] & 255) << 8);
	}

	public static long readUnsignedIntLE(byte[] buf, int offset) {
		// Each half is masked back to 16 bits to undo that sign extension: bytes 01 00 00 80 give
		// 0x80000001, which is 2147483649 and not negative.
		return (readShortLE(buf, offset) & 0xffffL) | (readShortLE(buf, offset + 2) & 0xffffL) << 16;
	}

	public static void writeShortLE(DataOutputStream out, short value) throws IOException {
		// writeShort puts the high byte first, so swapping beforehand puts the low byte first on
		// the stream.
		out.writeShort(Short.reverseBytes(value));
	}

	/** Writes a 4-byte little-endian int, the reserved fields of a file header. */
	public static void writeIntLE(DataOutputStream out, int value) throws IOException {
		out.writeInt(Integer.reverseBytes(value));
	}

	public static char[] bytesToChars(byte[] bytes, int offset, int length) {
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			// Masking maps each byte into 0..255, so byte -1 becomes char 255 rather than 0xFFFF.
			chars[i] = (char) (bytes[offset + i] & 255);
		}
		return chars;
	}

	/** The chars as one byte each, cut or padded with zeros to length. */
	public static byte[] charsToBytes(char[] chars, int length) {
		byte[] bytes = new byte[length];
		// Only the low 8 bits of each char are kept; slots past the end of chars stay zero from
		// the new array.
		for (int i = 0; i < length && i < chars.length; i++) {
			bytes[i] = (byte) chars[i];
		}
		return bytes;
	}

	/** The chars up to the first zero; null when there are none. */
	public static String charsToString(char[] chars) {
		int length = 0;
		while (length < chars.length && chars[length] != 0) {
			length++;
		}
		// A leading zero and an empty array both give null, not an empty string.
		return length == 0 ? null : new String(chars, 0, length);
	}

	public static char[] stringToChars(String text, int length) {
		char[] chars = new char[length];
		// Copies at most length chars and the rest stay zero, so "abc" with length 8 reads back as
		// "abc" through charsToString.
		text.getChars(0, Math.min(length, text.length()), chars, 0);
		return chars;
	}

	public static void copyInto(byte[] target, byte[] source, int offset) {
		// Throws if source does not fit in target from offset; the whole source is copied.
		System.arraycopy(source, 0, target, offset, source.length);
	}
}
