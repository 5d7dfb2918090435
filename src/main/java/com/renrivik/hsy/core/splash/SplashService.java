/*
 * Singleton lifecycle hook tying the splash to the host lifecycle: onStart shows it through
 * SplashManager and onDestory releases it, while onCreate does nothing and onCommand returns null.
 */
package com.renrivik.hsy.core.splash;

import android.content.Context;
import android.content.Intent;

import com.renrivik.hsy.core.PluginLifecycle;

public final class SplashService implements PluginLifecycle {

	private static SplashService instance;

	private SplashService() {
	}

	public static SplashService getInstance() {
		if (instance == null) {
			instance = new SplashService();
		}
		return instance;
	}

	@Override
	public void onCreate(Context context, Object... params) {
	}

	@Override
	public Object onCommand(Context context, Intent intent) {
		return null;
	}

	@Override
	public void onStart(Context context, Object... params) {
		SplashManager.show(context);
	}

	@Override
	public void onDestory() {
		SplashManager.dismiss();
	}

}
