package com.renrivik.hsy.core;

import android.content.Context;
import android.content.Intent;

/**
 * A module of HsyCore: created and started with the application, and asked in turn to handle
 * each service command until one returns a response.
 */
public interface PluginLifecycle {
	void onCreate(Context context, Object... params);

	void onStart(Context context, Object... params);

	Object onCommand(Context context, Intent intent);

	void onDestory();
}
