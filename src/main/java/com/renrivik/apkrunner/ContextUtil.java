package com.renrivik.apkrunner;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Context helpers for plugin components.
 */
public final class ContextUtil {
	private ContextUtil() {
	}

	/** A wrapper of the given context, so a plugin never holds the host's own context object. */
	public static Context wrap(Context context) {
		return new ContextWrapper(context);
	}
}
