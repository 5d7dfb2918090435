/*
 * Singleton lifecycle hook that loads plugin packages listed in the app assets and drives them.
 * onCreate records the context and, in the mpk process only, asks SdkProvider to load each listed
 * asset with this object as callback. onLoaded wraps each loaded class in a PluginHolder, calls
 * its create step and keeps it by title. onStart starts every holder loaded so far and then sets
 * started, so a plugin whose load finishes later is started straight from onLoaded.
 */
package com.renrivik.hsy.core.plugin;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renrivik.hsy.QApplication;
import com.renrivik.hsy.core.PluginLifecycle;
import com.renrivik.hsy.core.sdk.SdkManager;
import com.renrivik.hsy.core.sdk.entry.PluginLoadCallback;
import com.renrivik.hsy.core.sdk.entry.SdkProvider;
import com.renrivik.hsy.core.sdk.model.DownloadResult;
import com.renrivik.plugin.util.PluginHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class PluginManager implements PluginLifecycle, PluginLoadCallback {

	private static PluginManager instance;

	/** plugin holders */
	private Map plugins = Collections.synchronizedMap(new HashMap());

	// for late load plugin when plugin not loaded complete
	private Context context;

	/**
	 * has done start stage
	 */
	private boolean started;

	private PluginManager() {
	}

	public static PluginManager getInstance() {
		if (instance == null) {
			instance = new PluginManager();
		}
		return instance;
	}

	@Override
	public void onCreate(Context context, Object... args) {
		this.context = context;
		// started is reset so plugins loaded before the next onStart get only their create call.
		this.started = false;

		// plugins are only loaded in the mpk process
		if (QApplication.isMpkProcess()) {
			SdkManager.getInstance().getAppContext();
			List<DownloadResult> plugins = PluginHelper.listPluginAssets(context);
			for (DownloadResult plugin : plugins) {
				SdkProvider.loadPlugin(context, SdkManager.getInstance().getAppContext(), plugin.filePath, plugin.title, this, false);
			}
		}
	}

	@Override
	public void onStart(Context context, Object... args) {
		this.context = context;
		this.started = false;

		Iterator iterator = plugins.values().iterator();
		while (iterator.hasNext()) {
			PluginHolder plugin = (PluginHolder) iterator.next();
			plugin.dispatchStart(context);
		}
		this.started = true;
	}

	@Override
	public void onDestory() {
	}

	@Override
	public Object onCommand(Context context, Intent intent) {
		return null;
	}

	@Override
	public void onLoaded(String title, long zipSize, Class pluginClass) {
		PluginHolder holder = new PluginHolder(pluginClass);
		holder.dispatchCreate(context);
		if (this.started) {
			holder.dispatchStart(context);
		}
		// A second plugin with the same title replaces the earlier holder in the map.
		plugins.put(title, holder);
	}

	@Override
	public void onFailure(String title, int reason, String exception) {
		Log.e("PluginManager", "load plugin " + title + " faulure");
	}

}
