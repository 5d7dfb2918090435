package com.renrivik.hsy;

import android.app.Application;

import com.renrivik.apkrunner.LifecycleDispatcher;
import com.renrivik.hsy.core.HsyCore;
import com.renrivik.hsy.core.sdk.entry.SdkProvider;
import com.renrivik.location.RunReporter;

import java.util.HashMap;
import java.util.Map;

/**
 * The host application: starts HsyCore and remembers which of its processes this is
 * ("hsy.process.apk", "hsy.process.service" or "hsy.process.mpk", set by SdkManager).
 */
public class QApplication extends Application {
	/** Version of this SDK library and of its core plugin, handed to AppContext. */
	static final int LIB_VERSION = 1;
	static final long PLUGIN_VERSION = 1L;

	private static String process;

	public static void setProcess(String name) {
		process = name;
	}

	public static String getProcess() {
		return process;
	}

	public static boolean isMpkProcess() {
		return "hsy.process.mpk".equals(process);
	}

	@Override
	public void onCreate() {
		long startTime = System.currentTimeMillis();
		super.onCreate();
		registerActivityLifecycleCallbacks(LifecycleDispatcher.getInstance());
		RunReporter.init(this);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("libVer", LIB_VERSION);
		params.put("plgVer", PLUGIN_VERSION);
		params.put("plgName", "hsy");
		params.put("apiClsName", SdkProvider.class.getName());
		HsyCore core = HsyCore.getInstance();
		core.onCreate(this, params, startTime);
		core.onStart(this);
	}
}
