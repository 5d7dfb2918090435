package com.renrivik.hsy.core.sdk.model;

/**
 * 升级回调接口。
 */
public interface UpdateCallback {

    /**
     * 升级结束。
     *
     * @param downloadResult 下载升级包的结果。
     */
    void onComplete(DownloadResult downloadResult);

    /**
     * 升级出错。
     *
     * @param what 错误代码。
     * @param description 错误描述。
     */
    void onError(int what, String description);
}
