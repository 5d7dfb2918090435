/*
 * Receiving half of the IBinderHandler interface, in the usual AIDL stub pattern: subclasses
 * supply bindService, asInterface makes a received IBinder callable, and onTransact unpacks
 * incoming calls. The descriptor string must match on both sides, since enforceInterface and
 * queryLocalInterface check against it.
 */
package com.renrivik.hsy.core;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BinderHandlerStub extends Binder implements IBinderHandler{

	public BinderHandlerStub() {
        attachInterface(this, "com.renrivik.hsy.core.IBinderHandler");
    }

    /**
     * Returns the object itself when the binder lives in this process, else wraps it in
     * BinderHandlerProxy; null gives null.
     */
    public static IBinderHandler asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        }
        IInterface iface = obj.queryLocalInterface("com.renrivik.hsy.core.IBinderHandler");
        if (iface == null || !(iface instanceof IBinderHandler)) {
            return new BinderHandlerProxy(obj);
        }
        return (IBinderHandler) iface;
    }

    @Override
	public IBinder asBinder() {
		return this;
	}
    
	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		switch (code) {
		// bindService(Intent)
		case 1:
            data.enforceInterface("com.renrivik.hsy.core.IBinderHandler");
            // The int before a parcelable marks whether it is present, so zero decodes to a null
            // intent.
            Intent intent = (data.readInt() != 0) ? Intent.CREATOR.createFromParcel(data) : null;
            IBinder binder = bindService(intent);
            reply.writeNoException();
            reply.writeStrongBinder(binder);
            return true;
            
		case INTERFACE_TRANSACTION:
            reply.writeString("com.renrivik.hsy.core.IBinderHandler");
            return true;
            
		default:
            return super.onTransact(code, data, reply, flags);
		}
	}
}
