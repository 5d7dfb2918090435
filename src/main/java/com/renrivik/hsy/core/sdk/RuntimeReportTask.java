/*
 * Timer task that writes the elapsed seconds (60 up to 600) into the inner Intent and starts the
 * service on each of its first ten runs; the eleventh run cancels its own timer.
 */
package com.renrivik.hsy.core.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.Timer;
import java.util.TimerTask;

final class RuntimeReportTask extends TimerTask {
	private int minutes = 0;
	private Timer timer;

	Context context;
	Intent startIntent, timeIntent;

	public RuntimeReportTask(Timer timer) {
		this.timer = timer;
	}

	public void run() {
		minutes++;
		if (minutes > 10) {
			timer.cancel();
			timer.purge();
			return;
		}
		int seconds = minutes * 60;
		timeIntent.putExtra("time", seconds);
		context.startService(startIntent);
	}
}
