/*
 * Shows the splash animation, or skips straight to stage 4 of PluginHelper when the context is not
 * an Activity or the splash assets are missing, and tears it down again. One SplashView is kept in
 * a static field, created on first show, reused after that and dropped by dismiss.
 */
package com.renrivik.hsy.core.splash;

import android.app.Activity;
import android.content.Context;

import com.renrivik.plugin.util.PluginHelper;

import java.io.IOException;
import java.io.InputStream;

public final class SplashManager {

	private static SplashView view;

	// checks that the splash assets are present
	private static boolean canLoadAssets(Context context) {
		boolean ret = false;
		InputStream in = null;
		try {
			in = context.getAssets().open("loading/ic_logo_hs_eye_close.png");
			// A missing asset makes open throw IOException, so the method returns false.
			if (in != null) {
				ret = true;
			}
		} catch (IOException e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		return ret;
	}

	public static void show(Context context) {
		if (!(context instanceof Activity)) {
			PluginHelper.getInstance().runStage(context, 4);
		} else {
			if (!canLoadAssets(context)) {
				PluginHelper.getInstance().runStage(context, 4);
			} else {
				Activity activity = (Activity) context;
				if (view == null) {
					view = new SplashView(context);
				}
				activity.setContentView(view);
			}
		}
	}

	public static void dismiss() {
		if (view != null) {
			view.release();
		}
		view = null;
	}

}
