/*
 * Exercises the command dispatcher under Robolectric. Each command becomes a startService intent
 * carrying an inner intent with a business code, and TestHost.deliverStarted hands it to a real
 * QService. setUp creates the SDK, takes its AppContext, builds the service and delivers command 2
 * before each test. tearDown releases the SdkProvider so the next test starts fresh. Tests cover
 * the intent shape and order, once-only activation and runtime reports, a package signed by
 * another key, plugin upgrade and payment lines read from a log file.
 */
package com.renrivik.hsy.core.sdk;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.renrivik.TestHost;
import com.renrivik.hsy.QService;
import com.renrivik.hsy.core.sdk.entry.AppContext;
import com.renrivik.hsy.core.sdk.entry.SdkProvider;
import com.renrivik.plugin.util.PluginHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommandDispatcherTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final CommandDispatcher dispatcher = new CommandDispatcher();
	private QService service;
	private AppContext appContext;

	@Before
	public void setUp() {
		SdkManager.getInstance().onCreate(app, null, 0L);
		appContext = SdkManager.getInstance().getAppContext();
		service = Robolectric.buildService(QService.class).create().get();
		// Command 2 is sent and delivered here, so every test starts with it already handled by
		// the service.
		dispatcher.sendCommand(app, 2);
		TestHost.deliverStarted(app, service);
	}

	@After
	public void tearDown() {
		SdkProvider.release();
	}

	/**
	 * Builds a separate AppContext whose params announce plugin hsy at the given version, for the
	 * install test.
	 */
	private AppContext withPlugin(long version) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("libVer", 1);
		params.put("plgVer", version);
		params.put("plgName", "hsy");
		AppContext context = new AppContext();
		context.init(app, params);
		return context;
	}

	/**
	 * Sends one command and then passes the queued service starts to the service, so its effects
	 * can be checked as soon as this returns.
	 */
	private void handle(int key, Object... argv) {
		dispatcher.sendCommand(app, key, argv);
		TestHost.deliverStarted(app, service);
	}

	@Test
	public void sendsEachCommandToTheServiceWithItsArguments() {
		List<Integer> keys = new ArrayList<Integer>();
		for (int key : new int[] { 1, 2, 3, 4, 5, 7 }) {
			dispatcher.sendCommand(app, key, appContext);
		}
		// Sent last with extra strings; the loop checks that the third one lands in ext3.
		dispatcher.sendCommand(app, 6, appContext, "e", "1", "2", "3");
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			assertEquals("com.renrivik.hsy.service", started.getAction());
			assertEquals("hsy.service.msg.onCommand", started.getStringExtra("hsy.service.msg"));
			Intent inner = started.getParcelableExtra("hsy.service.msg.intent");
			keys.add(inner.getIntExtra("sdk_business_code", -1));
			if (inner.getIntExtra("sdk_business_code", -1) == 6) {
				assertEquals("3", inner.getStringExtra("ext3"));
			}
		}
		// Codes come back in send order, with 6 last as it was sent last.
		assertEquals("[1, 2, 3, 4, 5, 7, 6]", keys.toString());
	}

	@Test
	public void reportsActivationOnceAndRuntimeOnlyOnTheFirstRun() throws Exception {
		handle(5, appContext);
		// The second activation must not add another stored event.
		handle(5, appContext);
		assertEquals(1, TestHost.storedEvents(app, "hsy_active_mpk", 1));
		assertEquals("true", PluginHelper.getSetting(app, "activated(com.renrivik.game)"));

		dispatcher.sendCommand(app, 9, appContext);
		Intent runtime = new Intent("com.renrivik.hsy.service").putExtra("hsy.service.msg", "hsy.service.msg.onCommand");
		Intent inner = new Intent().putExtra("sdk_business_code", 9).putExtra("appContext", appContext);
		// The same two intents are reused, and putExtra replaces time on each pass, so each call
		// carries one value; of the four runtime reports only two are stored.
		for (int seconds : new int[] { 60, 120, 60, 120 }) {
			service.onStartCommand(runtime.putExtra("hsy.service.msg.intent", inner.putExtra("time", seconds)), 0, 1);
		}
		assertEquals(2, TestHost.storedEvents(app, "hsy_run_mpk_time", 2));
		assertEquals("true", PluginHelper.getSetting(app, "runtime(com.renrivik.game)_"));
	}

	@Test
	public void keepsToItsOwnFilesWhenACommandNamesAPackageSignedByAnotherKey() throws Exception {
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		other.signatures = new Signature[] { new Signature("0102") };
		shadowOf(app.getPackageManager()).installPackage(other);
		dispatcher.sendCommand(app, 5, appContext);
		Intent command = shadowOf(app).getNextStartedService();
		// The command reaches the service naming a package signed by another key. The activation
		// flag for the game's own package is still set.
		service.onStartCommand(command.putExtra("hsy.service.msg.pkg", "com.example.other"), 0, 1);
		assertEquals("true", PluginHelper.getSetting(app, "activated(com.renrivik.game)"));
	}

	@Test
	public void installsANewerPluginAndStopsTheService() {
		handle(1, withPlugin(0));
		// Version 0 is not newer, so the service keeps running.
		assertFalse(shadowOf(service).isStoppedBySelf());
		handle(1, withPlugin(3));
		// The setting records the installed file as name_version.plg, here hsy_3.plg.
		assertEquals("hsy_3.plg", PluginHelper.getSetting(app, "plugin(hsy)"));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void reportsPaymentLinesFoundInTheMpkLog() throws Exception {
		File log = new File(app.getDir("apps", 0), "com.renrivik.game/files/mimilog");
		log.getParentFile().mkdirs();
		// Only one of the three lines holds onBillingfinish, and only that line comes back in the
		// data extra.
		Files.write(log.toPath(), "start\nonBillingfinish ok 6\nend\n".getBytes());
		handle(8, appContext);
		List<Intent> started = new ArrayList<Intent>();
		// The result arrives asynchronously, so the test polls up to 80 times at 100 ms, eight
		// seconds in all, for the service start it produces.
		for (int i = 0; i < 80 && started.isEmpty(); i++) {
			Thread.sleep(100);
			started = TestHost.deliverStarted(app, service);
		}
		Intent inner = started.get(0).getParcelableExtra("hsy.service.msg.intent");
		assertEquals("[onBillingfinish ok 6]", inner.getSerializableExtra("data").toString());
		assertEquals(1, TestHost.storedEvents(app, "hsy_pay_result", 1));
	}
}
