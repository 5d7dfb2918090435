/*
 * Reports whether a named plugin loaded: an error code and message, or its size and main class.
 */
package com.renrivik.hsy.core.sdk.entry;

public interface PluginLoadCallback extends IError {
    void onFailure(String pluginName,int errCode, String errMsg);

    void onLoaded(String pluginName,long zipSize, Class mainCls);
}
