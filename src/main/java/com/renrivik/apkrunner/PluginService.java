/*
 * Hosts services and broadcast receivers from a plugin APK inside one real Android service, acting
 * in place of the system's service lifecycle for them. A remote process sends Messenger messages
 * that build a PluginLoader for an APK path. Start, bind and stop requests are then posted as
 * tasks to the Handler and run in order on its thread. Each plugin service lives in a
 * ServiceRecord keyed by class name, and it is destroyed once it has no starts left and no bound
 * clients.
 */
package com.renrivik.apkrunner;

import android.app.ActivityThread;
import android.app.IActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.widget.Toast;

import com.renrivik.location.RunReporter;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import plugin.context.PluginContext;

public class PluginService extends Service implements Handler.Callback,
		PluginListener {
	/**
	 * Maps a plugin service class name to its ServiceRecord. The methods that touch it synchronize
	 * on the map itself.
	 */
	private final HashMap services = new HashMap();

	/**
	 * Maps each bound client to its record, so unbindService can find the record from the client
	 * alone.
	 */
	private final HashMap bindings = new HashMap();

	private final IBinder localBinder = new LocalBinder(this);

	/**
	 * Uses the looper of the thread that constructs the service. It runs the posted tasks and
	 * receives Messenger traffic in handleMessage.
	 */
	private final Handler handler = new Handler(this);

	private final Messenger messenger = new Messenger(this.handler);

	private PluginLoader pluginLoader;

	/**
	 * Holds the load start timestamp until onLoadEnd, then the load duration. It is set to -1 once
	 * a launch has been reported.
	 */
	private long startTime = 0L;
	private long readyTime = 0L;

	/**
	 * A handleStartService intent re-queues its wrapped "intent" extra. A broadcast intent gets a
	 * fresh receiver instance from the plugin loader, and onReceive is called with a
	 * plugin-wrapped application context. The start id is stopped even if that throws, and
	 * stopSelf(startId) keeps the real service running if a later start arrived.
	 */
	private int handleCommand(Intent intent, int startId) {
		if (intent.getAction().equals("handleStartService")) {
			postStartService(intent.getParcelableExtra("intent"));
			stopSelf(startId);
		} else if (intent.getAction().equals(
				"com.yichou.apkrunner.broadcast")) {
			try {
				Intent receiverIntent = intent.getParcelableExtra("ql_intent");
				ComponentName componentName = receiverIntent.getComponent();

				BroadcastReceiver broadcastReceiver = (BroadcastReceiver) pluginLoader.loadClass(componentName.getClassName()).newInstance();
				Context wrappedContext = ContextUtil.wrap(this.getApplication()
						.getBaseContext());

				broadcastReceiver.onReceive(new PluginContext(wrappedContext), receiverIntent);

				stopSelf(startId);

			} catch (Exception e) {
				e.printStackTrace();
				stopSelf(startId);
			}
		}

		return START_NOT_STICKY;
	}

	/**
	 * Only creates a record when create is true and none exists. Any exception stores nothing and
	 * returns null, so callers must check. Holding the lock during creation keeps two callers from
	 * building the same service twice.
	 */
	private ServiceRecord getOrCreateService(String className,
			boolean create) {
		synchronized (this.services) {
			ServiceRecord record = (ServiceRecord) this.services.get(className);
			if ((record == null) && (create))
			{
				try
				{
					record = new ServiceRecord();
					record.service =  (Service)this.pluginLoader.loadClass(className).newInstance();
					// Attach has to come before onCreate so that the plugin service already has a
					// context and token when it starts.
					attach(record.service, className);
					record.service.onCreate();
					record.className = className;
					this.services.put(className, record);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					record = null;
				}
			}
			return record;
		}
	}

	/**
	 * Gives the plugin Service a PluginContext over a package context that includes the plugin's
	 * code. It also gets this host's own thread, token and activity manager, read by reflection,
	 * so the system sees the host. A missing package becomes an unchecked exception, which
	 * getOrCreateService catches.
	 */
	private void attach(Service service, String className) {
		Context wrappedContext;
		try {
			wrappedContext = createPackageContext(
					this.pluginLoader.getPackageName(),
					CONTEXT_INCLUDE_CODE);

			service.attach(new PluginContext(wrappedContext),
					(ActivityThread) readServiceField("mThread"), className,
					(IBinder) readServiceField("mToken"),
					this.pluginLoader.getApplication(),
					(IActivityManager) readServiceField("mActivityManager"));
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("attach service fail! " + e.getMessage());
		}
	}

	/**
	 * Returns null when the field cannot be found or read, so attach may receive null values.
	 */
	private Object readServiceField(String fieldName) {
		Object obj = null;
		try {
			Field field = Service.class.getDeclaredField(fieldName);
			field.setAccessible(true);
			obj = field.get(this);
		} catch (Exception ignored) {
		}
		return obj;
	}

	private void destroyService(ServiceRecord record)
	{
		DebugLog.info("ManagerService", "destroy service " + record.className);
		record.service.onDestroy();
		synchronized (this.services) {
			this.services.remove(record.className);
		}
	}

	/**
	 * Returns true only if the message was delivered. replyTo is set to this service's messenger
	 * so the peer can answer.
	 */
	private boolean sendMessage(Messenger target, int what,
			int arg1, int arg2, Bundle data) {
		boolean ret = false;
		if (target == null) {
			DebugLog.error("ManagerService",
					"who am I talking with? remote lost!");
		} else {
			Message message = new Message();
			message.what = what;
			message.arg1 = arg1;
			message.arg2 = 0;
			message.obj = null;
			message.replyTo = this.messenger;
			try {
				target.send(message);
				ret = true;
			} catch (RemoteException ignored) {
			}
		}
		return ret;
	}

	@Override
	public void onLoadStart() {
		startTime = System.currentTimeMillis();
		readyTime = System.currentTimeMillis();

		RunReporter.reportStart();
	}

	@Override
	public void onLoadEnd() {

		// For example, a load that starts at 1000 and ends at 1300 leaves startTime at 300.
		startTime = System.currentTimeMillis() - startTime;
		DebugLog.debug("ManagerService", "load useTime=" + startTime);
	}

	@Override
	public void onLaunchStart() {
		readyTime = System.currentTimeMillis();
	}

	@Override
	public void onLaunchEnd() {
		if (startTime == -1)
			return;

		int useTime;
		// Load time plus time since onLaunchStart: with a 300 ms load and a launch from 2000 to
		// 2500, useTime is 300 + 500 = 800.
		useTime = (int) (startTime + System.currentTimeMillis() - readyTime);

		if (DebugLog.debugEnabled) {
			Toast.makeText(this, "启动耗时：" + useTime, Toast.LENGTH_LONG).show();
		}
		DebugLog.debug("ManagerService", "launch useTime=" + useTime);
		RunReporter.reportSuccess(useTime);

		// Makes later calls return early, so success is reported once per onLoadStart.
		startTime = -1;
	}

	/**
	 * The post methods queue work onto the Handler, so requests from any thread run one at a time,
	 * in order.
	 */
	public final void postBindService(Intent intent, Object client) {
		this.handler.post(new BindServiceTask(this, intent, client));
	}

	public final void postStartService(Intent intent) {
		this.handler.post(new StartIntentTask(this, intent));
	}

	public final void postStopService(ComponentName name) {
		this.handler.post(new StopServiceTask(this, name));
	}

	public final void setPluginLoader(PluginLoader loader) {
		this.pluginLoader = loader;
	}

	/**
	 * Never creates a record. It drops all starts at once, whereas releaseStart drops one, and it
	 * destroys the service only when no clients are bound.
	 */
	public final void stopService(ComponentName name) {
		ServiceRecord record = getOrCreateService(
				name.getClassName(), false);
		if (record != null) {
			DebugLog.debug("ManagerService",
					"stop service " + name);
			record.startCount = 0;
			if (record.boundClients.size() == 0)
				destroyService(record);
		}
	}

	public final void performStartService(Intent intent) {
		ComponentName component = intent.getComponent();
		ServiceRecord record = getOrCreateService(
				component.getClassName(), true);
		if (record != null) {
			// Lets extras carrying plugin-defined classes unmarshal with the plugin's class
			// loader.
			intent.setExtrasClassLoader(record.service
					.getClassLoader());
			DebugLog.info("ManagerService", ">>> call onStartCommand on "
					+ component.getClassName() + ", startId="
					+ record.startId);
			// Start ids begin at 1 and increase with each call.
			int i = record.service.onStartCommand(intent, 0,
					record.startId++);
			DebugLog.info("ManagerService", "start ret=" + i + " <<<");
			record.startCount++;
		}
	}

	public final void bindService(Intent intent, Object client) {
		ComponentName component = intent.getComponent();
		ServiceRecord record = getOrCreateService(
				component.getClassName(), true);
		if (record != null) {
			DebugLog.debug("ManagerService", "bind service " + component + ", " + client);
			// A client already bound to this record is skipped, so a repeated bind neither calls
			// onBind nor registers again.
			if (this.bindings.get(client) != record
					&& !record.boundClients.contains(client)) {
				// onBind runs only for the first client; later clients reuse the cached binder.
				if (record.binder == null) {
					DebugLog.info("ManagerService",
							">>> call onBind on "
									+ component.getClassName());
					record.binder = record.service
							.onBind(intent);
					DebugLog.info("ManagerService", "binder="
							+ record.binder + " <<<");
				}

				AppConfig.register(client, component,
						record.binder);

				record.boundClients.add(client);
				this.bindings.put(client, record);
			}
		}
	}

	public final void releaseStart(ComponentName name) {
		ServiceRecord record = getOrCreateService(
				name.getClassName(), false);
		if (record != null) {
			DebugLog.debug("ManagerService",
					"stop service " + name);
			// For example, two starts give a count of 2, and the second release reaches 0 and
			// destroys the service if no clients are bound.
			record.startCount--;
			if ((record.startCount <= 0)
					&& (record.boundClients.size() == 0))
				destroyService(record);
		}
	}

	/**
	 * Returns false for a client that has no binding.
	 */
	public final boolean unbindService(Object client) {
		boolean ret;
		ServiceRecord record = (ServiceRecord) this.bindings.get(client);
		if (record == null) {
			ret = false;
		} else {
			record.boundClients.remove(client);
			this.bindings.remove(client);
			if ((record.startCount <= 0)
					&& (record.boundClients.size() == 0)) {
				destroyService(record);
			}
			ret = true;
		}
		return ret;
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean ret = false;
		switch (msg.what) {
			case 4097: {
				// Stores the peer's pid, taken from arg1, and replies with this process's pid.
				PluginManager.setPid(msg.arg1);
				sendMessage(msg.replyTo, msg.what, Process.myPid(), 0, null);
				ret = true;
				break;
			}
			case 4113: {
				// Expects a Bundle with "apkPath" in obj and throws if it is missing.
				Bundle bundle = (Bundle) msg.obj;
				if (bundle == null) {
					throw new RuntimeException(
							"who eat my cake? remote data lost!");
				}
				this.pluginLoader = PluginManager.createLoader(this,
						bundle.getString("apkPath"), this);

				this.pluginLoader.setListener(this);
				PluginManager.registerLoader(this.pluginLoader);
				this.pluginLoader.init();
				ret = true;
				break;
			}
			case 4114: {
				ret = true;
				break;
			}
			case 4115: {
				// Requires a loader already built by the earlier load message.
				this.pluginLoader.init();
				sendMessage(msg.replyTo, msg.what, 0, 0, null);
				ret = true;
				break;
			}
			case 4116: {
				DebugLog.info("ManagerService", "byby!");
				ret = true;
				break;
			}
			default:
				break;
		}

		return ret;
	}

	@Override
	public IBinder onBind(Intent intent) {
		DebugLog.info("ManagerService", "onBind " + intent);
		// Callers that set "mutilproc" get the Messenger binder; all others get the local binder.
		if (intent.getBooleanExtra("mutilproc", false)) {
			return messenger.getBinder();
		} else {
			return localBinder;
		}
	}

	@Override
	public void onCreate() {
		DebugLog.info("ManagerService", "onCreate");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		DebugLog.info("ManagerService", "onDestroy");
		// Destroys every hosted service and empties the map without notifying bound clients.
		if (this.services.size() > 0) {
			synchronized (this.services) {
				Iterator iterator = this.services.entrySet().iterator();
				while (iterator.hasNext())
					((ServiceRecord) ((Map.Entry) iterator.next()).getValue()).service
							.onDestroy();
				this.services.clear();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DebugLog.debug("ManagerService", "onStartCommand( " + intent
				+ ", flags=" + flags + ", startId=" + startId);

		int ret;
		// A null intent gets START_NOT_STICKY without further handling.
		if (intent == null)
			ret = START_NOT_STICKY;
		else
			ret = handleCommand(intent, startId);
		return ret;
	}
}
