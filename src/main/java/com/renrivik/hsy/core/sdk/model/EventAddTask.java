package com.renrivik.hsy.core.sdk.model;

import android.content.Context;

import com.renrivik.hsy.core.sdk.entry.AppContext;

final class EventAddTask implements Runnable {
    private final AppContext appContext;
    private final Context context;
    private final String eventCode;
    private final String eventData;
    private final String eventExtra;
    private final String eventName;

    EventAddTask(Context context, AppContext appContext, String eventCode, String eventName, String eventData, String eventExtra) {
        this.context = context;
        this.appContext = appContext;
        this.eventCode = eventCode;
        this.eventName = eventName;
        this.eventData = eventData;
        this.eventExtra = eventExtra;
    }

    @Override
    public final void run() {
        if (EventManager.pendingEvents != null) {
            EventInfo ev = new EventInfo(this.context, this.appContext);
            ev.eventCode = this.eventCode;
            ev.eventName = this.eventName;
            ev.eventData = this.eventData;
            ev.eventExtra = this.eventExtra;
            EventManager.pendingEvents.add(ev);
            EventManager.startLocalTask();
        }
    }
}
