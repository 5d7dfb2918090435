/*
 * Runs the whole start under Robolectric and prints each step. The custom application prepares a
 * host APK and storage and wraps HsyCore's modules before QApplication.onCreate, so every module
 * create and start lands in the shared list. The test then builds the hsy service, connects
 * HsyCore to its binder and binds through it. It delivers the started commands one by one as
 * Android would, waits for the mpk launch, and finally builds the activity to check that it shows
 * the splash.
 */
package com.renrivik.hsy;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.ViewGroup;

import com.renrivik.TestHost;
import com.renrivik.hsy.core.ContextBinder;
import com.renrivik.hsy.core.HsyCore;
import com.renrivik.hsy.core.PluginLifecycle;
import com.renrivik.hsy.core.sdk.SdkManager;
import com.renrivik.hsy.core.splash.SplashView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program as Android would: the application, then the hsy service that receives its
 * commands and binds, then the activity. Each step prints what it did.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartTest.HostApplication.class)
public class StartTest {
	/**
	 * Static because Robolectric builds the application, and the wrappers record into this list,
	 * before the test instance exists.
	 */
	static final List<String> calls = new ArrayList<String>();
	static File hostDir;

	/** The application with the device prepared first: a host APK holding an mpk, and storage. */
	public static class HostApplication extends QApplication {
		@Override
		public void onCreate() {
			// All of this must happen before super.onCreate, which creates and starts the modules.
			// The 8-byte mpk goes in 3 pieces of 3, 3 and 2 bytes, and storage gets 100000 free 4
			// KiB blocks.
			try {
				hostDir = Files.createTempDirectory("host").toFile();
				TestHost.installHostApk(this, TestHost.hostApk(hostDir, "mpk file".getBytes(), 3));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			TestHost.mountStorage(100000);
			// Reflection swaps the entries of HsyCore's private modules array in place, so HsyCore
			// calls the wrappers; this depends on that field name.
			PluginLifecycle[] modules = ReflectionHelpers.getField(HsyCore.getInstance(), "modules");
			for (int i = 0; i < modules.length; i++) {
				modules[i] = recorded(modules[i]);
			}
			super.onCreate();
		}
	}

	/** Records each create and start that HsyCore hands to the module, then hands it on. */
	static PluginLifecycle recorded(final PluginLifecycle module) {
		return new PluginLifecycle() {
			public void onCreate(Context context, Object... params) {
				calls.add(module.getClass().getSimpleName() + ".onCreate");
				module.onCreate(context, params);
			}

			public void onStart(Context context, Object... params) {
				calls.add(module.getClass().getSimpleName() + ".onStart");
				module.onStart(context, params);
			}

			// Commands and destroy pass through unrecorded.
			public Object onCommand(Context context, Intent intent) {
				return module.onCommand(context, intent);
			}

			public void onDestory() {
				module.onDestory();
			}
		};
	}

	@Test
	public void startsApplicationServiceAndActivity() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("application " + app.getClass().getSimpleName() + " took process "
				+ QApplication.getProcess());
		System.out.println("modules: " + calls);
		for (String module : new String[] { "SplashService", "SdkManager", "PluginManager", "PluginHelper" }) {
			assertTrue(calls.contains(module + ".onCreate"));
			assertTrue(calls.contains(module + ".onStart"));
		}
		// The apk process is what lets PluginHelper.runStage dispatch its stages.
		assertEquals("hsy.process.apk", QApplication.getProcess());

		ServiceController<QService> service = Robolectric.buildService(QService.class).create();
		IBinder binder = service.get().onBind(new Intent("com.renrivik.hsy.service"));
		// HsyCore gets the service's binder before bindService is called, since bindService goes
		// through that connection.
		HsyCore.getInstance().onServiceConnected(new ComponentName(app, QService.class), binder);
		System.out.println("hsy service bound: " + binder.getClass().getSimpleName());
		final List<IBinder> bound = new ArrayList<IBinder>();
		HsyCore.bindService(new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				bound.add(service);
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, new Intent().setComponent(new ComponentName(app, QService.class)));
		System.out.println("HsyCore.bindService through the hsy service gave " + bound);
		// The client receives a ContextBinder, not the service's binder itself.
		assertTrue(bound.get(0) instanceof ContextBinder);
		int startId = 1;
		Intent command;
		// Each queued command goes to the service with a rising startId. A wrapped intent means a
		// business command; anything else is a bind.
		while ((command = shadowOf(app).getNextStartedService()) != null) {
			Intent inner = command.getParcelableExtra("hsy.service.msg.intent");
			System.out.println("command sent to the service: " + (inner == null ? "bind " + command : "key " + inner.getIntExtra("sdk_business_code", -1)));
			service.get().onStartCommand(command, 0, startId++);
		}
		assertTrue(startId > 1);

		// Same key form as activatedKey and runtimeKey, read from the same settings file.
		String installed = "installed(" + SdkManager.getInstance().getAppContext().getMpkPkg() + ")";
		Intent launch = null;
		// Installing runs off this thread, so the test waits up to 50 × 100 ms for the launch.
		for (int i = 0; i < 50 && (launch = shadowOf(app).getNextStartedActivity()) == null; i++) {
			Thread.sleep(100);
		}
		System.out.println("mpk " + installed + " = " + app.getSharedPreferences("hsy_save_v1.000.cfg", 0)
				.getString(installed, null) + ", launched with " + launch + " " + launch.getStringExtra("apkPath"));
		assertTrue(new File(launch.getStringExtra("apkPath")).isFile());
		// setup runs create, start and resume, so the content view is in place.
		QActivity activity = Robolectric.buildActivity(QActivity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		System.out.println("activity " + activity.getClass().getSimpleName() + " shows " + content.getChildAt(0));
		assertTrue(content.getChildAt(0) instanceof SplashView);
	}
}
