/*
 * Answers bindService by wrapping the requested intent in an onBind message and routing it through
 * HsyCore.onCommand, which for that type returns a new ContextBinder on the same context; any
 * result that is not a binder becomes null.
 */
package com.renrivik.hsy.core;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public final class ContextBinder extends BinderHandlerStub {

	private Context context;
	
	public ContextBinder(Context context){
		this.context = context;
	}

    @Override
    public final IBinder bindService(final Intent intent) {
    	Intent msg = new Intent();
    	msg.putExtra("hsy.service.msg", "hsy.service.msg.onBind");
    	msg.putExtra("hsy.service.msg.intent", intent);
    	
    	Object object = HsyCore.getInstance().onCommand(context, msg);
        return (object instanceof IBinder) ? (IBinder) object : null;
    }
}
