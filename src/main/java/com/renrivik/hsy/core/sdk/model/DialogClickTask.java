package com.renrivik.hsy.core.sdk.model;

import android.content.DialogInterface;

/**
 * 自定义对话框点击任务处理。
 *
 * @see Runnable
 */
final class DialogClickTask implements Runnable {
    /**
     * 自定义的点击处理回调。
     */
    private DialogCallback callback;
    /**
     * 对话框弹窗。
     */
    private final DialogInterface dialog;

    /**
     * 创建自定义对话框点击任务处理实例。
     *
     * @param callback 自定义的点击处理回调。
     * @param dialog 对话框弹窗。
     */
    DialogClickTask(DialogCallback callback, DialogInterface dialog) {
        this.callback = callback;
        this.dialog = dialog;
    }

    /**
     * 执行点击回调。
     */
    @Override
    public final void run() {
        // The callback receives the dialog here, while the direct call without a handler passes
        // null.
        callback.onClick(dialog);
    }
}
