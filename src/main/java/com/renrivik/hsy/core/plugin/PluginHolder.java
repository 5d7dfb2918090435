/*
 * Wraps one plugin class: the constructor creates an instance through its no-argument constructor,
 * and each dispatch method finds onCreate or onStart by reflection with a (Context, Object[])
 * signature and calls it on that instance.
 */
package com.renrivik.hsy.core.plugin;

import android.content.Context;

import java.lang.reflect.Method;

public final class PluginHolder {

	/** plugin class */
	private Class pluginClass;

	/** plugin instance */
	private Object instance;

	public PluginHolder(Class pluginClass) {
		try {
			this.pluginClass = pluginClass;
			this.instance = pluginClass.newInstance();
		} catch (Exception e) {
			// Failures are only printed, so the caller goes on and instance stays null.
			e.printStackTrace();
		}
	}

	public final void dispatchCreate(Context context, Object... args) {
		try {
			// plugin onCreate
			Method onCreate = pluginClass.getMethod("onCreate", Context.class, Object[].class);
			onCreate.invoke(instance, context, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void dispatchStart(Context context, Object... args) {
		try {
			// plugin onStart
			Method onStart = pluginClass.getMethod("onStart", Context.class, Object[].class);
			onStart.invoke(instance, context, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
