/*
 * Queued by PluginService.postStopService. When run, it stops the named plugin service, which is
 * destroyed only if no clients remain bound.
 */
package com.renrivik.apkrunner;

import android.content.ComponentName;

final class StopServiceTask implements Runnable {
    private PluginService service;
    private final ComponentName name;

    StopServiceTask(PluginService service, ComponentName name) {
        this.service = service;
        this.name = name;
    }

    @Override
    public final void run() {
        this.service.stopService(this.name);
    }
}
