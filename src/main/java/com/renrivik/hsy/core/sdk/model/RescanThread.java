/*
 * Thread that waits five seconds after a file event, rescans the path, and calls the owner's
 * onLinesFound only when matching lines were found.
 */
package com.renrivik.hsy.core.sdk.model;

import java.util.ArrayList;

final class RescanThread extends Thread {
    private final String path;
    private FileWatcher owner;

    RescanThread(FileWatcher watcher, String path) {
        this.owner = watcher;
        this.path = path;
    }

    @Override
    public final void run() {
        try {
            // An interrupted sleep still goes on to the scan.
            sleep(5000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        ArrayList<String> result = FileWatcher.readMatchingLines(this.path);

        if (result != null && result.size() > 0) {
            owner.onLinesFound(result);
        }
    }
}
