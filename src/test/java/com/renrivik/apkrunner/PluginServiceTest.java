/*
 * Drives PluginService under Robolectric, using the test app's own apk as the plugin. setUp binds
 * with the multi-process extra and sends a load message carrying the apk path. It then sends three
 * more messages that name a reply messenger and idles the main looper, so the service's handling
 * and its replies run. The tests read the replies, the run events sent as started services, and
 * the calls that the demo service and receiver record into the shared list.
 */
package com.renrivik.apkrunner;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;

import com.renrivik.hsy.core.sdk.SdkManager;
import com.renrivik.location.RunReporter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PluginServiceTest {
	/**
	 * Static because the service creates the demo components from their class names, so they can
	 * reach the test only through statics; setUp clears it.
	 */
	static final List<String> calls = new ArrayList<String>();
	static final IBinder pluginBinder = new Binder();
	private final Application app = RuntimeEnvironment.getApplication();
	private PluginService service;
	private final List<Message> replies = new ArrayList<Message>();
	/**
	 * Replies arrive only when the main looper is idled. Each is copied because the looper
	 * recycles a message after handleMessage returns.
	 */
	private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			replies.add(Message.obtain(msg));
		}
	});

	/** A plugin's service, loaded by its class name. */
	public static class DemoService extends Service {
		public void onCreate() {
			// The base context's class shows what the service attached the plugin service to; the
			// test expects PluginContext.
			calls.add("create " + getBaseContext().getClass().getSimpleName());
		}

		public int onStartCommand(Intent intent, int flags, int startId) {
			calls.add("start " + startId);
			return START_NOT_STICKY;
		}

		public IBinder onBind(Intent intent) {
			calls.add("bind");
			return pluginBinder;
		}

		public void onDestroy() {
			calls.add("destroy");
		}
	}

	/** A plugin's broadcast receiver. */
	public static class DemoReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			calls.add("receive " + context.getClass().getSimpleName() + " " + intent.getStringExtra("what"));
		}
	}

	@Before
	public void setUp() throws Exception {
		calls.clear();
		// Set up before the service is built, because the load reports run events that the tests
		// read back as started services.
		SdkManager.getInstance().onCreate(app, null, 0L);
		RunReporter.init(app);
		service = Robolectric.buildService(PluginService.class).create().get();
		Intent bind = new Intent(app, PluginService.class).putExtra("mutilproc", true);
		Messenger messenger = new Messenger(service.onBind(bind));
		// The load message carries its Bundle in obj and names no reply messenger, so it gets no
		// reply.
		Message load = Message.obtain(null, 4113);
		Bundle data = new Bundle();
		data.putString("apkPath", app.getPackageResourcePath());
		load.obj = data;
		messenger.send(load);
		messenger.send(message(4097, 77));
		messenger.send(message(4115, 0));
		messenger.send(message(4116, 0));
		// The Messenger sends to a handler on the main looper, so nothing is handled until this
		// idle.
		ShadowLooper.idleMainLooper();
	}

	private Message message(int what, int arg1) {
		Message msg = Message.obtain(null, what, arg1, 0);
		msg.replyTo = replyTo;
		return msg;
	}

	/**
	 * Drains the started-service queue and keeps the eId of each wrapped event intent; whatever is
	 * drained is gone for later calls.
	 */
	private List<String> reportedEvents() {
		List<String> events = new ArrayList<String>();
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			Intent inner = started.getParcelableExtra("hsy.service.msg.intent");
			if (inner != null && inner.getStringExtra("eId") != null) {
				events.add(inner.getStringExtra("eId"));
			}
		}
		return events;
	}

	@Test
	public void loadsTheApkRepliesAndTimesTheLaunch() {
		// Only two messages are answered, 4097 with this process id and then 4115; 4116 draws no
		// reply.
		assertEquals(2, replies.size());
		assertEquals(4097, replies.get(0).what);
		assertEquals(Process.myPid(), replies.get(0).arg1);
		assertEquals(4115, replies.get(1).what);
		List<String> events = reportedEvents();
		assertTrue(events.contains("hsy_run_mpk_start"));
		// The success event must be the second one reported.
		assertEquals(1, events.indexOf("hsy_run_mpk_suc"));
	}

	@Test
	public void startsBindsAndStopsAPluginService() {
		ComponentName name = new ComponentName(app, DemoService.class);
		Intent start = new Intent("handleStartService").putExtra("intent", new Intent().setComponent(name));
		// Two starts, with ids 1 and 2, create the plugin service once and pass both ids through.
		service.onStartCommand(start, 0, 1);
		service.onStartCommand(start, 0, 2);
		final List<IBinder> bound = new ArrayList<IBinder>();
		ServiceConnection client = new ServiceConnection() {
			public void onServiceConnected(ComponentName component, IBinder binder) {
				bound.add(binder);
			}

			public void onServiceDisconnected(ComponentName component) {
			}
		};
		// The bind is posted, so the client gets the binder only after idling; assertSame checks
		// it is the very binder that onBind returned.
		service.postBindService(new Intent().setComponent(name), client);
		ShadowLooper.idleMainLooper();
		assertSame(pluginBinder, bound.get(0));
		service.releaseStart(name);
		// The Object cast picks that overload. After the start is released and the client unbound,
		// the service is still alive, with no destroy in the log.
		assertTrue(service.unbindService((Object) client));
		assertEquals("[create PluginContext, start 1, start 2, bind]", calls.toString());
		service.postStopService(name);
		// Only a posted stop, once idled, destroys it, as the fifth call.
		ShadowLooper.idleMainLooper();
		assertEquals("destroy", calls.get(4));
	}

	@Test
	public void deliversABroadcastToThePluginReceiver() {
		Intent broadcast = new Intent().setComponent(new ComponentName(app, DemoReceiver.class)).putExtra("what", "hi");
		// The receiver runs inside onStartCommand, with no idling, and is given a PluginContext.
		service.onStartCommand(new Intent("com.yichou.apkrunner.broadcast").putExtra("ql_intent", broadcast), 0, 1);
		assertEquals("[receive PluginContext hi]", calls.toString());
	}
}
