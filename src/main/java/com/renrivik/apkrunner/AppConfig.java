package com.renrivik.apkrunner;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Runtime switches and the hand-over of a plugin service's binder to the client bound to it.
 */
public final class AppConfig {
	private AppConfig() {
	}

	/** Debug output follows the "showqlog" flag file that DebugLog reads. */
	public static boolean isDebug() {
		return DebugLog.debugEnabled;
	}

	/** Hands the bound service's binder to its client, a ServiceConnection. */
	public static void register(Object client, ComponentName component, IBinder binder) {
		if (client instanceof ServiceConnection) {
			((ServiceConnection) client).onServiceConnected(component, binder);
		}
	}
}
