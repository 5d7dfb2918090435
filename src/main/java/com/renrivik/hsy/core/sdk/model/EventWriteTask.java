package com.renrivik.hsy.core.sdk.model;

import android.util.Log;

final class EventWriteTask implements Runnable {
    @Override
    public final void run() {
        if (EventManager.store != null && EventManager.pendingEvents != null) {
            if (!EventManager.pendingEvents.isEmpty()) {
                if (EventManager.store.insert(EventManager.pendingEvents.get(0))) {
                    if (EventManager.debug) {
                        Log.d("EventInfoManager", "add event info to db success");
                    }
                    EventManager.pendingEvents.remove(0);
                    EventManager.flushStore();
                } else {
                    Log.w("EventInfoManager", "add event info to db fail");
                }
                if (EventManager.pendingEvents.isEmpty()) {
                    Log.d("EventInfoManager", "event info cache is empty, cancel local task");
                    EventManager.cancelLocalTask();
                }
            }
        }
    }
}
