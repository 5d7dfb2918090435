/*
 * Computes its value once via create on the first getValue, under the object's lock; a null result
 * isn't cached, so create runs again.
 */
package com.renrivik.plugin.util;

public abstract class LazyValue
{

    private Object mValue;

    protected abstract Object create();

    public final Object getValue()
    {
        synchronized (this)
        {
            if (this.mValue == null)
            {
                this.mValue = create();
            }
            return this.mValue;
        }
    }
}
