package com.renrivik.hsy.core.sdk.update;

import android.app.Notification;

import com.renrivik.hsy.core.sdk.model.DownloadResult;

/**
 * The state of one download: its request, where it is written, how much has arrived, the file
 * it brings (title and size, known once the server answers) and its notification.
 */
public final class DownloadInfo {
	public final DownloadRequest request;
	public final DownloadResult update = new DownloadResult();
	public String filePath;
	public long downloadedSize;
	public Notification notification;

	public DownloadInfo(DownloadRequest request) {
		this.request = request;
		update.title = request.appName;
		update.url = request.url;
		update.md5 = request.checksum;
	}
}
