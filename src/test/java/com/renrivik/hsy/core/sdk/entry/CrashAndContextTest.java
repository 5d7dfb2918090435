/*
 * Checks how AppContext parses its input and how the crash handler behaves under Robolectric.
 * AppContext reads the mpk package and channel from the app's meta-data, and reads the library and
 * plugin versions from the params map. The crash test installs a SecurityManager that turns
 * System.exit into an exception. After the handler tries to exit with status 1, its log file and
 * toast can then be checked.
 */
package com.renrivik.hsy.core.sdk.entry;

import android.app.Application;
import android.os.Bundle;

import com.renrivik.TestHost;
import com.renrivik.plugin.util.PluginHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrashAndContextTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private AppContext appContext(Object plgVer) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("libVer", 3);
		params.put("plgVer", plgVer);
		params.put("plgName", "hsy");
		AppContext context = new AppContext();
		context.init(app, params);
		return context;
	}

	@Test
	public void readsTheMpkMetaDataAndTheParams() {
		AppContext context = appContext(7L);
		assertEquals("com.renrivik.game", context.getMpkPkg());
		assertEquals(1, context.getChannelId());
		// Plugin name and version are joined: hsy and 7 give hsy_7.
		assertEquals("hsy_7", context.getPlgInfo());
		assertEquals("com.renrivik.hsy|1", context.getPkgInfo());

		// An Integer 7 instead of a Long leaves no plugin name, while the meta-data fields still
		// load.
		context = appContext(7);
		assertEquals("com.renrivik.game", context.getMpkPkg());
		assertEquals(3, context.getLibVer());
		assertEquals(null, context.getPluginName());

		Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData;
		// With cid:5;aid, whose aid has no value, the channel stays 0 rather than 5 and the
		// package is null.
		metaData.putString("mpk001", "cid:5;aid");
		context = appContext(7L);
		assertEquals(0, context.getChannelId());
		assertEquals(null, context.getMpkPkg());
	}

	@Test
	public void writesTheCrashLogAndShowsTheToastBeforeExiting() throws Exception {
		TestHost.mountStorage(1000);
		CrashHandler handler = CrashHandler.getInstance(app, appContext(7L));
		// Permission checks pass; only exit is turned into an exception carrying the status, so
		// the test thread survives the handler's exit call.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
			fail();
		} catch (SecurityException e) {
			assertEquals("exit 1", e.getMessage());
		} finally {
			// Removed in finally so later tests run without it.
			System.setSecurityManager(null);
		}
		File[] logs = new File(PluginHelper.getLogsDir()).listFiles();
		// Crash logs are named crash, then digits, then .log.
		assertTrue(logs[0].getName().matches("crash\\d+\\.log"));
		String log = new String(Files.readAllBytes(logs[0].toPath()));
		assertTrue(log.contains("\"appid\":") && log.contains("boom") && log.contains("pluginVer="));
		assertEquals("很抱歉，程序出现异常，即将退出。", ShadowToast.getTextOfLatestToast());
	}
}
