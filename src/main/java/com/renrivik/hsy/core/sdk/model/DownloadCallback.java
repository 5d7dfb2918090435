package com.renrivik.hsy.core.sdk.model;

import com.renrivik.hsy.core.sdk.update.DownloadInfo;
import com.renrivik.hsy.core.sdk.update.UpdateListener;
import com.renrivik.hsy.core.sdk.codec.CodecUtil;

/**
 * Listener for one plugin download. On cancel or error it removes the entry keyed by the md5 hex
 * of the url bytes, so the key must be built the same way where the entry is added.
 */
final class DownloadCallback implements UpdateListener {
    private final UpdateCallback callback;

    private final DownloadResult pluginName;

    DownloadCallback(UpdateCallback callback, DownloadResult pluginName) {
        this.callback = callback;
        this.pluginName = pluginName;
    }

    @Override
    public final void onCancel(DownloadInfo downloadInfo) {
        String urlMd5 = CodecUtil.md5HexOfBytes(downloadInfo.task.url.getBytes());
        PluginUpdater.pendingDownloads.remove(urlMd5);

        // A cancel reports completion with the result, not an error.
        callback.onComplete(pluginName);
    }

    @Override
    public final void onFailure(DownloadInfo paramDownloadInfo) {
    }

    @Override
    public final void onStatus(int errorCode, DownloadInfo downloadInfo) {
        String key = CodecUtil.md5HexOfBytes(downloadInfo.task.url.getBytes());
        PluginUpdater.pendingDownloads.remove(key);

        // Any status callback is treated as a failure, and its code is passed through unchanged.
        callback.onError(errorCode, "download plugin fail");
    }

    @Override
    public final void onSuccess(DownloadInfo downloadInfo) {
    }
}
