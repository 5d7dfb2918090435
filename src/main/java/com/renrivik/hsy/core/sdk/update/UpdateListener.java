package com.renrivik.hsy.core.sdk.update;

/**
 * Follows a DownloadTask; every call comes on the task's handler thread.
 */
public interface UpdateListener {
	/** The server answered and the transfer begins. */
	void onBegin(DownloadInfo info);

	/** More bytes arrived: downloadedSize moved on. */
	void onProgress(DownloadInfo info);

	/** The whole file is written to filePath and its checksum matches. */
	void onComplete(DownloadInfo info);

	/** The download stopped with an error: an HTTP status, or DownloadTask.ERROR_IO or ERROR_CHECKSUM. */
	void onError(int status, DownloadInfo info);
}
