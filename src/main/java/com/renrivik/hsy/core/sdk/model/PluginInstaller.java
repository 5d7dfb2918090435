package com.renrivik.hsy.core.sdk.model;

import android.content.Context;
import android.util.Log;

import com.renrivik.plugin.util.PluginHelper;

/**
 * Makes a plugin file under the plugin root dir (result.filePath names the plugin,
 * result.signature the file) the current one of its plugin.
 */
public final class PluginInstaller {
	private PluginInstaller() {
	}

	/** The setting that holds the current file of the named plugin. */
	private static String currentKey(String pluginName) {
		return "plugin(" + pluginName + ")";
	}

	public static void install(Context context, DownloadResult result) {
		PluginHelper.saveSetting(context, currentKey(result.filePath), result.signature);
		Log.i("PluginInstaller", "plugin " + result.filePath + " is now " + result.signature);
	}
}
