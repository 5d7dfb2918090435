/*
 * Drives plugin startup by event number: 1 configures PluginLoader, 2 starts extracting the mpk in
 * the background, and 3 or 4 launch it once extraction ends. Event 2 must come before 3 or 4,
 * which need its installer.
 */
package com.renrivik.hsy.core.archive;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.renrivik.plugin.loader.PluginLoader;

public final class MpkBusiness {
	MpkInstaller installer;

	public final void dispatch(final Context context, final int eventId) {
		switch (eventId) {
		case 1:
			PluginLoader.init(context);
	        PluginLoader.setActivityClass("com.renrivik.runner.QActivity");
	        PluginLoader.setServiceClass("com.renrivik.runner.QService");
			break;
			
		case 2:
			installer = new MpkInstaller(context);
			installer.start();
			break;
			
		case 3:
		case 4:
			if(installer == null){
				Log.e("MpkBusiness", "process error");
			}else{
				// getInstalledPath may block, so launching runs on its own Looper thread; a null
				// path ends the process.
				new Thread() {
					@Override
					public void run() {
						String mpkPath = installer.getInstalledPath();
						if(mpkPath != null){
							Looper.prepare();
							PluginLoader.launch(context, mpkPath, false);
							Looper.loop();
						}else{
							Log.e("MpkBusiness", "mpk file path is null");
							android.os.Process.killProcess(android.os.Process.myPid());
					        System.exit(1);
						}
					}
				}.start();
			}
			break;
		}
	}
}
