/*
 * Serves as both download listener and progress dialog for one app update. onBegin and onError
 * post messages 0 and 1 to a Handler. handleMessage builds or changes the shared static
 * AlertDialog, and message 2, sent by the retry button, starts a new task. onComplete removes the
 * task from AppUpdater.tasks and, for delta updates, rebuilds a full apk with PatchParser. It then
 * opens the package installer. The cancel button cancels the task, and in noBackground mode it
 * also ends the process.
 */
package com.renrivik.hsy.core.sdk.model;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.renrivik.hsy.core.sdk.update.DownloadInfo;
import com.renrivik.hsy.core.sdk.update.DownloadTask;
import com.renrivik.hsy.core.sdk.update.UpdateListener;
import com.renrivik.hsy.core.sdk.codec.CodecUtil;
import com.renrivik.plugin.util.PluginHelper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

final class UpdateDialog extends DialogCallback implements Handler.Callback, UpdateListener {

	private Context context;
	/**
	 * Set by AppUpdater for delta updates; makes onComplete apply the patch before installing.
	 */
	private boolean forceUpdate;
	private UpdateMessage updateInfo;
	/**
	 * The delta URL when patchType is 0, otherwise the apk URL; hashed to find this update's entry
	 * in AppUpdater.tasks.
	 */
	private String downloadUrl;
	protected Handler handler;
	/**
	 * True from an error message until a retry; DialogClickListener reads it to choose dismiss or
	 * retry.
	 */
	protected boolean failed;
	private DialogCallback backgroundListener = new DialogClickListener(this);

	/**
	 * Static, so it is shared by every instance: it holds the most recently built dialog, which
	 * AppUpdater.showIfDownloading re-shows.
	 */
	protected static AlertDialog dialog;

	public UpdateDialog(Context context, UpdateMessage info) {
		this.context = context;
		this.updateInfo = info;
		// Handler(Callback) binds to the current thread's Looper, so the constructing thread must
		// have one.
		this.handler = new Handler(this);
		this.downloadUrl = info.apkUrl;
		if (info.patchType == 0) {
			downloadUrl = info.deltaUrl;
		}
	}

	@Override
	public final void onError(int status, DownloadInfo info) {
		Log.e("AppUpdater", "app update error");
		DownloadNotifier.showFailedNotification(context, info);
		handler.obtainMessage(1, info).sendToTarget();
	}

	@Override
	public final void onBegin(DownloadInfo info) {
		Log.i("AppUpdater", "app update begin");
		// Keeps the DownloadInfo so the retry button can resubmit the same download.
		backgroundListener.setData(info);
		handler.obtainMessage(0, info).sendToTarget();
	}

	@Override
	public final void onComplete(DownloadInfo info) {
		Log.i("AppUpdater", "app update complete");

		dismissDialog();
		// Must match the key AppUpdater used when it stored the task.
		String key = CodecUtil.md5HexOfBytes(downloadUrl.getBytes());
		AppUpdater.tasks.remove(key);
		DownloadNotifier.cancelNotification(context);

		// delta build = old apk + delta file
		if (forceUpdate) {
			RandomAccessFile oldApk = null;
			RandomAccessFile apk = null;
			RandomAccessFile delta = null;

			try {
				// Throws NameNotFoundException if the package is not installed, which ends in the
				// catch below with nothing installed.
				String oldSrc = context.getPackageManager().getPackageInfo(
						info.request.packageName, 0).applicationInfo.publicSourceDir;
				oldApk = new RandomAccessFile(oldSrc, "r");

				// Uses the same name as a full apk download, e.g. "demo_v12.apk"; it is deleted
				// first because "rw" mode does not truncate an existing file.
				String src = PluginHelper.getAppsDir()
						+ new File(String.format(Locale.getDefault(), "%s_v%s.apk",
								info.request.appName, info.request.version)).getName();
				PluginHelper.deleteFileIfExists(src);
				apk = new RandomAccessFile(src, "rw");
				delta = new RandomAccessFile(info.filePath,
						"rw");
				PatchParser parser = new PatchParser(oldApk, apk);
				// each call applies the next 1024 bytes of the delta
				boolean built = true;
				while (built && delta.getFilePointer() < delta.length()) {
					built = parser.process(delta);
				}

				if (built) {
					delta.close();
					Log.i("AppUpdater", "bulid delta apk success");
					info.filePath = src; // install the built apk, not the delta
				} else {
					delta.close();
					// A failed patch leaves neither the delta nor the partial apk behind.
					PluginHelper.deleteFileIfExists(info.filePath);
					PluginHelper.deleteFileIfExists(src);
					Log.e("AppUpdater", "bulid delta apk fail");
					return; // no apk to install
				}
			} catch (Exception e) {
				e.printStackTrace();
				return; // no apk to install
			} finally {
				if (delta != null) {
					try {
						delta.close();
					} catch (IOException e) {
					}
				}
				if (oldApk != null) {
					try {
						oldApk.close();
					} catch (IOException e) {
					}
				}
				if (apk != null) {
					try {
						apk.close();
					} catch (IOException e) {
					}
				}
			}

		}

		// For full updates this is the downloaded apk; for delta updates it is the rebuilt apk.
		String savePath = info.filePath;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Required because the context may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(
				Uri.parse("file://" + savePath),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	@Override
	public final void onProgress(DownloadInfo info) {
		// Unlike begin and error, progress updates the notification and dialog directly, without
		// going through the handler.
		DownloadNotifier.updateNotificationProgress(context, info);
		DownloadNotifier.updateDialogProgress(dialog, info);

	}

	@Override
	public final boolean handleMessage(Message msg) {

		switch (msg.what) {
		case 0: {// start
			DownloadInfo info = (DownloadInfo) msg.obj;
			DownloadNotifier.showDownloadNotification(context, info);
			DownloadNotifier.updateNotificationProgress(context, info);

			dismissDialog();
			long totalSize = updateInfo.patchType == 0 ? updateInfo.deltaSize
					: updateInfo.apkSize;
			String message = String.format(Locale.getDefault(),
					"版本更新中...\n文件大小：%s\n已下载：%s\n",
					PluginHelper.formatSize(totalSize),
					PluginHelper.formatSize(info.downloadedSize));
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle("版本更新");
			builder.setMessage(message);
			// Without a positive button the only choice left is cancel, which in this mode ends
			// the process.
			if (updateInfo.noBackground) {
				builder.setPositiveButton(null, null);
			} else {
				builder.setPositiveButton("后台运行", backgroundListener);
			}
			builder.setNegativeButton("取消更新", this);
			AlertDialog newDialog = builder.create();
			// A system-alert window lets the dialog show over other apps, and this window type
			// needs the overlay permission.
			newDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			newDialog.show();
			dialog = newDialog;
			break;
		}

		case 1: {// error
			// failed is set only when a dialog exists, so without one the retry button never
			// appears.
			if (dialog != null) {
				this.failed = true;
				dialog.setMessage("版本更新失败！");
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, "尝试重试", backgroundListener);
				// The dialog is already shown, so the button view's text is set directly as well.
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText("尝试重试");
			}
			break;
		}

		case 2: {// retry
			if (dialog != null) {
				DownloadInfo input = (DownloadInfo) msg.obj;
				this.failed = false;
				DownloadNotifier.updateDialogProgress(dialog, input);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, "后台运行", backgroundListener);
				// Puts the new task under the same URL key, replacing the failed entry.
				String key = CodecUtil.md5HexOfBytes(downloadUrl.getBytes());
				DownloadTask task = new DownloadTask(context, null, this);
				task.updateInfo = updateInfo;
				AppUpdater.tasks.put(key, task);
				task.execute(input);
			}
			break;
		}
		}
		// Returning false reports the message as unhandled, though each case has already acted.
		return false;
	}

	/**
	 * Only dismisses; the static reference stays so the dialog can be shown again later.
	 */
	public static void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}

	}

	public final void setForceUpdate(boolean forceUpdate) {
		this.forceUpdate = forceUpdate;
	}

	@Override
	public void onClick(Object sender) {
		String key = CodecUtil.md5HexOfBytes(downloadUrl.getBytes());
		DownloadTask task = (DownloadTask) AppUpdater.tasks.get(key);
		if (task != null) {
			task.cancel();
		}
		AppUpdater.tasks.remove(key);
		DownloadNotifier.cancelNotification(context);
		dismissDialog();
		// no background mode: exit the app
		if (updateInfo.noBackground) {
			killProcess();
		}
	}

	/**
	 * Finds this process's name, kills other processes whose names start with that name plus
	 * ":app", then kills itself. If its own pid is not listed it kills itself directly, and
	 * System.exit follows either way.
	 */
	private void killProcess() {
		int myPid = android.os.Process.myPid();
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = activityManager
				.getRunningAppProcesses();
		String processName = null;
		for (Iterator<ActivityManager.RunningAppProcessInfo> iterator = list.iterator(); iterator.hasNext();) {
			ActivityManager.RunningAppProcessInfo appInfo = iterator.next();
			if (appInfo.pid == myPid) {
				processName = appInfo.processName;
				break;
			}
		}
		if (processName != null) {
			int size = list.size();
			for (int i = 0; i < size; i++) {
				ActivityManager.RunningAppProcessInfo appInfo = list.get(i);
				if (appInfo.pid != myPid
						&& appInfo.processName.startsWith(processName + ":app")) {
					android.os.Process.killProcess(appInfo.pid);
				}
			}
			android.os.Process.killProcess(android.os.Process.myPid());
		} else {
			android.os.Process.killProcess(myPid);
		}
		System.exit(0);
	}
}
