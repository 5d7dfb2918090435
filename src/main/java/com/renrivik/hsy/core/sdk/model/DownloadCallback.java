package com.renrivik.hsy.core.sdk.model;

import com.renrivik.hsy.core.sdk.update.DownloadInfo;
import com.renrivik.hsy.core.sdk.update.UpdateListener;
import com.renrivik.hsy.core.sdk.codec.CodecUtil;

/**
 * Listener for one plugin download. On completion or error it removes the entry keyed by the md5 hex
 * of the url bytes, so the key must be built the same way where the entry is added.
 */
final class DownloadCallback implements UpdateListener {
    private final UpdateCallback callback;

    private final DownloadResult result;

    DownloadCallback(UpdateCallback callback, DownloadResult result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public final void onComplete(DownloadInfo downloadInfo) {
        String urlMd5 = CodecUtil.md5HexOfBytes(downloadInfo.request.url.getBytes());
        PluginUpdater.pendingDownloads.remove(urlMd5);

        callback.onComplete(result);
    }

    @Override
    public final void onProgress(DownloadInfo downloadInfo) {
    }

    @Override
    public final void onError(int errorCode, DownloadInfo downloadInfo) {
        String key = CodecUtil.md5HexOfBytes(downloadInfo.request.url.getBytes());
        PluginUpdater.pendingDownloads.remove(key);

        // The error code is passed through unchanged.
        callback.onError(errorCode, "download plugin fail");
    }

    @Override
    public final void onBegin(DownloadInfo downloadInfo) {
    }
}
