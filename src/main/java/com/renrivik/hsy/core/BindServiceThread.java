/*
 * Waits for the shared handler to appear, then asks it to bind the intent and reports the binder
 * to the connection on this background thread. With a null handler it polls HsyCore.service once a
 * second and gives up silently after 60 waits.
 */
package com.renrivik.hsy.core;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

public final class BindServiceThread extends Thread{

	private IBinderHandler handler;
	private ServiceConnection serviceConnection;
	private Intent intent;
	
	public BindServiceThread(IBinderHandler handler, ServiceConnection connection, Intent intent) {
		this.handler = handler;
		this.serviceConnection = connection;
		this.intent = intent;
	}

	@Override
	public final void run(){
		int count = 0;
		
		while(handler == null){
			// count runs from 1 to 60, so the 61st check returns without calling the connection.
			if(count < 60){
				count = count + 1;
			}else{
				return;
			}
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			handler = HsyCore.service;
		}
		
		if(handler != null){
			try {
				IBinder binder = handler.bindService(intent);
				
				if(serviceConnection != null && binder != null){
					serviceConnection.onServiceConnected(intent.getComponent(), binder);
				}
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
		}
	}
}
