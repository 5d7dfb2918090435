package com.renrivik.apkrunner;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registered with the application, hands each activity's lifecycle to the added callbacks.
 */
public final class LifecycleDispatcher implements Application.ActivityLifecycleCallbacks {
	private static final LifecycleDispatcher instance = new LifecycleDispatcher();
	private final List<ActivityCallback> callbacks = new CopyOnWriteArrayList<ActivityCallback>();

	public static LifecycleDispatcher getInstance() {
		return instance;
	}

	public void addActivityCallback(ActivityCallback callback) {
		callbacks.add(callback);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		for (ActivityCallback callback : callbacks) {
			callback.onActivityCreated(activity);
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		for (ActivityCallback callback : callbacks) {
			callback.onActivityResumed(activity);
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		for (ActivityCallback callback : callbacks) {
			callback.onActivityPaused(activity);
		}
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		for (ActivityCallback callback : callbacks) {
			callback.onActivityDestroyed(activity);
		}
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}
}
