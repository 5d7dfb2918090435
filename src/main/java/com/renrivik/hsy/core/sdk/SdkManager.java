/*
 * Singleton plugin lifecycle that sets up the application environment and drives
 * CommandDispatcher. onCreate builds the AppContext and works out which process it is running in.
 * Any process other than the service process or the main package process starts log watching
 * through code 8. onStart then sends the startup commands in a fixed order using that AppContext,
 * so it depends on onCreate having run. onCommand forwards service Intents to handleCommand. The
 * static reportDataPoint sends a code 6 event, and for the successful-run event it also sends the
 * activation and runtime reports.
 */
package com.renrivik.hsy.core.sdk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import com.renrivik.apkrunner.AppConfig;
import com.renrivik.hsy.QApplication;
import com.renrivik.hsy.core.PluginLifecycle;
import com.renrivik.hsy.core.sdk.entry.AppContext;
import com.renrivik.hsy.core.sdk.entry.SdkProvider;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class SdkManager implements PluginLifecycle {
	private static SdkManager instance;

	/**
	 * Always true here. It gates the process logs and the load-cost calculation; onStart reports
	 * the cost only when that calculation produced a positive value.
	 */
	private static boolean debugEnabled = true;

	private CommandDispatcher commandDispatcher = new CommandDispatcher();
	private AppContext appContext;
	
	private long startTime;
	private long coreLoadCost;

	private SdkManager() {
	}

	/**
	 * Created on first call; the static reportDataPoint uses the same instance.
	 */
	public static SdkManager getInstance() {
		if (instance == null) {
			instance = new SdkManager();
		}
		return instance;
	}

	@Override
	public void onCreate(Context context, Object... argv) {
		// argv[0] must be a Map and argv[1] a Long start time in milliseconds, or the casts throw.
		Map<String, String> application = (Map<String, String>) argv[0];
		startTime = (Long) argv[1];
		appContext = new AppContext();
		appContext.init(context, application);

		String packageName = context.getPackageName();

		// Finds this process's name by matching its pid among the running processes. If nothing
		// matches, the name stays null and the last branch below is taken.
		int pid = Process.myPid();
        String processName = null;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = processes.iterator();
        while(iterator.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = iterator.next();
            if(info.pid == pid) {
				processName = info.processName;
				break;
			}
        }
        
		if ("com.renrivik.hsy.service".equals(processName)) {
			QApplication.setProcess("hsy.process.service");
		} else if (packageName.equals(processName)) {
			QApplication.setProcess("hsy.process.apk");
		} else {
			// start watching log file.
			QApplication.setProcess("hsy.process.mpk");
			commandDispatcher.sendCommand(context, 8, appContext);
		}
		if (debugEnabled) {
			Log.d("SdkManager", "current create process is " + QApplication.getProcess());
			// Example: a start of 1000 and a current time of 2500 give 1500 ms, logged as 1.5
			// seconds.
			coreLoadCost = System.currentTimeMillis() - startTime;
			Log.d("SdkManager", "load core plugin cost time " + (coreLoadCost / 1000.0));
		}
		SdkProvider.catchCrash(context, appContext);
	}

	@Override
	public void onStart(Context context, Object... argv) {
		if (debugEnabled) {
			Log.d("SdkManager", "current start process is " + QApplication.getProcess());
		}

		// Initialise Sdk environment in this process.
		commandDispatcher.sendCommand(context, 16);

		// Check update
		commandDispatcher.sendCommand(context, 17, appContext);

		// let the service compare plugin versions.
		commandDispatcher.sendCommand(context, 1, appContext);

		// Initialise Sdk environment in the service.
		commandDispatcher.sendCommand(context, 2);

		// report data
		commandDispatcher.sendCommand(context, 3, appContext);

		// update launch plugin
		commandDispatcher.sendCommand(context, 4, appContext);

		// Reported at most once, because the cost is then set to -1. It is also skipped when the
		// cost is 0.
		if(coreLoadCost > 0) {
			reportDataPoint(context, "hsy_load_core_plugin", appContext.getPkgInfo(), appContext.getPlgInfo(), String.valueOf(coreLoadCost));
			coreLoadCost = -1L;
		}
	}

	@Override
	public Object onCommand(Context context, Intent intent) {
		// Null arguments are ignored, and the return value is always null.
		if (context != null && intent != null) {
			commandDispatcher.handleCommand(context, intent);
		}
		return null;
	}

	@Override
	public void onDestory() {
	}

	/**
	 * get application environment describe object.
	 * 
	 * @return application environment.
	 */
	public AppContext getAppContext() {
		return appContext;
	}

	/**
	 * report a data point event.
	 * 
	 * @param context
	 *            given context for Service API.
	 * @param eId
	 *            business id.
	 * @param ext1
	 *            extend information 1.
	 * @param ext2
	 *            extend information 2.
	 * @param ext3
	 *            extend information 3.
	 */
	public static void reportDataPoint(Context context, String eId, String ext1, String ext2, String ext3) {
		// Falls back to an AppContext built from a null map when onCreate has not run in this
		// process.
		if(getInstance().appContext == null) {
			Log.e("SdkManager", "environment is null");
			getInstance().appContext = new AppContext();
			getInstance().appContext.init(context, null);
		}
		if (AppConfig.isDebug()) {
			Log.i("SdkManager", "setDataPoint " + eId);
		}
		getInstance().commandDispatcher.sendCommand(context, 6, getInstance().appContext, eId, ext1, ext2, ext3);

		// Only this event sends the activation report (5) and the runtime report (9); each such
		// call starts another minute timer in sendCommand.
		if(eId.equals("hsy_run_mpk_suc")) {
			getInstance().commandDispatcher.sendCommand(context, 5, getInstance().appContext);
			getInstance().commandDispatcher.sendCommand(context, 9, getInstance().appContext);
		}
	}
}
