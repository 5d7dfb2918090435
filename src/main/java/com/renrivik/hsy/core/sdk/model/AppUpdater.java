/*
 * Starts app update downloads and keeps them in a static map keyed by the MD5 hex of the download
 * URL, so each URL has at most one task. startUpdate checks external storage, makes an
 * UpdateDialog to act as listener, and passes it to startDownloadTask. startDownloadTask builds
 * the request and target file and runs a DownloadTask. initTasks must run first, because
 * startDownloadTask returns early while the map is null. cancelAll sets the map back to null, so
 * initTasks is needed again after it. UpdateDialog removes and re-adds entries in the same map
 * when a download completes, is cancelled or is retried.
 */
package com.renrivik.hsy.core.sdk.model;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.renrivik.hsy.core.sdk.update.DownloadInfo;
import com.renrivik.hsy.core.sdk.update.DownloadRequest;
import com.renrivik.hsy.core.sdk.update.DownloadTask;
import com.renrivik.hsy.core.sdk.update.UpdateListener;
import com.renrivik.hsy.core.sdk.update.UpdateType;
import com.renrivik.hsy.core.sdk.codec.CodecUtil;
import com.renrivik.plugin.util.PluginHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public final class AppUpdater {
    /**
     * Maps MD5 hex of a download URL to its DownloadTask; null before initTasks and after
     * cancelAll.
     */
    static Map tasks = null;
    /**
     * 初始化
     */
    public static void initTasks() {
        // Creates the map only when absent, so calling this again keeps tasks already running.
        if (tasks == null) {
            tasks = new HashMap();
        }
    }
    
    /**
     * 启动更新
     */
	public static void startUpdate(Context context, UpdateMessage updateMsg) {
		if (!PluginHelper.isExternalStorageMounted()) {
			Toast.makeText(context, "SD卡未就绪，无法更新", Toast.LENGTH_SHORT)
					.show();
		} else if (PluginHelper.isExternalSpaceLow(4194304L)) {
			Toast.makeText(context, "SD卡空间不足，无法更新", Toast.LENGTH_SHORT)
					.show();
		} else {
			PluginHelper.ensureDirectory(PluginHelper.getAppsDir());
			UpdateDialog listener = new UpdateDialog(context, updateMsg);
			// patch type 0 is a delta update
			if (updateMsg.patchType == 0) {
				// Makes UpdateDialog.onComplete rebuild a full apk from the installed apk plus the
				// downloaded delta.
				listener.setForceUpdate(true);
			}

			startDownloadTask(context, updateMsg, listener);
		}
	}
	
    /**
     * Class-level lock, so the null check and the containsKey/put pair cannot interleave with
     * cancelAll.
     */
    private synchronized static void startDownloadTask(final Context context, final UpdateMessage updateMsg, final UpdateListener listener) {
    	if(tasks == null) {
    		Log.w("AppUpdater", "tasks is null as resource has released");
    		return;
    	}
        DownloadRequest request = new DownloadRequest();
        
        String fileName = null;
        // For example appName "demo" and versionCode 12 give "demo_v12.delta" here, or
        // "demo_v12.apk" below.
        if (updateMsg.patchType == 0) {
        	fileName = String.format(Locale.getDefault(), "%s_v%d.delta", 
        			updateMsg.appName, updateMsg.versionCode);
        	request.type = UpdateType.AppDeltaUpdate.ordinal();
        	request.url = updateMsg.deltaUrl;
        } else {
        	fileName = String.format(Locale.getDefault(), "%s_v%d.apk", 
        			updateMsg.appName, updateMsg.versionCode);
        	request.type = UpdateType.AppCommonUpdate.ordinal();
        	request.url = updateMsg.apkUrl;
        }
        request.id = String.valueOf(updateMsg.id);
        request.appName = updateMsg.appName;
        request.packageName = updateMsg.packageName;
        request.checksum = updateMsg.checksum;
        request.version = String.valueOf(updateMsg.versionCode);
        
        DownloadInfo info = new DownloadInfo(request);
        // getName() drops any directory part of the formatted name; the apps directory string is
        // joined directly, with no separator added here.
        info.filePath = PluginHelper.getAppsDir() + new File(fileName).getName();
        
        // UpdateDialog computes the same key from its downloadUrl, which it picks by patchType in
        // the same way, so both sides find the same entry.
        String key = CodecUtil.md5HexOfBytes(request.url.getBytes());
        if (!tasks.containsKey(key)) {
            DownloadTask task = new DownloadTask(context, null, listener);
            task.updateInfo = updateMsg;
            tasks.put(key, task);
            task.execute(info);
        } else {
        	// On a duplicate URL no second task starts and the new listener is simply dropped.
        	Log.w("AppUpdater", "apk is on downloading " + updateMsg.appName);
        }
    }
    
    /**
     * 判断是否有下载任务，如果有就显示更新对话框
     */
	public static boolean showIfDownloading() {
		boolean result = false;
		// Returns true whenever any task is tracked, even when there is no dialog to re-show.
		if (null != tasks && !tasks.isEmpty()) {
			if (null != UpdateDialog.dialog && !UpdateDialog.dialog.isShowing()) {
				UpdateDialog.dialog.show();
			}
			result = true;
		}
		return result;
	}
    
    /**
     * 取消当前任务
     */
    public synchronized static void cancelAll(){
    	// An empty map returns here and is not set to null.
    	if(tasks == null || tasks.size() == 0) return;
		for (Iterator iterator = tasks.values().iterator(); iterator.hasNext();) {
			DownloadTask task = (DownloadTask)iterator.next();
			task.cancel();
		}
		tasks.clear();
		// From here startDownloadTask refuses new downloads until initTasks runs again.
		tasks = null;
    }
}
