package com.renrivik;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;

import com.renrivik.hsy.core.archive.MpkParts;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** Builds what the host device would hold: the host APK with its mpk parts, and storage. */
public final class TestHost {
	private static final String REMAP = "793dc182ef0465ab";

	private TestHost() {
	}

	/** The entry name of part number 1's index-th piece: the piece's order, hex digits remapped. */
	public static String partName(int index) {
		StringBuilder hash = new StringBuilder();
		for (char c : String.format("%04x", index).toCharArray()) {
			hash.append(REMAP.charAt(Character.digit(c, 16)));
		}
		return "assets/mData/mpk_part_0001_" + hash;
	}

	/** A host APK holding the mpk split in pieces, stored in reverse order after their folder's entry. */
	public static File hostApk(File dir, byte[] mpk, int pieces) throws Exception {
		File apk = new File(dir, "host.apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("classes.dex"));
			zip.closeEntry();
			zip.putNextEntry(new ZipEntry(MpkParts.MDATA));
			zip.closeEntry();
			int size = (mpk.length + pieces - 1) / Math.max(pieces, 1);
			for (int i = pieces - 1; i >= 0; i--) {
				zip.putNextEntry(new ZipEntry(partName(i)));
				zip.write(mpk, i * size, Math.min(size, mpk.length - i * size));
				zip.closeEntry();
			}
		}
		return apk;
	}

	/** Points the package's apk at the given file. */
	public static void installHostApk(Context context, File apk) {
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
				.applicationInfo.publicSourceDir = apk.getPath();
	}

	/** Mounts external storage and gives it and the data partition this many free blocks of 4 KiB. */
	public static void mountStorage(int freeBlocks) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String external = Environment.getExternalStorageDirectory().getPath();
		ShadowStatFs.registerStats(external, freeBlocks, freeBlocks, freeBlocks);
		ShadowStatFs.registerStats(external + "/", freeBlocks, freeBlocks, freeBlocks);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), freeBlocks, freeBlocks, freeBlocks);
	}

	/** Hands each intent started since the last call to the service, as Android would. */
	public static List<Intent> deliverStarted(Application app, Service service) {
		List<Intent> started = new ArrayList<Intent>();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			started.add(intent);
			service.onStartCommand(intent, 0, started.size());
		}
		return started;
	}

	/** The number of stored events with this code, once the event store has had up to 3 s to write them. */
	public static int storedEvents(Context context, String code, int expected) throws InterruptedException {
		int count = 0;
		for (int i = 0; i < 30 && count != expected; i++) {
			Thread.sleep(100);
			if (!context.getDatabasePath("hsy_events.db").exists()) {
				continue;
			}
			SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("hsy_events.db").getPath(), null,
					SQLiteDatabase.OPEN_READONLY);
			try (Cursor cursor = db.rawQuery("SELECT id FROM events WHERE eventCode = ?", new String[] { code })) {
				count = cursor.getCount();
			} catch (SQLiteException stillBeingCreated) {
				count = 0;
			} finally {
				db.close();
			}
		}
		return count;
	}

	/** One patch entry: signature, type (0 new bytes that follow, 1 a range of the source), offset, length. */
	public static byte[] patchEntry(int type, int offset, int length, byte[] data) {
		ByteBuffer entry = ByteBuffer.allocate(30 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		entry.putInt(235359056).putShort((short) type).putInt(offset).putInt(length);
		entry.position(30);
		entry.put(data);
		return entry.array();
	}
}
