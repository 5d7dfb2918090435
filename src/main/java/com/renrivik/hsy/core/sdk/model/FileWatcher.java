/*
 * Watches a path with FileObserver. Each MODIFY or CREATE event starts a RescanThread, which after
 * a delay reads the watched file and passes lines containing "onBillingfinish" to the subclass's
 * onLinesFound. Each event starts its own thread, so repeated writes can report the same lines
 * more than once.
 */
package com.renrivik.hsy.core.sdk.model;

import android.os.FileObserver;
import android.util.Log;

import com.renrivik.apkrunner.AppConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public abstract class FileWatcher extends FileObserver {
	private String mPath;

	protected Object mExtra;

	protected Object mListener;

	public FileWatcher(final String path) {
		super(path);

		mPath = path;
	}

	/**
	 * Returns null when the file is missing or unreadable, when no line matches, or when reading
	 * fails.
	 */
	public static ArrayList readMatchingLines(final String path) {
		File f = new File(path);

		if (!f.exists() || !f.canRead()) {
            if (AppConfig.isDebug()) {
                System.err.println("file not exists " + path);
            }

			return null;
		}

		ArrayList<String> lines = null;

		BufferedReader in = null;

		try {
			lines = new ArrayList<String>();
			in = new BufferedReader(new InputStreamReader(new FileInputStream(f)));

			String line;

			while ((line = in.readLine()) != null) {
				if (line.contains("onBillingfinish") ) {
					lines.add(line);
				}
			}

			if (lines.size() > 0) {
				return lines;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e2) { }
			}
		}

		return null;
	}

	public final void setListener(Object listener) {
		mListener = listener;
	}

	public final void startRescan(String path) {
		new RescanThread(this, path).start();
	}

    /**
     * Called on the RescanThread, not the observer's thread, and only with a non-empty list.
     */
    public abstract void onLinesFound(ArrayList lines);

	public final void setExtra(Object extra) {
		mExtra = extra;
	}

	@Override
	public void onEvent(final int event, final String path) {
		// The mask keeps only event-type bits; the event's own path is ignored, and mPath is
		// always rescanned.
		switch (event & FileObserver.ALL_EVENTS) {
			case FileObserver.MODIFY:
				Log.d("LogDetection", "file modify " + mPath);
				startRescan(mPath);
				break;

			case FileObserver.CREATE:
				Log.d("LogDetection", "file create " + mPath);
				startRescan(mPath);
				break;

			case FileObserver.ACCESS:
				Log.d("LogDetection", "file access " + mPath);
				break;
		
			default:
			break;
		}
	}
}
