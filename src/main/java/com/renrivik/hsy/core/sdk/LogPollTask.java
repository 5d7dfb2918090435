/*
 * Timer task that asks the dispatcher's current watcher to rescan filePath on each tick.
 */
package com.renrivik.hsy.core.sdk;

import java.util.TimerTask;

final class LogPollTask extends TimerTask {
	private final String filePath;
	private CommandDispatcher dispatcher;

	LogPollTask(CommandDispatcher commandDispatcher, String file) {
		this.dispatcher = commandDispatcher;
		filePath = file;
	}

	public void run() {
		dispatcher.watcher.startRescan(filePath);
	}
}
