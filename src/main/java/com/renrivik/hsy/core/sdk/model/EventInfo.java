package com.renrivik.hsy.core.sdk.model;

import android.content.Context;

import com.renrivik.hsy.core.sdk.entry.AppContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class EventInfo {
    public int appId;
    public String createTime;
    public String eventCode;
    public String eventData;
    public String eventExtra;
    public String eventName;
    public int pluginVer;
    public int appVer;
    public int channelId;
    public int libVer;
    public int midValue;
    public int dbId = -1;

    public EventInfo() {
    }

    public EventInfo(Context context, AppContext appContext) {
        midValue = MidManager.getInstance(context).mid;
        appId = appContext.getAppId();
        channelId = appContext.getChannelId();
        appVer = appContext.getAppVer();
        libVer = appContext.getLibVer();
        pluginVer = appContext.getPluginVer();
        createTime = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }
}
