package com.renrivik.hsy.core.sdk.model;

import android.content.Context;
import android.util.Log;

import com.renrivik.hsy.core.sdk.codec.CodecUtil;
import com.renrivik.hsy.core.sdk.entry.AppContext;
import com.renrivik.hsy.core.sdk.update.DownloadInfo;
import com.renrivik.hsy.core.sdk.update.DownloadRequest;
import com.renrivik.hsy.core.sdk.update.DownloadTask;
import com.renrivik.plugin.util.PluginHelper;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Updates the launch plugin: when the server offers a newer version of the app's plugin, its
 * file is downloaded into the plugin root dir and handed to the callback.
 */
public final class PluginUpdater {
	/** Downloads under way, by the MD5 of their url. */
	static final Map pendingDownloads = Collections.synchronizedMap(new HashMap());

	private PluginUpdater() {
	}

	/** offer: the server's answer for the plugin, with "version", "url" and "md5". */
	public static void update(Context context, AppContext appContext, JSONObject offer, UpdateCallback callback) {
		int version = offer.optInt("version");
		if (version <= appContext.getPluginVer()) {
			Log.d("PluginUpdater", "plugin " + appContext.getPluginName() + " is newest");
			return;
		}
		DownloadResult result = new DownloadResult();
		result.filePath = appContext.getPluginName();
		result.title = result.filePath;
		result.signature = result.filePath + "_" + version + ".plg";
		result.url = offer.optString("url");
		result.md5 = offer.optString("md5");
		DownloadRequest request = new DownloadRequest();
		request.url = result.url;
		request.appName = result.title;
		request.checksum = result.md5;
		request.version = String.valueOf(version);
		String key = CodecUtil.md5HexOfBytes(request.url.getBytes());
		if (pendingDownloads.containsKey(key)) {
			return;
		}
		String dir = PluginHelper.getPluginRootDir(context, result.filePath);
		PluginHelper.ensureDirectory(dir);
		DownloadInfo info = new DownloadInfo(request);
		info.filePath = dir + result.signature;
		DownloadTask task = new DownloadTask(context, null, new DownloadCallback(callback, result));
		pendingDownloads.put(key, task);
		task.execute(info);
	}
}
