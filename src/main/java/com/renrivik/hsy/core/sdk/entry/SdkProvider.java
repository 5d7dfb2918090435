package com.renrivik.hsy.core.sdk.entry;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renrivik.apkrunner.PluginClassLoader;
import com.renrivik.hsy.R;
import com.renrivik.hsy.core.sdk.model.AppUpdater;
import com.renrivik.hsy.core.sdk.model.DeviceInfo;
import com.renrivik.hsy.core.sdk.model.DialogCallback;
import com.renrivik.hsy.core.sdk.model.DownloadNotifier;
import com.renrivik.hsy.core.sdk.model.DownloadResult;
import com.renrivik.hsy.core.sdk.model.EventManager;
import com.renrivik.hsy.core.sdk.model.LocationInfo;
import com.renrivik.hsy.core.sdk.model.MidManager;
import com.renrivik.hsy.core.sdk.model.PluginInstaller;
import com.renrivik.hsy.core.sdk.model.PluginUpdater;
import com.renrivik.hsy.core.sdk.model.UpdateCallback;
import com.renrivik.hsy.core.sdk.model.UpdateMessage;
import com.renrivik.location.RunReporter;
import com.renrivik.plugin.util.FileUtils;
import com.renrivik.plugin.util.PluginHelper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.jar.JarFile;

/**
 * The SDK's entry points: its environment, crash catching, data reports through the event store,
 * update checks against the update server (R.string.hsy_server) and plugin loading.
 */
public final class SdkProvider {
	private SdkProvider() {
	}

	public static void init(Context context) {
		AppUpdater.initTasks();
		EventManager.init(context);
	}

	public static void release() {
		AppUpdater.cancelAll();
		EventManager.release();
	}

	public static void catchCrash(Context context, AppContext appContext) {
		CrashHandler.getInstance(context, appContext);
	}

	public static void setDataPoint(Context context, AppContext appContext, String eId, String ext1, String ext2,
			String ext3) {
		EventManager.add(context, appContext, eId, ext1, ext2, ext3);
	}

	/** Reports this device: its mid, ids, network type and location. */
	public static void reportData(Context context, AppContext appContext) {
		int mid = MidManager.loadMid(context);
		DeviceInfo info = MidManager.getInstance(context);
		LocationInfo location = RunReporter.getClient(context);
		setDataPoint(context, appContext, "hsy_device_info", String.valueOf(mid),
				info.deviceId + "|" + info.extraId + "|" + info.networkType,
				location.latitude + "|" + location.longitude);
	}

	/** Reports the payment lines found in the mpk's log file that were not reported before. */
	public static void reportPayResult(Context context, AppContext appContext, List<String> lines, String file) {
		String key = "pay(" + file + ")";
		String reported = PluginHelper.getSetting(context, key);
		int done = reported == null ? 0 : Integer.parseInt(reported);
		for (int i = done; lines != null && i < lines.size(); i++) {
			setDataPoint(context, appContext, "hsy_pay_result", appContext.getPkgInfo(), lines.get(i), file);
			PluginHelper.saveSetting(context, key, String.valueOf(i + 1));
		}
	}

	/** Reports the mpk's first run; CommandDispatcher asks only while its setting is unset. */
	public static void activeReport(Context context, AppContext appContext) {
		setDataPoint(context, appContext, "hsy_active_mpk", appContext.getPkgInfo(), appContext.getMpkPkg(), null);
		PluginHelper.saveSetting(context, PluginHelper.activatedKey(appContext.getMpkPkg()), "true");
	}

	/** Reports how many seconds the mpk has run. */
	public static void reportRuntime(Context context, AppContext appContext, int seconds) {
		setDataPoint(context, appContext, "hsy_run_mpk_time", appContext.getPkgInfo(), appContext.getMpkPkg(),
				String.valueOf(seconds));
		PluginHelper.saveSetting(context, PluginHelper.runtimeKey(appContext.getMpkPkg()), "true");
	}

	/** Asks the update server for a newer apk, and offers it in the update dialog. */
	public static void checkUpdate(final Context context, final AppContext appContext) {
		new Thread("CheckUpdate") {
			@Override
			public void run() {
				final JSONObject answer = fetch(context, "/update?pkg=" + appContext.getPkgName() + "&ver="
						+ appContext.getPkgVer());
				if (answer == null || !answer.optBoolean("update")) {
					return;
				}
				final UpdateMessage message = new UpdateMessage(answer);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						DownloadNotifier.showUpdateDialog(context, message, new DialogCallback() {
							@Override
							public void onClick(Object sender) {
								AppUpdater.startUpdate(context, message);
							}
						});
					}
				});
			}
		}.start();
	}

	/** Downloads a newer launch plugin than the app's; with no callback the download is installed. */
	public static void updateLaunchPlugin(final Context context, final AppContext appContext, UpdateCallback callback) {
		final UpdateCallback target = callback != null ? callback : new UpdateCallback() {
			@Override
			public void onComplete(DownloadResult result) {
				PluginInstaller.install(context, result);
			}

			@Override
			public void onError(int what, String description) {
				Log.e("SdkProvider", "update launch plugin fail " + what + " " + description);
			}
		};
		new Thread("UpdatePlugin") {
			@Override
			public void run() {
				JSONObject offer = fetch(context, "/plugin?name=" + appContext.getPluginName() + "&ver="
						+ appContext.getPluginVer());
				if (offer != null) {
					PluginUpdater.update(context, appContext, offer, target);
				}
			}
		}.start();
	}

	/**
	 * Loads a plugin file from the app's assets: it is copied under the plugin root dir, and the
	 * class that its manifest's Main-Class names is loaded and handed to the callback.
	 */
	public static void loadPlugin(final Context context, AppContext appContext, final String filePath,
			final String title, final PluginLoadCallback callback, boolean async) {
		Runnable load = new Runnable() {
			@Override
			public void run() {
				String dir = PluginHelper.getPluginRootDir(context, title);
				File file = new File(dir + new File(filePath).getName());
				try {
					InputStream in = context.getAssets().open(filePath);
					try {
						if (FileUtils.writeStreamToFile(file, in, false) != 0) {
							throw new IOException("can't write " + file);
						}
					} finally {
						in.close();
					}
				} catch (IOException e) {
					callback.onFailure(title, IError.ERROR_FILE, e.toString());
					return;
				}
				try {
					JarFile jar = new JarFile(file);
					String mainClass;
					try {
						mainClass = jar.getManifest().getMainAttributes().getValue("Main-Class");
					} finally {
						jar.close();
					}
					ClassLoader loader = new PluginClassLoader(file.getPath(), context.getDir("dex", Context.MODE_PRIVATE).getPath(), null,
							context.getClassLoader());
					callback.onLoaded(title, file.length(), loader.loadClass(mainClass));
				} catch (Exception e) {
					callback.onFailure(title, IError.ERROR_CLASS, e.toString());
				}
			}
		};
		if (async) {
			new Thread(load, "LoadPlugin").start();
		} else {
			load.run();
		}
	}

	/** The update and report server, a setting of the app. */
	public static String serverUrl(Context context) {
		return context.getString(R.string.hsy_server);
	}

	/** GETs a path of the server as JSON; null when it can't be had. */
	static JSONObject fetch(Context context, String path) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl(context) + path).openConnection();
			try {
				if (conn.getResponseCode() != 200) {
					return null;
				}
				return new JSONObject(readAll(conn.getInputStream()));
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			Log.w("SdkProvider", "fetch " + path + " fail " + e);
			return null;
		}
	}

	/** POSTs a JSON body; true when the server took it. */
	public static boolean post(String url, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			return conn.getResponseCode() == 200;
		} finally {
			conn.disconnect();
		}
	}

	private static String readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int count;
		while ((count = in.read(buf)) > 0) {
			out.write(buf, 0, count);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
