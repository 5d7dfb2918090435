/*
 * Gates logcat output behind a flag set once, when the class loads, from whether a marker file
 * exists on external storage. Each method prefixes the tag with "ql_" and logs an empty string in
 * place of a null message.
 */
package com.renrivik.apkrunner;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public final class DebugLog {
    /**
     * Public and non-final, so other code can change it after the static check; PluginService also
     * reads it to decide whether to show a toast.
     */
    public static boolean debugEnabled = false;

    // Logging is enabled when a "showqlog" file exists on external storage
    static
    {
        File flagFile = new File(Environment.getExternalStorageDirectory(), "showqlog");
        debugEnabled = flagFile.exists();
    }

    public static void info(String tag, String msg)
    {
        if (debugEnabled)
            Log.i("ql_" + tag, msg == null ? "" : msg);
    }

    public static void debug(String tag, String msg)
    {
        if(debugEnabled)
            Log.d("ql_"+ tag,msg == null ? "" : msg);
    }

    public static void error(String tag, String msg)
    {
        if (debugEnabled) {
            Log.e("ql_" + tag, msg == null ? "" : msg);
        }
    }

    public static void warn(String tag, String msg)
    {
        if (debugEnabled)
            Log.w("ql_" + tag, msg == null ? "" : msg);
    }
}
