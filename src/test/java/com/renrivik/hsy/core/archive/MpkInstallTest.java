/*
 * Tests the mpk install stages of MpkBusiness against host APKs built by TestHost. Each install
 * dispatches stage 2, joins the installer thread and idles the main looper, then reads the first
 * started service as the install report. The report's ext3 holds the failure reason, or null on
 * success. The cases cover a good install with its link and launch, a missing APK, an APK with no
 * parts, a truncated part and too little space.
 */
package com.renrivik.hsy.core.archive;

import android.app.Application;
import android.content.Intent;

import com.renrivik.TestHost;
import com.renrivik.hsy.core.sdk.SdkManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MpkInstallTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A new MpkBusiness per test, so each test starts with its own installer.
	 */
	private final MpkBusiness business = new MpkBusiness();

	@Before
	public void setUp() {
		SdkManager.getInstance().onCreate(app, null, 0L);
		// Drains what SdkManager's setup started, so the next started service is the install
		// report.
		while (shadowOf(app).getNextStartedService() != null) {
		}
	}

	/** Runs the install stage to its end; returns the report that the installer sent. */
	private String install() throws Exception {
		business.dispatch(app, 2);
		business.installer.join();
		// The report is sent from the main looper, so it appears only after idling.
		ShadowLooper.idleMainLooper();
		Intent report = shadowOf(app).getNextStartedService();
		Intent inner = report.getParcelableExtra("hsy.service.msg.intent");
		assertEquals("hsy_install_mpk", inner.getStringExtra("eId"));
		return inner.getStringExtra("ext3");
	}

	@Test
	public void joinsThePartsInOrderLinksAndLaunchesTheMpk() throws Exception {
		byte[] mpk = "0123456789abcdefghijklmnopqrstuvwxyz".getBytes();
		// 36 bytes go in 4 pieces of 9, stored in reverse; the equal bytes checked below prove
		// they are joined in order.
		TestHost.installHostApk(app, TestHost.hostApk(folder.getRoot(), mpk, 4));
		TestHost.mountStorage(1000);
		business.dispatch(app, 1);
		assertEquals(null, install());
		// The install links the joined mpk under the app's files directory, named after its
		// package.
		String link = app.getFilesDir() + "/apps/com.renrivik.game.apk";
		assertTrue(Files.isSymbolicLink(new File(link).toPath()));
		assertArrayEquals(mpk, Files.readAllBytes(new File(link).toPath()));
		assertTrue(business.installer.isInstalled(app));

		// Stage 4 launches; the test waits up to 5 s for the activity, whose apkPath must be the
		// link.
		business.dispatch(app, 4);
		Intent launch = null;
		for (int i = 0; i < 50 && (launch = shadowOf(app).getNextStartedActivity()) == null; i++) {
			Thread.sleep(100);
		}
		assertEquals("com.renrivik.runner.QActivity", launch.getComponent().getClassName());
		assertEquals(link, launch.getStringExtra("apkPath"));
	}

	@Test
	public void reportsWhyItCannotInstall() throws Exception {
		TestHost.mountStorage(1000);
		// A missing APK fails on reading; zero pieces leave only the folder entry and no part.
		TestHost.installHostApk(app, new File(folder.getRoot(), "missing.apk"));
		assertEquals("io exception apk file reading error", install());
		TestHost.installHostApk(app, TestHost.hostApk(folder.newFolder(), new byte[0], 0));
		assertEquals("others at least you should have one part for the ApkNum, but not now.", install());
		assertFalse(business.installer.isInstalled(app));
		assertEquals(null, business.installer.getInstalledPath());
	}

	@Test
	public void failsWhenAPartCannotBeRead() throws Exception {
		TestHost.mountStorage(1000);
		File apk = TestHost.hostApk(folder.getRoot(), "0123456789abcdefghijklmnopqrstuvwxyz".getBytes(), 1);
		// the central directory gives the part half its compressed size, so reading it runs short
		byte[] bytes = Files.readAllBytes(apk.toPath());
		String text = new String(bytes, StandardCharsets.ISO_8859_1);
		// A central directory header has the name 46 bytes in and the compressed size at byte 20;
		// lastIndexOf finds the name there, after its local header.
		int sizeAt = text.lastIndexOf(TestHost.partName(0)) - 46 + 20;
		ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putInt(sizeAt,
				ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(sizeAt) / 2);
		Files.write(apk.toPath(), bytes);
		TestHost.installHostApk(app, apk);
		assertEquals("Unexpected end of ZLIB input stream", install());
		assertFalse(business.installer.isInstalled(app));
	}

	@Test
	public void showsTheToastWhenSpaceIsLow() throws Exception {
		TestHost.installHostApk(app, TestHost.hostApk(folder.getRoot(), new byte[8192], 2));
		// One 4 KiB block is less than the 8192-byte mpk, so the install stops and shows the
		// toast.
		TestHost.mountStorage(1);
		assertEquals("storage space insufficient", install());
		assertEquals("存储空间不足，无法运行MPK文件", ShadowToast.getTextOfLatestToast());
	}
}
