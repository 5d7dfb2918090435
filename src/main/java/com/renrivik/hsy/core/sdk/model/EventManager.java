package com.renrivik.hsy.core.sdk.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.renrivik.apkrunner.AppConfig;
import com.renrivik.hsy.core.sdk.entry.AppContext;
import com.renrivik.hsy.core.sdk.entry.SdkProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps data point events: each new one waits in pendingEvents until the local task
 * (SaveTimerTask, EventWriteTask) writes it to the event store; the report task
 * (ReportTimerTask) sends the stored events to the report server and deletes those it took.
 */
public final class EventManager {
	static List<EventInfo> pendingEvents;
	static EventStore store;
	static boolean debug = AppConfig.isDebug();
	static final Runnable writeTask = new EventWriteTask();
	static final Runnable reportTask = new Runnable() {
		@Override
		public void run() {
			report();
		}
	};
	private static ExecutorService executor;
	private static Timer localTimer;
	private static Timer reportTimer;
	private static String reportUrl;

	private EventManager() {
	}

	/** Opens the store and reports stored events once a minute. */
	public static synchronized void init(Context context) {
		if (pendingEvents != null) {
			return;
		}
		pendingEvents = Collections.synchronizedList(new ArrayList<EventInfo>());
		store = new EventStore(context);
		reportUrl = SdkProvider.serverUrl(context) + "/report";
		executor = Executors.newSingleThreadExecutor();
		reportTimer = new Timer();
		reportTimer.schedule(new ReportTimerTask(), 60 * 1000, 60 * 1000);
	}

	public static synchronized void release() {
		cancelLocalTask();
		if (reportTimer != null) {
			reportTimer.cancel();
			executor.shutdown();
			store.close();
		}
		reportTimer = null;
		executor = null;
		pendingEvents = null;
	}

	public static synchronized void add(Context context, AppContext appContext, String code, String name,
			String data, String extra) {
		if (executor != null) {
			executor.execute(new EventAddTask(context, appContext, code, name, data, extra));
		}
	}

	static synchronized void startLocalTask() {
		if (localTimer == null) {
			localTimer = new Timer();
			localTimer.schedule(new SaveTimerTask(), 0, 500);
		}
	}

	static synchronized void cancelLocalTask() {
		if (localTimer != null) {
			localTimer.cancel();
			localTimer = null;
		}
	}

	/** Closes the store's connection so that what it wrote is on disk; the next use reopens it. */
	static void flushStore() {
		store.close();
	}

	private static void report() {
		if (store == null) {
			return;
		}
		JSONArray events = new JSONArray();
		long lastId = store.readAll(events);
		if (events.length() == 0) {
			return;
		}
		try {
			if (SdkProvider.post(reportUrl, events.toString())) {
				store.deleteUpTo(lastId);
				if (debug) {
					Log.d("EventInfoManager", "reported " + events.length() + " events");
				}
			}
		} catch (Exception e) {
			Log.w("EventInfoManager", "report events fail " + e);
		}
	}

	/** The events table of the SDK's database. */
	static final class EventStore extends SQLiteOpenHelper {
		EventStore(Context context) {
			super(context, "hsy_events.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, appId INTEGER, channelId INTEGER,"
					+ " appVer INTEGER, libVer INTEGER, pluginVer INTEGER, mid INTEGER, createTime TEXT,"
					+ " eventCode TEXT, eventName TEXT, eventData TEXT, eventExtra TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		synchronized boolean insert(EventInfo event) {
			ContentValues values = new ContentValues();
			values.put("appId", event.appId);
			values.put("channelId", event.channelId);
			values.put("appVer", event.appVer);
			values.put("libVer", event.libVer);
			values.put("pluginVer", event.pluginVer);
			values.put("mid", event.midValue);
			values.put("createTime", event.createTime);
			values.put("eventCode", event.eventCode);
			values.put("eventName", event.eventName);
			values.put("eventData", event.eventData);
			values.put("eventExtra", event.eventExtra);
			event.dbId = (int) getWritableDatabase().insert("events", null, values);
			return event.dbId != -1;
		}

		/** Adds every stored event to the array as JSON and returns the last id read. */
		synchronized long readAll(JSONArray out) {
			long lastId = -1;
			Cursor cursor = getReadableDatabase().query("events", null, null, null, null, null, "id");
			try {
				while (cursor.moveToNext()) {
					JSONObject json = new JSONObject();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						json.put(cursor.getColumnName(i), cursor.getString(i));
					}
					out.put(json);
					lastId = cursor.getLong(0);
				}
			} catch (Exception e) {
				Log.w("EventInfoManager", "read events fail " + e);
			} finally {
				cursor.close();
			}
			return lastId;
		}

		synchronized void deleteUpTo(long id) {
			getWritableDatabase().delete("events", "id <= ?", new String[] { String.valueOf(id) });
		}
	}
}
