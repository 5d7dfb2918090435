package com.renrivik.hsy;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.renrivik.hsy.core.HsyCore;

/**
 * The service for the action "com.renrivik.hsy.service": each start intent goes to
 * HsyCore.onCommand, and a bind returns the ContextBinder that HsyCore makes.
 */
public class QService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			HsyCore.getInstance().onCommand(this, intent);
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Intent msg = new Intent(intent);
		msg.putExtra("hsy.service.msg", "hsy.service.msg.onBind");
		return (IBinder) HsyCore.getInstance().onCommand(this, msg);
	}
}
