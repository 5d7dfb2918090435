package com.renrivik.apkrunner;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the plugin loaders of this process and the pid of the process that talks to it.
 */
public final class PluginManager {
	private static final List<PluginLoader> loaders = new ArrayList<PluginLoader>();
	private static int remotePid;

	private PluginManager() {
	}

	public static void setPid(int pid) {
		remotePid = pid;
		Log.d("PluginManager", "remote pid " + pid);
	}

	public static PluginLoader createLoader(PluginService service, String apkPath, PluginListener listener) {
		return new PluginLoader(service, apkPath, listener);
	}

	public static synchronized void registerLoader(PluginLoader loader) {
		loaders.add(loader);
	}
}
