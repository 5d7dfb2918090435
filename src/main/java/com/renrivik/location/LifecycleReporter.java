/*
 * Reports each activity's create, resume, pause and destroy through RunReporter.sendEvent. Each
 * event carries the package tag as its info, the current time in milliseconds in decimal as its
 * note, and the activity's class name as its key. RunReporter.init registers it, and its events
 * are dropped until init has stored a context.
 */
package com.renrivik.location;

import android.app.Activity;

import com.renrivik.apkrunner.ActivityCallback;

/**
 * Holds no state of its own; packageTag is read at the moment each event is sent.
 */
final class LifecycleReporter implements ActivityCallback {

	@Override
	public final void onActivityCreated(Activity activity) {
		RunReporter.sendEvent("hsy_mpk_activity_create",
				RunReporter.packageTag,
				Long.toString(System.currentTimeMillis()), activity.getClass()
						.getName());
	}

	/**
	 * 加入的统计事件为: destory event
	 */

	@Override
	public final void onActivityDestroyed(Activity activity) {
		RunReporter.sendEvent("hsy_mpk_activity_destroy",
				RunReporter.packageTag,
				Long.toString(System.currentTimeMillis()), activity.getClass()
						.getName());
	}

	/**
	 * 加入的统计事件为: resume event
	 */
	@Override
	public final void onActivityResumed(Activity activity) {
		RunReporter.sendEvent("hsy_mpk_activity_resume",
				RunReporter.packageTag,
				Long.toString(System.currentTimeMillis()), activity.getClass()
						.getName());
	}

	@Override
	public final void onActivityPaused(Activity activity) {
		RunReporter.sendEvent("hsy_mpk_activity_pause",
				RunReporter.packageTag,
				Long.toString(System.currentTimeMillis()), activity.getClass()
						.getName());
	}
}
