/*
 * Shows an update's progress and outcome in a status-bar notification and a dialog, and builds the
 * dialog that offers the update. showDownloadNotification creates the Notification and stores it
 * on the DownloadInfo without posting it. updateNotificationProgress and showFailedNotification
 * then rewrite its text and post it, and they do nothing while it is still null, so the create
 * call must come first. Every post and cancel uses the package name's hash code as the id, so they
 * all act on one entry.
 */
package com.renrivik.hsy.core.sdk.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.WindowManager;

import com.renrivik.hsy.QActivity;
import com.renrivik.hsy.core.sdk.update.DownloadInfo;
import com.renrivik.plugin.util.PluginHelper;

import java.util.Locale;

/**
 * 下载升级文件通知辅助类。
 */
public final class DownloadNotifier {

    /**
     * 通知管理器。
     */
    public static NotificationManager notificationManager;

    /**
     * 更新已下载的字节数，更新通知信息。
     *
     * @param context 执行当前下载的上下文。
     * @param downloadInfo 下载基本信息。
     */
    public static void updateNotificationProgress(Context context, DownloadInfo downloadInfo) {
        if (downloadInfo.notification != null) {
            // Multiplying by 100.0 switches to double arithmetic before the int cast truncates, so
            // 512 of 2048 bytes gives 51200.0 / 2048 = 25.0 and the text "已下载 25%".
            int percent = (int) (downloadInfo.downloadedSize * 100.0 / downloadInfo.update.fileSize);
            String desc = "已下载 " + percent + "%";
            setLatestEventInfo(downloadInfo.notification, downloadInfo.update.title, desc);
            ensureContentIntent(context, downloadInfo);
            NotificationManager nm = getNotificationManager(context);
            // Posting again under the same id updates the existing entry in place instead of
            // adding a second one.
            nm.notify(context.getPackageName().hashCode(), downloadInfo.notification);
        }
    }

    /**
     * 显示下载更新的进度。
     *
     * @param dialog 进度窗口。
     * @param downloadInfo 已下载信息。
     */
    public static void updateDialogProgress(AlertDialog dialog, DownloadInfo downloadInfo) {
        final long size = downloadInfo.update.fileSize;
        final long progress = downloadInfo.downloadedSize;
        String text = String.format(Locale.getDefault(), "版本更新中...\n文件大小：%s\n已下载：%s\n", PluginHelper.formatSize(size), PluginHelper.formatSize(progress));
        if (dialog != null) {
            dialog.setMessage(text);
        }
    }

    private static NotificationManager getNotificationManager(Context context) {
        // The first caller's context decides which service instance is cached in the shared static
        // field, and later contexts are ignored while it is non-null.
        if (notificationManager == null) {
            notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    private static void ensureContentIntent(Context context, DownloadInfo downloadInfo) {
        // Only a missing intent is filled in, so one already set is kept. The PendingIntent opens
        // QActivity, and request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent.
        if (downloadInfo.notification.contentIntent == null) {
            Intent intent = new Intent(context, QActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            downloadInfo.notification.contentIntent = pendingIntent;
        }
    }

    /**
     * 创建下载通知栏信息。
     *
     * @param context 执行当前下载的上下文。
     * @param downloadInfo 下载基本信息。
     */
    public static void showDownloadNotification(Context context, DownloadInfo downloadInfo) {
        try
        {
            if (downloadInfo.notification == null) {
                downloadInfo.notification = new Notification(android.R.drawable.stat_sys_download, null, System.currentTimeMillis());
                String desc = "已下载 " + (int)(downloadInfo.downloadedSize * 100.0 / downloadInfo.update.fileSize) + "%";
                String pkgName = context.getPackageName();
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
                // The download icon given to the constructor is replaced with the application's
                // own icon.
                downloadInfo.notification.icon = appInfo.icon;
                setLatestEventInfo(downloadInfo.notification, downloadInfo.update.title, desc);
                ensureContentIntent(context, downloadInfo);
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The notification is already stored at this point, so after a failed package lookup
            // it keeps the system download icon and has no title, text or content intent.
            e.printStackTrace();
        }
    }

    /**
     * 取消下载更新的提示。
     *
     * @param context 执行当前下载的上下文。
     */
    public static void cancelNotification(Context context) {
        NotificationManager nm = getNotificationManager(context);
        // The same id as the notify calls is used, so this removes the progress or failure entry.
        nm.cancel(context.getPackageName().hashCode());
    }

    /**
     * 下载出错显示信息。
     *
     * @param context 执行当前下载的上下文。
     * @param downloadInfo 下载基本信息。
     */
    public static void showFailedNotification(Context context, DownloadInfo downloadInfo) {
        if (downloadInfo.notification != null) {
            setLatestEventInfo(downloadInfo.notification, downloadInfo.update.title, "下载失败");
            ensureContentIntent(context, downloadInfo);
            NotificationManager nm = getNotificationManager(context);
            nm.notify(context.getPackageName().hashCode(), downloadInfo.notification);
        }
    }

    /**
     * 创建一个更新版本提示对话框。
     *
     * @param context 执行提示操作的上下文。
     * @param info 更新版本信息。
     * @param onClick 点击提示对话框按钮回调。
     */
    public static void showUpdateDialog(Context context, UpdateMessage info, DialogCallback onClick) {
        if (context instanceof Activity) {
            // An Activity is swapped for its application context, so the dialog is not tied to
            // that Activity, which is why the window type below is set to a system alert.
            context = context.getApplicationContext();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle("版本更新");

        // Update type 0 shows fullFileSize and any other type shows fileSize, each formatted by
        // PluginHelper.formatSize.
        String version = String.format(Locale.getDefault(), "版本号：v%d\n文件大小：%s\n更新日志：%s\n", info.versionCode, PluginHelper.formatSize(info.updateType == 0 ? info.fullFileSize : info.fileSize), info.changeLog);
        builder.setMessage(version);

        // DialogCallback runs its onClick on its Handler if one is set. ExitClickListener
        // dismisses the dialog and ends the process for a forced update.
        builder.setPositiveButton("下载", onClick);
        builder.setNegativeButton("以后再说", new ExitClickListener(info));

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

    // Notification.setLatestEventInfo is gone from the SDK; the title and text go into the extras.
    private static void setLatestEventInfo(Notification notification, String title, String text) {
        // The new title and text appear only when the notification is next posted with notify.
        notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, text);
    }
}
