/*
 * Drives the plugin manager through create, start and a late load inside Robolectric. A shared
 * call list shows the bundled demo plugin being created and then started, while a broken bundled
 * plugin only leaves a log line. A plugin announced later is created and started at once.
 */
package com.renrivik.hsy.core.plugin;

import android.app.Application;
import android.content.Context;

import com.renrivik.hsy.QApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {
	/**
	 * Static so that callbacks on any DemoPlugin instance append to the one list the test reads.
	 */
	static final List<String> calls = new ArrayList<String>();

	/** The main class of assets/plugins/demo.plg. */
	public static class DemoPlugin {
		public void onCreate(Context context, Object... args) {
			calls.add("create");
		}

		public void onStart(Context context, Object... args) {
			calls.add("start");
		}
	}

	@Test
	public void loadsTheBundledPluginsAndStartsEachOnce() {
		Application app = RuntimeEnvironment.getApplication();
		// Set before the manager's onCreate, so that call sees this process name.
		QApplication.setProcess("hsy.process.mpk");
		PluginManager manager = PluginManager.getInstance();
		manager.onCreate(app);
		assertEquals("[create]", calls.toString());
		assertTrue(ShadowLog.getLogsForTag("PluginManager").get(0).msg.contains("broken"));
		manager.onStart(app);
		assertEquals("[create, start]", calls.toString());

		calls.clear();
		// A plugin announced after startup is created and started right away, so the cleared list
		// holds both calls again.
		manager.onLoaded("late", 1, DemoPlugin.class);
		assertEquals("[create, start]", calls.toString());
	}
}
