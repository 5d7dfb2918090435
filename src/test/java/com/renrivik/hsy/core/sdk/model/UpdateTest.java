/*
 * Drives the app and plugin update flows against a local UpdateServer on port 18765, which serves
 * JSON offers and files from a temporary folder. Each test mounts storage, creates the SDK and
 * provider, writes an offer, then calls checkUpdate or updateLaunchPlugin. The work finishes
 * asynchronously, so waitFor polls while idling the main looper. Tests check the offer dialog, the
 * saved apk and its install intent, delta builds from the installed host apk, failure with retry
 * or cancel, the later button and a plugin upgrade.
 */
package com.renrivik.hsy.core.sdk.model;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.renrivik.TestHost;
import com.renrivik.hsy.core.sdk.SdkManager;
import com.renrivik.hsy.core.sdk.codec.CodecUtil;
import com.renrivik.hsy.core.sdk.entry.AppContext;
import com.renrivik.hsy.core.sdk.entry.SdkProvider;
import com.renrivik.plugin.util.PluginHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import updateserver.UpdateServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private final byte[] apk = "the apk of version 2".getBytes();
	private UpdateServer server;
	private AppContext appContext;

	@Before
	public void setUp() throws Exception {
		TestHost.mountStorage(100000);
		SdkManager.getInstance().onCreate(app, null, 0L);
		appContext = SdkManager.getInstance().getAppContext();
		SdkProvider.init(app);
		server = new UpdateServer(18765, folder.getRoot());
		// update holds the offer JSON and files holds the downloads, matching the URL paths used
		// below.
		new File(folder.getRoot(), "update").mkdirs();
		new File(folder.getRoot(), "files").mkdirs();
	}

	@After
	public void tearDown() {
		server.stop();
		SdkProvider.release();
	}

	private void offer(String name, String json) throws Exception {
		Files.write(new File(folder.getRoot(), name).toPath(), json.getBytes());
	}

	private void serve(String name, byte[] content) throws Exception {
		Files.write(new File(folder.getRoot(), "files/" + name).toPath(), content);
	}

	/**
	 * patchType 1 offers a full apk and 0 a delta. The checksum and sizes come from content, so
	 * serving other bytes fails the check.
	 */
	private void offerApk(int patchType, String file, byte[] content) throws Exception {
		offer("update/com.renrivik.hsy.json", "{\"versionCode\":2,\"appName\":\"Security\",\"packageName\":\"com.renrivik.hsy\","
				+ "\"patchType\":" + patchType + ",\"apkUrl\":\"http://localhost:18765/files/" + file + "\",\"deltaUrl\":"
				+ "\"http://localhost:18765/files/" + file + "\",\"checksum\":\"" + CodecUtil.md5HexOfBytes(content)
				+ "\",\"apkSize\":" + content.length + ",\"fileSize\":" + content.length + ",\"changeLog\":\"fixes\"}");
	}

	/**
	 * Polls up to 100 times, 50 ms apart, about five seconds in all, idling the main looper each
	 * pass so posted UI work runs. Returns null if no value appears.
	 */
	private static <T> T waitFor(Callable<T> value) throws Exception {
		T result = null;
		for (int i = 0; i < 100 && (result = value.call()) == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		return result;
	}

	/** Checks for the update, waits for its dialog and presses the button. */
	private AlertDialog checkAndPress(int button) throws Exception {
		// Remembered so that a dialog left from an earlier check is not taken for the new offer.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		SdkProvider.checkUpdate(app, appContext);
		AlertDialog offerDialog = waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				? ShadowAlertDialog.getLatestAlertDialog() : null);
		// The message starts with the offered version, v2.
		assertTrue(shadowOf(offerDialog).getMessage().toString().startsWith("版本号：v2\n"));
		offerDialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		return offerDialog;
	}

	private Intent installIntent() throws Exception {
		return waitFor(() -> shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void downloadsTheNewApkWithProgressAndOpensItsInstaller() throws Exception {
		serve("app_v2.apk", apk);
		offerApk(1, "app_v2.apk", apk);
		checkAndPress(DialogInterface.BUTTON_POSITIVE);
		Intent install = installIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		File saved = new File(install.getData().getPath());
		// The apk is saved in the apps dir as appName_vVersion.apk.
		assertEquals(PluginHelper.getAppsDir() + "Security_v2.apk", saved.getPath());
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
		// Once the installer opens, the dialog is closed, no notification remains and no download
		// task is left.
		assertFalse(UpdateDialog.dialog.isShowing());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notifications).size());
		assertTrue(AppUpdater.tasks.isEmpty());
	}

	@Test
	public void forcedDeltaUpdateBuildsTheApkFromThePatch() throws Exception {
		File oldApk = folder.newFile("old.apk");
		Files.write(oldApk.toPath(), "the apk of version 1".getBytes());
		TestHost.installHostApk(app, oldApk);
		// the new bytes run past the parser's 1024-byte reads
		byte[] tail = new byte[2000];
		Arrays.fill(tail, (byte) '2');
		ByteArrayOutputStream delta = new ByteArrayOutputStream();
		// Copies the first 19 bytes of the installed apk, "the apk of version ", leaving out its
		// final 1; the next entry appends the 2000-byte tail.
		delta.write(TestHost.patchEntry(1, 0, 19, new byte[0]));
		delta.write(TestHost.patchEntry(0, 0, tail.length, tail));
		serve("app.delta", delta.toByteArray());
		offerApk(0, "app.delta", delta.toByteArray());
		checkAndPress(DialogInterface.BUTTON_POSITIVE);
		File built = new File(installIntent().getData().getPath());
		assertEquals("Security_v2.apk", built.getName());
		assertEquals("the apk of version " + new String(tail), new String(Files.readAllBytes(built.toPath())));
	}

	@Test
	public void aDeltaThatDoesNotBuildOpensNoInstaller() throws Exception {
		File oldApk = folder.newFile("old.apk");
		Files.write(oldApk.toPath(), "the apk of version 1".getBytes());
		TestHost.installHostApk(app, oldApk);
		// Asks for 50 bytes from a 20-byte source, so the build fails.
		byte[] delta = TestHost.patchEntry(1, 0, 50, new byte[0]);
		serve("app.delta", delta);
		offerApk(0, "app.delta", delta);
		checkAndPress(DialogInterface.BUTTON_POSITIVE);
		// Waits for the task list to empty, then allows extra time so that a late installer start
		// would still be seen.
		waitFor(() -> AppUpdater.tasks.isEmpty() ? true : null);
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedActivity());
		// The delta file is not left behind.
		assertFalse(new File(PluginHelper.getAppsDir() + "Security_v2.delta").exists());
	}

	/** Offers the apk but serves other bytes; returns the progress dialog once it shows the failure. */
	private AlertDialog failedDownload() throws Exception {
		serve("app_v2.apk", "not the apk".getBytes());
		offerApk(1, "app_v2.apk", apk);
		// Cleared so that the wait below sees only this attempt's dialog.
		UpdateDialog.dialog = null;
		checkAndPress(DialogInterface.BUTTON_POSITIVE);
		AlertDialog progress = waitFor(() -> UpdateDialog.dialog != null && "版本更新失败！".equals(
				shadowOf(UpdateDialog.dialog).getMessage()) ? UpdateDialog.dialog : null);
		// After a failure the positive button offers a retry.
		assertEquals("尝试重试", progress.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		return progress;
	}

	@Test
	public void failedDownloadCanBeRetriedOrCancelled() throws Exception {
		AlertDialog progress = failedDownload();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification failed = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("下载失败", failed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The right bytes are served before the retry, so the retry succeeds.
		serve("app_v2.apk", apk);
		progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertArrayEquals(apk, Files.readAllBytes(new File(installIntent().getData().getPath()).toPath()));

		progress = failedDownload();
		// Cancel closes the dialog, drops the task and clears the notification.
		progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(progress.isShowing());
		assertTrue(AppUpdater.tasks.isEmpty());
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void laterClosesTheOfferWithoutDownloading() throws Exception {
		// Nothing is served; pressing later must not start a download.
		offerApk(1, "app_v2.apk", apk);
		AlertDialog offerDialog = checkAndPress(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(offerDialog.isShowing());
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(AppUpdater.tasks.isEmpty());
	}

	@Test
	public void downloadsAndInstallsANewerLaunchPlugin() throws Exception {
		byte[] plugin = "plugin version 3".getBytes();
		serve("hsy_3.plg", plugin);
		new File(folder.getRoot(), "plugin").mkdirs();
		// With a null plugin name, the offer path, setting key and file name all use the text
		// null.
		offer("plugin/null.json", "{\"version\":3,\"url\":\"http://localhost:18765/files/hsy_3.plg\",\"md5\":\""
				+ CodecUtil.md5HexOfBytes(plugin) + "\"}");
		SdkProvider.updateLaunchPlugin(app, appContext, null);
		// The setting names the file as name_version.plg once the download is installed.
		assertEquals("null_3.plg", waitFor(() -> PluginHelper.getSetting(app, "plugin(null)")));
		assertArrayEquals(plugin, Files.readAllBytes(new File(PluginHelper.getPluginRootDir(app, "null") + "null_3.plg").toPath()));
	}
}
