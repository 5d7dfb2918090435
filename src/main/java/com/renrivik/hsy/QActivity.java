package com.renrivik.hsy;

import android.app.Activity;
import android.os.Bundle;

import com.renrivik.hsy.core.sdk.model.AppUpdater;
import com.renrivik.hsy.core.splash.SplashManager;

/**
 * The launcher activity: shows the splash, or, opened from the download notification while an
 * update downloads, the update dialog again.
 */
public class QActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!AppUpdater.showIfDownloading()) {
			SplashManager.show(this);
		}
	}

	@Override
	protected void onDestroy() {
		SplashManager.dismiss();
		super.onDestroy();
	}
}
