/*
 * Defers a bind request so that PluginService.bindService runs later from the service's Handler
 * queue, with the intent and client object passed through unchanged.
 */
package com.renrivik.apkrunner;

import android.content.Intent;

final class BindServiceTask implements Runnable {
    private PluginService service;
    private final Intent intent;
    private final Object client;

    BindServiceTask(PluginService service, Intent intent, Object clientObj) {
        this.service = service;
        this.intent = intent;
        this.client = clientObj;
    }

    @Override
    public final void run() {
        this.service.bindService(this.intent, this.client);
    }
}
