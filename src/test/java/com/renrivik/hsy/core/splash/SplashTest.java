/*
 * Checks the splash service. On an Activity it adds a SplashView to the content view, and
 * onDestory stops the view and frees its status bitmap, whether or not its pictures have finished
 * loading. With only the Application as context it launches the mpk activity instead. Private
 * fields are read and set through ReflectionHelpers.
 */
package com.renrivik.hsy.core.splash;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import com.renrivik.TestHost;
import com.renrivik.hsy.core.archive.MpkBusiness;
import com.renrivik.hsy.core.sdk.SdkManager;
import com.renrivik.plugin.util.PluginHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Starts the splash on an Activity, as the host's start does; returns the view it shows. */
	private static SplashView showOnAnActivity() {
		// Dismissed first so no splash from an earlier test is still active.
		SplashManager.dismiss();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SplashService.getInstance().onStart(activity);
		// The splash view is the first child of the content frame.
		return (SplashView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void showsTheSplashViewOnStartAndReleasesItOnDestroy() throws Exception {
		SplashView view = showOnAnActivity();
		// Waits up to 50 times 20 ms, one second, for the view to be ready before destroying it.
		for (int i = 0; i < 50 && !(Boolean) ReflectionHelpers.getField(view, "ready"); i++) {
			Thread.sleep(20);
		}
		SplashService.getInstance().onDestory();
		assertFalse((Boolean) ReflectionHelpers.getField(view, "running"));
		assertNull(ReflectionHelpers.getField(view, "statusBitmap"));
	}

	@Test
	public void aSplashDestroyedWhileItsPicturesLoadRecyclesThemAndStaysStopped() throws Exception {
		SplashView view = showOnAnActivity();
		// Destroyed at once while loading still runs; the sleep lets the load end, and the view
		// must stay stopped with no bitmap.
		SplashService.getInstance().onDestory();
		Thread.sleep(500);
		assertFalse((Boolean) ReflectionHelpers.getField(view, "running"));
		assertNull(ReflectionHelpers.getField(view, "statusBitmap"));
	}

	@Test
	public void withoutAnActivityLaunchesTheMpkDirectly() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A fresh stage set and business object let PluginHelper run its stages again for this
		// test.
		ReflectionHelpers.setField(PluginHelper.getInstance(), "stagesRun", new HashSet<Integer>());
		ReflectionHelpers.setField(PluginHelper.getInstance(), "business", new MpkBusiness());
		// Installs a host apk holding the mpk bytes at version 1 for the launch.
		TestHost.installHostApk(app, TestHost.hostApk(folder.getRoot(), "mpk".getBytes(), 1));
		TestHost.mountStorage(1000);
		SdkManager.getInstance().onCreate(app, null, 0L);
		PluginHelper.getInstance().onCreate(app);
		// Passing the Application rather than an Activity takes the direct launch path.
		SplashService.getInstance().onStart(app);
		Intent launch = null;
		// Polls up to five seconds for the started activity.
		for (int i = 0; i < 50 && (launch = shadowOf(app).getNextStartedActivity()) == null; i++) {
			Thread.sleep(100);
		}
		assertEquals("com.renrivik.runner.QActivity", launch.getComponent().getClassName());
	}
}
