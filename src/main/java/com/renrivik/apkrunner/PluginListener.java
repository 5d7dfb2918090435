package com.renrivik.apkrunner;

/**
 * Told when a plugin apk starts and ends loading and launching.
 */
public interface PluginListener {
	void onLoadStart();

	void onLoadEnd();

	void onLaunchStart();

	void onLaunchEnd();
}
