package com.renrivik.hsy.core.sdk.model;

import java.util.TimerTask;

final class SaveTimerTask extends TimerTask {
    @Override
    public final void run() {
        synchronized (EventManager.writeTask) {
            EventManager.writeTask.run();
        }
    }
}
