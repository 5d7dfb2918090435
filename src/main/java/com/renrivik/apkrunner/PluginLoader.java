package com.renrivik.apkrunner;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * Loads the classes of one plugin apk for PluginService and reports each step to its listener.
 */
public final class PluginLoader {
	private final PluginService service;
	private final String apkPath;
	private PluginListener listener;
	private PluginClassLoader classLoader;
	private String packageName;

	PluginLoader(PluginService service, String apkPath, PluginListener listener) {
		this.service = service;
		this.apkPath = apkPath;
		this.listener = listener;
	}

	public void setListener(PluginListener listener) {
		this.listener = listener;
	}

	/** Opens the apk: class loader and package name; a second call reloads it. */
	public void init() {
		listener.onLoadStart();
		classLoader = new PluginClassLoader(apkPath, service.getDir("dex", Context.MODE_PRIVATE).getPath(), null,
				service.getClassLoader());
		PackageInfo info = service.getPackageManager().getPackageArchiveInfo(apkPath, 0);
		packageName = info != null ? info.packageName : service.getPackageName();
		listener.onLoadEnd();
		listener.onLaunchStart();
		listener.onLaunchEnd();
	}

	public Class loadClass(String className) throws ClassNotFoundException {
		return classLoader.loadClass(className);
	}

	public String getPackageName() {
		return packageName;
	}

	public Application getApplication() {
		return service.getApplication();
	}
}
