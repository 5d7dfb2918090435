/*
 * Static holder for event reporting and for a lazily created LocationInfo. init must run first: it
 * stores the context, builds packageTag and registers a LifecycleReporter with the
 * LifecycleDispatcher singleton. Every report method passes through sendEvent, which forwards to
 * SdkManager.reportDataPoint.
 */
package com.renrivik.location;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.renrivik.apkrunner.LifecycleDispatcher;
import com.renrivik.hsy.core.sdk.SdkManager;
import com.renrivik.hsy.core.sdk.model.LocationInfo;

public class RunReporter {
	/**
	 * Package-private so LifecycleReporter can read it; it stays null until init runs.
	 */
	static String packageTag;

	private static LocationInfo client;

	private static Context appContext;

	public static void reportStart() {
		sendEvent("hsy_run_mpk_start", packageTag, null, null);
	}

	/**
	 * The launch time in milliseconds is sent in decimal as the event note.
	 */
	public static void reportSuccess(int useTime) {
		sendEvent("hsy_run_mpk_suc", packageTag,
				Integer.toString(useTime), null);
	}

	/**
	 * 通过调用该函数的时候，来初始化packagetag
	 * 
	 * @param context
	 */
	public static void init(Context context) {
		appContext = context;
		packageTag = appContext.getPackageName();
		try {
			PackageInfo packageInfo = appContext.getPackageManager()
					.getPackageInfo(packageTag, 0);
			// For example, package a.b with versionCode 12 gives "a.b|12"; if the lookup fails,
			// the tag stays the bare package name.
			packageTag += '|' + Integer.toString(packageInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			// doing nothing
		}
		LifecycleReporter callback = new LifecycleReporter();
		// Registered after the tag is built, so lifecycle events carry the versioned tag.
		LifecycleDispatcher.getInstance().addActivityCallback(callback);
	}

	public static void reportInstallRequest(String packageName) {
		sendEvent("hsy_mpk_req_install", packageTag, packageName, null);
	}

	/**
	 * 发送数据统计信息
	 * 
	 * @param point
	 *            - 统计事件的名称
	 * @param info
	 *            - 事件信息
	 * @param note
	 *            - 备注
	 * @param cmd
	 *            - 关键字
	 */
	public static void sendEvent(String point, String info, String note,
			String cmd) {
		// Before init, appContext is null, so every report is silently dropped.
		if (appContext != null) {
			SdkManager.reportDataPoint(appContext, point, info, note, cmd);
		}
	}

	/**
	 * 获取LocationInfo 单例对象
	 * 
	 * @return LocationInfo 单例对象
	 */
	public synchronized static LocationInfo getClient(Context context) {
		// Synchronized so that concurrent first calls create only one instance; the first caller's
		// context is kept and later contexts are ignored.
		if (client == null) {
			client = new LocationInfo(context);
		}
		return client;
	}

	public static void clearClient() {
		// After this, the next getClient call builds a new LocationInfo.
		client = null;
	}

	public static void reportNotifyRequest() {
		sendEvent("hsy_mpk_req_notify", packageTag, null, null);
	}

	public static void reportShortcutRequest() {
		sendEvent("hsy_mpk_req_shortcut", packageTag, null, null);
	}
}
