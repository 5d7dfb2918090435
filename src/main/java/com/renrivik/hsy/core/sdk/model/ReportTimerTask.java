package com.renrivik.hsy.core.sdk.model;

import java.util.TimerTask;

final class ReportTimerTask extends TimerTask {
    @Override
    public final void run() {
        synchronized (EventManager.reportTask) {
            EventManager.reportTask.run();
        }
    }
}
