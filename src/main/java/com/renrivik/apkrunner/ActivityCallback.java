package com.renrivik.apkrunner;

import android.app.Activity;

/**
 * Receives the lifecycle of the activities that LifecycleDispatcher follows.
 */
public interface ActivityCallback {
	void onActivityCreated(Activity activity);

	void onActivityDestroyed(Activity activity);

	void onActivityResumed(Activity activity);

	void onActivityPaused(Activity activity);
}
