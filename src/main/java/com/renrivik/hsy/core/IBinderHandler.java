package com.renrivik.hsy.core;

import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binds a plugin service through the hsy service process.
 */
public interface IBinderHandler extends IInterface {
	IBinder bindService(Intent intent) throws RemoteException;
}
