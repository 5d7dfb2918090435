package com.renrivik.plugin.loader;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Launches an installed mpk: the activity class set here runs the apk in the host, with the
 * service class that runs its services.
 */
public final class PluginLoader {
	private static Context appContext;
	private static String activityClass;
	private static String serviceClass;

	private PluginLoader() {
	}

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	public static void setActivityClass(String className) {
		activityClass = className;
	}

	public static void setServiceClass(String className) {
		serviceClass = className;
	}

	/** Starts the activity class for the apk at apkPath, in its own process when multiProcess. */
	public static void launch(Context context, String apkPath, boolean multiProcess) {
		Intent intent = new Intent();
		intent.setClassName(appContext != null ? appContext : context, activityClass);
		intent.putExtra("apkPath", apkPath);
		intent.putExtra("serviceClass", serviceClass);
		intent.putExtra("mutilproc", multiProcess);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Log.i("PluginLoader", "launch " + apkPath + " with " + activityClass);
		context.startActivity(intent);
	}
}
