/*
 * Lets a client in the same process get the PluginService instance directly from the binder it
 * receives.
 */
package com.renrivik.apkrunner;

import android.os.Binder;

public final class LocalBinder extends Binder {
	private PluginService service;

	public LocalBinder(PluginService service) {
		this.service = service;
	}

	public final PluginService getService() {
		return this.service;
	}
}
