/*
 * Singleton hub that passes lifecycle calls and commands to four modules in a fixed order and
 * holds the process-wide IBinderHandler used by bindService. onCreate binds to the app's own
 * "com.renrivik.hsy.service" action, and this object, as the ServiceConnection, stores the handler
 * when it connects and nulls it on disconnect.
 */
package com.renrivik.hsy.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.renrivik.hsy.core.plugin.PluginManager;
import com.renrivik.hsy.core.sdk.SdkManager;
import com.renrivik.hsy.core.splash.SplashService;
import com.renrivik.plugin.util.PluginHelper;

public class HsyCore implements ServiceConnection, PluginLifecycle {
	private static HsyCore instance;
	
	private PluginLifecycle[] modules;
	static IBinderHandler service;

	static {
		instance = new HsyCore();
	}

	/**
	 * With no handler yet, the request goes to a BindServiceThread, which waits for
	 * onServiceConnected to set service; otherwise the binder is delivered on the caller's thread.
	 * A null connection or intent does nothing.
	 */
	public static void bindService(final ServiceConnection connection, final Intent intent){
		if(connection != null && intent != null){
			if(service == null){
				new BindServiceThread(service, connection, intent).start();
			}else{
				try {
					IBinder binder = service.bindService(intent);
					connection.onServiceConnected(intent.getComponent(), binder);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static HsyCore getInstance() {
		return instance;
	}
	
	public HsyCore(){
		modules = new PluginLifecycle[]{
			SplashService.getInstance(), SdkManager.getInstance(), PluginManager.getInstance(), PluginHelper.getInstance()	
		};
	}

	@Override
	public Object onCommand(Context context, Intent intent) {
		Object response = null;
		String msgType = intent.getStringExtra("hsy.service.msg");
		
		if(msgType == null){
			Log.e("HsyCore", "onCommand error as msg type is null");
			return response;
		}
		
		// onBind is answered here, before any module sees it, with a fresh ContextBinder for the
		// caller's context.
		if(msgType.equals("hsy.service.msg.onBind")){
			return new ContextBinder(context);
		}
		
		// Modules are asked in array order and the first non-null answer wins, so SplashService
		// takes precedence over PluginHelper; null if none answers.
		for(PluginLifecycle lifecycle : modules){
			response = lifecycle.onCommand(context, intent);
			if(response != null){
				return response;
			}
		}
		
		return response;
	}

	@Override
	public void onCreate(Context context, Object... params) {
		if(service == null){
			Intent intent = new Intent("com.renrivik.hsy.service");
			intent.setPackage(context.getPackageName());
			context.bindService(intent, this, Context.BIND_AUTO_CREATE);
		}
		
		for(PluginLifecycle lifecycle : modules){
			lifecycle.onCreate(context, params);
		}
	}

	@Override
	public void onDestory() {
		for(PluginLifecycle lifecycle : modules){
			lifecycle.onDestory();
		}
	}

	@Override
	public void onStart(Context context, Object... params) {
		for(PluginLifecycle lifecycle : modules){
			lifecycle.onStart(context, params);
		}
	}

	@Override
	public void onServiceConnected(ComponentName componentName, IBinder service) {
		HsyCore.service = BinderHandlerStub.asInterface(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {
		HsyCore.service = BinderHandlerStub.asInterface(null);
	}
}
