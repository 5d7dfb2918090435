/*
 * Installs one process-wide uncaught exception handler. On a crash it shows a toast on a separate
 * thread, gathers version numbers and Build fields, and writes a JSON crash report to the logs
 * directory. It then waits three seconds and kills the process. The report reads its app values
 * from the AppContext given to the first getInstance call.
 */
package com.renrivik.hsy.core.sdk.entry;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.widget.Toast;

import com.renrivik.plugin.util.PluginHelper;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public final class CrashHandler implements Thread.UncaughtExceptionHandler, Runnable {
    private static CrashHandler instance;

    private Context context;

    private Map deviceInfo;

    private AppContext appContext;

    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Keeps the previous default handler before installing this one in its place.
     */
    private CrashHandler(Context context) {
        this.context = context;
        this.deviceInfo = new HashMap();
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Returns the log file name, or null when writing fails or external storage is not mounted,
     * since nothing is written then.
     */
    private String buildCrashReport(Throwable throwable) {
        String fileName = null;

        try {
            StringBuffer sb = new StringBuffer();
            Iterator iterator = this.deviceInfo.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                sb.append(key + "=" + value + "\n");
            }
            Writer writer = new StringWriter();
            PrintWriter pw = new PrintWriter(writer);
            throwable.printStackTrace(pw);
            // Each cause is printed again after the top trace, from the nearest cause outward.
            for (Throwable cause = throwable.getCause(); cause != null; cause = cause.getCause()) {
                cause.printStackTrace(pw);
            }
            pw.close();
            sb.append(writer.toString());
            JSONObject json = new JSONObject();
            json.put("appid", appContext.getAppId());
            json.put("channelId", appContext.getChannelId());
            json.put("appVer", appContext.getAppVer());
            json.put("pkgName", appContext.getPkgName());
            json.put("pkgVer", appContext.getPkgVer());
            json.put("libVer", appContext.getLibVer());
            json.put("plgVer", appContext.getPluginVer());
            json.put("content", sb.toString());
            String data = json.toString();
            if (PluginHelper.isExternalStorageMounted()) {
                PluginHelper.ensureDirectory(PluginHelper.getLogsDir());
                // The name is "crash" followed by the current time in milliseconds.
                fileName = "crash" + System.currentTimeMillis() + ".log";
                File file = new File(PluginHelper.getLogsDir() + fileName);
                if (!file.exists()) {
                    file.createNewFile();
                } else {
                    file.delete();
                }
                PluginHelper.writeStringToFile(file, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            fileName = null;
        }
        return fileName;
    }

    /**
     * Only the first call creates the handler and stores appContext; later calls return it and
     * ignore their arguments.
     */
    public static CrashHandler getInstance(Context context, AppContext appContext) {
        if (instance == null) {
            instance = new CrashHandler(context);
            instance.appContext = appContext;
        }
        return instance;
    }

    /**
     * Adds libVer, pluginVer and each declared Build field, keyed by name, as text. The first
     * field whose read or toString throws ends the loop, keeping the entries added so far.
     */
    public final void collectDeviceInfo(Context context, Map map) {
        try {
            map.put("libVer", String.valueOf(this.appContext.getLibVer()));
            map.put("pluginVer", String.valueOf(this.appContext.getPluginVer()));
            Field[] fields = Build.class.getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                map.put(field.getName(), field.get(null).toString());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void run() {
        // The toast runs on its own thread, which needs a Looper; loop() then blocks, keeping that
        // thread alive until the process is killed.
        Looper.prepare();
        Toast.makeText(this.context, "很抱歉，程序出现异常，即将退出。", Toast.LENGTH_LONG).show();
        Looper.loop();
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        boolean handled = false;
        throwable.printStackTrace();

        if (throwable != null) {
            // The toast thread starts first, so it can show while the report is built on the
            // crashing thread.
            new Thread(this).start();
            collectDeviceInfo(this.context, this.deviceInfo);
            buildCrashReport(throwable);//报Java层异常
            handled = true;
        }

        if (!handled && this.defaultHandler != null) {
            this.defaultHandler.uncaughtException(thread, throwable);
            return;
        }

        try {
            // The pause gives the toast time to appear before the process is killed.
            Thread.sleep(3000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Process.killProcess(Process.myPid());
        System.exit(1);
    }
}
