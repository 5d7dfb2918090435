/*
 * Queued by PluginService.postStartService. When the Handler runs it, the intent goes to
 * performStartService, which creates the plugin service if needed.
 */
package com.renrivik.apkrunner;

import android.content.Intent;

final class StartIntentTask implements Runnable {
    private PluginService service;
    private final Intent intent;

    StartIntentTask(PluginService service, Intent intent) {
        this.service = service;
        this.intent = intent;
    }

    @Override
    public final void run() {
        this.service.performStartService(this.intent);
    }
}
