package com.renrivik.hsy.core.sdk.model;

import android.content.DialogInterface;
import android.os.Process;

/**
 * 点击取消升级按钮。
 *
 * @see DialogInterface.OnClickListener
 */
final class ExitClickListener implements DialogInterface.OnClickListener {
    /**
     * 更新版本信息。
     */
    private final UpdateMessage info;

    /**
     * 创建点击取消升级按钮侦听者实例。
     * @param info 更新版本信息。
     */
    ExitClickListener(UpdateMessage info) {
        this.info = info;
    }

    /**
     * 用户取消下载更新，根据更新信息确认是否直接退出系统。
     * @param dialog 对话框。
     * @param which 点击按钮。
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Declining ends the whole process when the update is forced; otherwise the dialog just
        // closes.
        dialog.dismiss();
        if (info.forceUpdate) {
            Process.killProcess(Process.myPid());
            System.exit(0);
        }
    }
}
