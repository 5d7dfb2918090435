/*
 * Routes numbered business codes between SDK callers and a service. sendCommand puts the code and
 * its arguments into an inner Intent, nests that inside a service start Intent limited to the
 * caller's own package, and usually starts the service. On the service side, handleCommand unwraps
 * the inner Intent, resolves the sender's context and calls SdkProvider. Codes 16 and 17 run
 * directly in the calling process. Code 8 starts a log watcher plus a polling timer, and code 9
 * starts a minute timer; both later start the same Intent again. The watcher field is shared with
 * LogPollTask.
 */
package com.renrivik.hsy.core.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.util.Log;

import com.renrivik.apkrunner.AppConfig;
import com.renrivik.plugin.util.PluginHelper;
import com.renrivik.hsy.core.sdk.entry.AppContext;
import com.renrivik.hsy.core.sdk.entry.SdkProvider;
import com.renrivik.hsy.core.sdk.model.DownloadResult;
import com.renrivik.hsy.core.sdk.model.FileWatcher;
import com.renrivik.hsy.core.sdk.model.PluginInstaller;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;

public final class CommandDispatcher {

	/**
	 * Key for the business code in the inner Intent; handleCommand reads it with -1 as the default
	 * for a missing code.
	 */
	private static String businessCodeKey = "sdk_business_code";

	/**
	 * Assigned only by code 8 in sendCommand. LogPollTask reaches it through this dispatcher on
	 * every tick, so it must be set before the timer's first run.
	 */
	FileWatcher watcher;

	/**
	 * SdkProvider is always released; stopping and killing happen only when the context is a
	 * Service.
	 */
	private static void stopSelfAndKill(final Context context) {
		Log.i("QService", "try to stop self");

		SdkProvider.release();

		if (context instanceof Service) {
			((Service) context).stopSelf();
			// Killing its own pid ends the whole process, so this is the last thing a command
			// handled here does.
			Process.killProcess(Process.myPid());
		}
	}

	/**
	 * resolve the context of the application that sent the command, using the
	 * package name extra of the given {@link Intent start intent}. Only a
	 * package signed with the same certificate as this one is trusted.
	 * 
	 * @param context
	 *            given context
	 * @param startIntent
	 *            given start intent
	 * @return a Context of the sending application, or the given context if
	 *         none could be created or the package is not trusted.
	 */
	private static Context resolveContext(Context context, Intent startIntent) {
		// Stays the service's own context when the extra is missing, the signatures don't match,
		// or the package can't be found.
		Context ctx = context;
		try {
			String packageName = startIntent.getStringExtra("hsy.service.msg.pkg");
			if (packageName != null && context.getPackageManager().checkSignatures(context.getPackageName(), packageName)
					== PackageManager.SIGNATURE_MATCH) {
				// CONTEXT_INCLUDE_CODE lets this context load the sender's classes; handleCommand
				// then uses it for SdkProvider calls and PluginHelper settings.
				ctx = context.createPackageContext(packageName,
						Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return ctx;
	}

	/**
	 * build a service start {@link Intent start intent} for the given business
	 * code and arguments and send it to the service; some codes run the SDK
	 * call directly. this method need <strong>Invoked By Sdk</strong>.
	 * 
	 * @param context
	 *            given context used to start the service.
	 * @param key
	 *            business code of the command.
	 * @param argv
	 *            arguments the command needs.
	 */
	public final void sendCommand(Context context, int key, Object... argv) {

		// setPackage limits delivery to a matching service in the caller's own package. The
		// message marker and the sender package set here are what handleCommand and resolveContext
		// check.
		final Intent serviceStartIntent = new Intent("com.renrivik.hsy.service");
		serviceStartIntent.setPackage(context.getPackageName());
		serviceStartIntent.putExtra("hsy.service.msg", "hsy.service.msg.onCommand");
		serviceStartIntent.putExtra("hsy.service.msg.pkg", context.getPackageName());

		// The cases below still add extras to this inner Intent after it has been attached to the
		// outer one.
		final Intent intent = new Intent();
		intent.putExtra(businessCodeKey, key);
		serviceStartIntent.putExtra("hsy.service.msg.intent", intent);

		// argv layout: argv[0] is an AppContext for codes 1, 3, 4, 5, 6, 8, 9 and 17; code 6 also
		// takes four Strings in argv[1] to argv[4]; codes 2, 7 and 16 read nothing. Too few
		// arguments throw ArrayIndexOutOfBoundsException.
		switch (key) {
		case 2: {
			context.startService(serviceStartIntent);
			break;
		}

		case 8: {
			AppContext appContext = (AppContext) argv[0];
			// watch the mpk's log file under the apps dir.
			String mpk = appContext.getMpkPkg();
			// getDir prefixes the name with "app_", so for an mpk "demo" the file is
			// .../app_apps/demo/files/mimilog.
			String mpkDir = context.getDir("apps", Context.MODE_PRIVATE) + File.separator + mpk;
			String filePath = mpkDir + "/files/mimilog";
			intent.putExtra("appContext", appContext);
			intent.putExtra("filePath", filePath);

			// The outer Intent becomes the listener and the inner one the extra. On new lines the
			// watcher adds them to the inner Intent and starts the outer one, which handleCommand
			// turns into reportPayResult.
			watcher = new LogFileWatcher(this, filePath, context);
			if (AppConfig.isDebug()) {
				Log.i("LogDetection", "watching file " + filePath);
			}
			watcher.setListener(serviceStartIntent);
			watcher.setExtra(intent);
			watcher.startWatching();

			// LogPollTask forces a rescan 10 ms after scheduling and then every 10 000 ms, on top
			// of the watcher's own notifications; this case never starts the service itself.
			Timer timer = new Timer();
			timer.schedule(new LogPollTask(this, filePath), 10, 10000);

			break;
		}
		case 1: {
			intent.putExtra("appContext", (AppContext) argv[0]);
			context.startService(serviceStartIntent);
			break;
		}
		case 3: {
			intent.putExtra("appContext", (AppContext) argv[0]);
			context.startService(serviceStartIntent);
			break;
		}
		case 4: {
			intent.putExtra("appContext", (AppContext) argv[0]);
			context.startService(serviceStartIntent);
			break;
		}
		case 5: {
			intent.putExtra("appContext", (AppContext) argv[0]);
			context.startService(serviceStartIntent);
			break;
		}
		case 9: {
			intent.putExtra("appContext", (AppContext) argv[0]);
			// The service is not started here. RuntimeReportTask starts the outer Intent once a
			// minute, adding the elapsed seconds to the inner Intent.
			Timer timer = new Timer();
			RuntimeReportTask task = new RuntimeReportTask(timer);
			task.context = context;
			task.startIntent = serviceStartIntent;
			task.timeIntent = intent;
			// 1000 * 60 = 60 000 ms, used for both the first delay and the period.
			timer.schedule(task, 1000 * 60, 1000 * 60);
			break;
		}
		case 6: {
			intent.putExtra("appContext", (AppContext) argv[0]);
			intent.putExtra("eId", (String) argv[1]);
			intent.putExtra("ext1", (String) argv[2]);
			intent.putExtra("ext2", (String) argv[3]);
			intent.putExtra("ext3", (String) argv[4]);
			context.startService(serviceStartIntent);
			break;
		}
		// Codes 16 and 17 never start the service; the Intents built above are simply dropped.
		case 16: {
			SdkProvider.init(context);
			break;
		}
		case 17: {
			AppContext appContext = (AppContext) argv[0];
			SdkProvider.checkUpdate(context, appContext);
			break;
		}
		case 7: {
			context.startService(serviceStartIntent);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * handle or dispatch Service like API messages. this method need
	 * <strong>Invoked By Service</strong>. This is main method for dispatch
	 * event to Service.
	 * 
	 * @param context
	 *            the context of the Service handling the command.
	 * @param intent
	 *            start intent from other components.
	 */
	public final void handleCommand(Context context, Intent intent) {
		// Drops any Intent that lacks the marker that sendCommand sets.
		final String msg = intent.getStringExtra("hsy.service.msg");
		if (msg == null || !msg.equals("hsy.service.msg.onCommand")) {
			return;
		}

		final Intent command = intent.getParcelableExtra("hsy.service.msg.intent");
		if (command == null) {
			return;
		}

		// A missing code gives -1, and any negative code is ignored.
		final int key = command.getIntExtra(businessCodeKey, -1);
		if (key < 0) {
			return;
		}

		// Resolved once for all cases. Codes 1 and 7 still use the service's own context for
		// installing and stopping.
		Context senderContext = resolveContext(context, intent);

		switch (key) {
		case 2: {
			SdkProvider.init(senderContext);
			break;
		}

		case 8: {
			AppContext ctx = (AppContext) command.getSerializableExtra("appContext");
			// In the shown code, only LogFileWatcher starts code 8, and it sets "data" just before
			// doing so.
			ArrayList<String> lines = (ArrayList<String>) command.getSerializableExtra("data");
			String file = command.getStringExtra("filePath");
			SdkProvider.reportPayResult(senderContext, ctx, lines, file);
			break;
		}
		case 3: {
			AppContext ctx = (AppContext) command.getSerializableExtra("appContext");
			SdkProvider.reportData(senderContext, ctx);
			break;
		}
		case 5: {
			AppContext ctx = (AppContext) command.getSerializableExtra("appContext");
			// The active report is sent only while nothing is stored under the activation key;
			// this method never writes that key.
			String activeKey = PluginHelper.activatedKey(ctx.getMpkPkg());
			String settingValue = PluginHelper.getSetting(senderContext, activeKey);
			if (AppConfig.isDebug()) {
				Log.i("QService", activeKey + " is " + settingValue);
			}
			if (settingValue == null) {
				SdkProvider.activeReport(senderContext, ctx);
			}
			break;
		}
		case 9: {
			AppContext ctx = (AppContext) command.getSerializableExtra("appContext");
			// RuntimeReportTask sends 60, 120, up to 600; the default is -1.
			int seconds = command.getIntExtra("time", -1);
			String runtimeKey = PluginHelper.runtimeKey(ctx.getMpkPkg());
			String settingValue = PluginHelper.getSetting(senderContext, runtimeKey);
			if (AppConfig.isDebug()) {
				Log.i("QService", runtimeKey + " is " + settingValue);
			}
			// Trace: if the runtime key is set, the tick at 60 only stores the "<key>_" flag, and
			// the ticks at 120 to 600 then hit the break. If the key is unset and the flag is
			// absent, all ten ticks are reported. The flag is never removed here.
			if (settingValue != null && seconds == 60) {
				PluginHelper.saveSetting(senderContext, runtimeKey + "_", "true");
			} else {
				if (seconds > 60 && PluginHelper.getSetting(senderContext, runtimeKey + "_") != null) {
					break;
				}
				if (AppConfig.isDebug()) {
					Log.i("QService", "report run time " + seconds);
				}
				SdkProvider.reportRuntime(senderContext, ctx, seconds);
			}
			break;
		}
		case 6: {
			AppContext ctx = (AppContext) command.getSerializableExtra("appContext");
			String eId = command.getStringExtra("eId");
			String ext1 = command.getStringExtra("ext1");
			String ext2 = command.getStringExtra("ext2");
			String ext3 = command.getStringExtra("ext3");
			if (AppConfig.isDebug()) {
				Log.i("QService", "setDataPoint " + eId);
			}
			SdkProvider.setDataPoint(senderContext, ctx, eId, ext1, ext2, ext3);
			break;
		}

		case 1: {
			AppContext ctx = (AppContext) command.getSerializableExtra("appContext");
			// Does nothing when either AppContext is null, and returns when the sender's plugin
			// version is not higher than the version loaded in this process.
			if (ctx != null && SdkManager.getInstance().getAppContext() != null) {
				int currServiceVer = ctx.getPluginVer();
				int currVer = SdkManager.getInstance().getAppContext().getPluginVer();
				if (currServiceVer <= currVer) {
					Log.d("QService", "current version is newest " + currVer);
					return;
				} else {
					Log.w("QService", "target version greater than current " + currServiceVer + " > " + currVer);
				}
				// filePath carries the plugin name and signature the file name; for name "core"
				// and version 5 the file name is "core_5.plg". The install uses the service's
				// context.
				DownloadResult result = new DownloadResult();
				result.filePath = ctx.getPluginName();
				result.signature = ctx.getPluginName() + "_" + ctx.getPluginVer() + ".plg";
				PluginInstaller.install(context, result);

				// Only when external storage is not mounted and the sender is another package: it
				// links the sender's plugin file into this package's plugin directory, using the
				// same file name under each package's root.
				if (!PluginHelper.isExternalStorageMounted() && !senderContext.getPackageName().equals(context.getPackageName())) {
					String srcRoot = PluginHelper.getPluginRootDir(senderContext, result.filePath);
					String srcPath = srcRoot + result.signature;
					String desRoot = PluginHelper.getPluginRootDir(context, result.filePath);
					String desPath = desRoot + result.signature;
					Log.i("QService", "link from src " + srcPath);
					Log.i("QService", "link to des " + desPath);
					PluginHelper.createSymlink(srcPath, desPath);
				}
				// Reached only after a newer version was installed; the service process ends here.
				stopSelfAndKill(context);
			}

			break;
		}

		case 4: {
			AppContext ctx = (AppContext) command.getSerializableExtra("appContext");
			SdkProvider.updateLaunchPlugin(senderContext, ctx, null);
			break;
		}

		case 7: {
			// Sent only by sendCommand code 7; SdkManager never sends this code.
			stopSelfAndKill(context);
			break;
		}
		default:
			break;
		}
	}
}
