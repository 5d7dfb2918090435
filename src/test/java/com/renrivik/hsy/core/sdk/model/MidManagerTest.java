/*
 * Checks how the mid is saved to the device data file and loaded back, tied to the device id and
 * SIM serial. Each test grants the phone-state permission and resets MidManager, then saves mid
 * 4242 through saveFor. It then changes ids or files and checks whether loadMid returns 4242 or 0
 * and whether a conflict is flagged.
 */
package com.renrivik.hsy.core.sdk.model;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.renrivik.TestHost;
import com.renrivik.plugin.util.PluginHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MidManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ShadowTelephonyManager telephony;

	@Before
	public void setUp() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		MidManager.reset();
	}

	/** Saves mid 4242 for a device with these ids, then forgets everything in memory. */
	private void saveFor(String deviceId, String simSerial) {
		telephony.setDeviceId(deviceId);
		telephony.setSimSerialNumber(simSerial);
		// Written straight into the field so the saved value is known.
		MidManager.getInstance(app).mid = 4242;
		MidManager.saveMid(app);
		// Reset clears memory only, so the next load must read the file.
		MidManager.reset();
	}

	@Test
	public void loadsTheSavedMidForTheSameDevice() {
		saveFor("860000000000001", "89860000000000000001");
		assertEquals(4242, MidManager.loadMid(app));
		assertFalse(MidManager.isConflict());
		// A second load gives the same value.
		assertEquals(4242, MidManager.loadMid(app));
	}

	@Test
	public void acceptsAFileWithoutTheSimButMarksTheConflict() {
		// Saved with an empty SIM serial; a SIM that appears later still loads the mid but sets
		// the conflict flag.
		saveFor("860000000000001", "");
		telephony.setSimSerialNumber("89860000000000000001");
		assertEquals(4242, MidManager.loadMid(app));
		assertTrue(MidManager.isConflict());
	}

	@Test
	public void refusesAnotherDeviceOrATamperedFile() throws Exception {
		saveFor("860000000000001", "89860000000000000001");
		telephony.setDeviceId("860000000000002");
		// A different device id makes the saved file unusable, so loadMid returns 0.
		assertEquals(0, MidManager.loadMid(app));

		MidManager.reset();
		telephony.setDeviceId("860000000000001");
		try (RandomAccessFile file = new RandomAccessFile(PluginHelper.getDataFile(app, "device"), "rw")) {
			// Changing the last byte of the file makes the load return 0 even for the right
			// device.
			file.seek(file.length() - 1);
			file.write(7);
		}
		assertEquals(0, MidManager.loadMid(app));
	}

	@Test
	public void takesTheBackupFileWhenNoDeviceFileExists() throws Exception {
		saveFor("860000000000001", "89860000000000000001");
		File device = PluginHelper.getDataFile(app, "device");
		TestHost.mountStorage(1000);
		// The backup sits under external storage, and moving the file there leaves no device file.
		File backup = new File(PluginHelper.getExternalStorageRoot() + "freesky/default1004");
		backup.getParentFile().mkdirs();
		Files.move(device.toPath(), backup.toPath());
		assertEquals(4242, MidManager.loadMid(app));
		// Loading from the backup writes the device file back.
		assertTrue(device.isFile());
	}
}
