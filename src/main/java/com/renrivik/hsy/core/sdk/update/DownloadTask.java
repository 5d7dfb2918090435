package com.renrivik.hsy.core.sdk.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renrivik.hsy.core.sdk.codec.CodecUtil;
import com.renrivik.hsy.core.sdk.model.UpdateMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;

/**
 * Downloads a DownloadInfo's url over HTTP into its filePath on a thread of its own, resuming
 * after the bytes already there, and reports to its listener on the given handler (the main
 * thread when none is given).
 */
public final class DownloadTask implements Runnable {
	public static final int ERROR_IO = -1;
	public static final int ERROR_CHECKSUM = -2;

	public UpdateMessage updateInfo;
	private final Handler handler;
	private final UpdateListener listener;
	private volatile boolean cancelled;
	private DownloadInfo info;

	public DownloadTask(Context context, Handler handler, UpdateListener listener) {
		this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
		this.listener = listener;
	}

	public void execute(DownloadInfo info) {
		this.info = info;
		new Thread(this, "DownloadTask").start();
	}

	public void cancel() {
		cancelled = true;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(info.request.url).openConnection();
			if (info.downloadedSize > 0) {
				conn.setRequestProperty("Range", "bytes=" + info.downloadedSize + "-");
			}
			int code = conn.getResponseCode();
			boolean resume = code == HttpURLConnection.HTTP_PARTIAL;
			if (code != HttpURLConnection.HTTP_OK && !resume) {
				post(code);
				return;
			}
			if (!resume) {
				info.downloadedSize = 0;
			}
			info.update.fileSize = info.downloadedSize + conn.getContentLengthLong();
			// The listener learns of the begin before any progress, whatever it posts in turn.
			final CountDownLatch begun = new CountDownLatch(1);
			post(0);
			handler.post(new Runnable() {
				@Override
				public void run() {
					begun.countDown();
				}
			});
			begun.await();
			byte[] buf = new byte[8192];
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(info.filePath, resume);
			try {
				int count;
				while (!cancelled && (count = in.read(buf)) > 0) {
					out.write(buf, 0, count);
					info.downloadedSize += count;
					post(1);
				}
			} finally {
				out.close();
				in.close();
			}
			if (cancelled) {
				return;
			}
			String checksum = info.request.checksum;
			if (checksum != null && checksum.length() > 0 && !checksum.equalsIgnoreCase(md5Of(info.filePath))) {
				new File(info.filePath).delete();
				info.downloadedSize = 0;
				post(ERROR_CHECKSUM);
				return;
			}
			post(2);
		} catch (Exception e) {
			Log.e("DownloadTask", "download " + info.request.url + " fail", e);
			post(ERROR_IO);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String md5Of(String path) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(path);
		try {
			byte[] buf = new byte[8192];
			int count;
			while ((count = in.read(buf)) > 0) {
				digest.update(buf, 0, count);
			}
		} finally {
			in.close();
		}
		return CodecUtil.bytesToHex(digest.digest());
	}

	/** 0 begin, 1 progress, 2 complete; anything else is an error status. */
	private void post(final int what) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (what == 0) {
					listener.onBegin(info);
				} else if (what == 1) {
					listener.onProgress(info);
				} else if (what == 2) {
					listener.onComplete(info);
				} else {
					listener.onError(what, info);
				}
			}
		});
	}
}
