/*
 * Passes FileWatcher line notifications to the service by adding the found lines to the inner
 * command Intent and restarting the outer start Intent.
 */
package com.renrivik.hsy.core.sdk;

import android.content.Context;
import android.content.Intent;

import com.renrivik.hsy.core.sdk.model.FileWatcher;

import java.util.ArrayList;

final class LogFileWatcher extends FileWatcher {
    private final Context context;

	LogFileWatcher(CommandDispatcher commandDispatcher, String file, Context context) {
		super(file);
		this.context = context;
	}

    @Override
	public final void onLinesFound(ArrayList lines) {
		// Does nothing until both are set; CommandDispatcher sets the listener to the outer Intent
		// and the extra to the inner one.
		if(mListener != null && mExtra != null) {
			Intent startIntent = (Intent) mListener;
			Intent timeIntent = (Intent) mExtra;
			timeIntent.putExtra("data", lines);
    		context.startService(startIntent);
		}
	}
}
