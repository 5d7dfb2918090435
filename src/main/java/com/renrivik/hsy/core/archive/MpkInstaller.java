/*
 * Extracts the mpk plugin stored in parts inside the app's own apk on a background thread and
 * exposes where it ended up. run calls prepareMpkPath, which reuses an existing copy or
 * concatenates the parts via installFromParts, then links files/apps/<pkg>.apk to the copy. The
 * result is published under lock and getInstalledPath blocks until it is known; the outcome is
 * also saved as a setting and reported as a data point.
 */
package com.renrivik.hsy.core.archive;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.renrivik.hsy.core.sdk.SdkManager;
import com.renrivik.hsy.core.sdk.entry.AppContext;
import com.renrivik.plugin.util.PluginHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Iterator;

public final class MpkInstaller extends Thread implements Handler.Callback{
    /**
     * Guards installedPath and running; run holds it for the whole install and notifies waiters at
     * the end.
     */
    private Object lock = new Object();
    private String installedPath;
    private boolean running;
    private Context context;
    
    private Handler handler;

    public MpkInstaller(final Context c) {
        context = c;
        // Handler(Callback) binds to the current thread's Looper, so the installer must be built
        // on a thread that has one, such as the main thread.
        handler = new Handler(this);
        running = true; // so getInstalledPath waits even before run() begins
    }

    /**
     * The cost is elapsed milliseconds on success and -1 on any failure, with logs carrying the
     * failure message.
     */
    private static void reportInstallResult(final Context context, final long costTime, final String logs) {
        SdkManager.reportDataPoint(context, "hsy_install_mpk", SdkManager.getInstance().getAppContext().getPkgInfo(), String.valueOf(costTime), logs);
    }

    /**
     * Writes every part, in the order MpkParts iterates them, into path plus ".temp" and renames
     * it to path only after the last part, so a broken copy never sits at path where
     * prepareMpkPath would reuse it. Returns false on any exception.
     */
    private boolean installFromParts(final Context context, final MpkParts parts, final String path) {
        boolean result = true;
        long currentTime = System.currentTimeMillis();
        FileOutputStream fileOutputStream = null;
        InputStream inputStream = null;
        byte[] bytes = new byte[4096];
        
        try {
            Iterator<InputStream> it = parts.iterator();
            File filePath = new File(path + ".temp");
            PluginHelper.ensureDirectory(PluginHelper.getParentPath(path));
            
            try {
                filePath.createNewFile();
            } catch (Exception e2) {
                    e2.printStackTrace();
            }
            
            fileOutputStream = new FileOutputStream(filePath);
            outloop: while (true) {
                if (!it.hasNext()) {
                    fileOutputStream.flush();
                    filePath.renameTo(new File(path));
                    result = true;
                    reportInstallResult(context, System.currentTimeMillis() - currentTime, null);
                    break;
                } else {
                    try {
                        inputStream = it.next();
                        int count = 0;
                        
                        do {
                            // A read of zero or less ends the part: its stream is closed and
                            // nulled so the finally block skips it, and the outer loop moves on.
                            count = inputStream.read(bytes);
                            if (count <= 0) {
                                if (inputStream != null) {
                                    try {
                                        inputStream.close();
                                    } catch(Exception e){
                                    }
                                    inputStream = null;
                                }
                                continue outloop;
                            }
                            fileOutputStream.write(bytes, 0, count);
                        } while (true);
                    } catch(final Exception ex) {
                        // a part that fails to read fails the install
                        ex.printStackTrace();
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                                inputStream = null;
                            } catch(Exception e){
                            }
                        }
                        // Rethrown so the outer catch reports -1 with the message and returns
                        // false.
                        throw ex;
                    } finally{
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                                inputStream = null;
                            } catch(Exception e){
                            }
                        }
                    }
                }
            }
        } catch(Exception e) {
            result = false;
            e.printStackTrace();
            reportInstallResult(context, -1, e.getMessage());
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                    fileOutputStream = null;
                } catch(Exception e){
                }
            }
        }

        return result;
    }
    /**
     * Per-package settings key, "installed(" + mpkPkg + ")", written by run and read by
     * isInstalled.
     */
    private static String installedKey()
    {
        return "installed(" + SdkManager.getInstance().getAppContext().getMpkPkg() + ")";
    }
    
    /**
     * Checks, in order, a copy in the PluginHelper apps directory, a copy under files/apps, then
     * extraction into the apps directory if isExternalSpaceLow allows, else into files/apps. The
     * chosen copy is linked from files/apps/<pkg>.apk and that link path is returned; null means
     * no copy could be made.
     */
    private String prepareMpkPath(final Context context) {
        AppContext appContext = SdkManager.getInstance().getAppContext();
        
        String externalDir = PluginHelper.getAppsDir() + appContext.getMpkPkg() + File.separator;
        PluginHelper.ensureDirectory(externalDir);
        String internalDir = context.getFilesDir() + File.separator + "apps/";
        PluginHelper.ensureDirectory(internalDir);

        String symlinkPath = internalDir + appContext.getMpkPkg() + ".apk";
        String mpkPath = externalDir + appContext.getMpkPkg() + ".mpk";
        File mpkFile = new File(mpkPath);
        
        if (mpkFile.exists() && mpkFile.isFile()) {
            PluginHelper.createSymlink(mpkPath, symlinkPath);
        } else {
            String internalMpkPath = internalDir + appContext.getMpkPkg() + ".mpk";
            mpkFile = new File(internalMpkPath);
            if (mpkFile.exists() && mpkFile.isFile()) {
                PluginHelper.createSymlink(internalMpkPath, symlinkPath);
            } else {
                try {
                    String apkPath = getApkPath(context);
                    // The null path is reported but not returned; MpkParts then fails on it and
                    // the InstallException handler returns null.
                    if (apkPath == null) {
                        reportInstallResult(context, -1, "can't get hsy apk path");
                    }
                    
                    // Part number 1 selects the entries whose name carries "0001" as the part id.
                    MpkParts parts = new MpkParts(apkPath, 1);
                    long neededSpace = parts.getTotalSize();
                    Log.d("MpkInstaller", "mpk file need space " + neededSpace);
                    
                    if (!PluginHelper.isExternalSpaceLow(neededSpace)) {
                        if (!installFromParts(context, parts, mpkPath)) {
                            symlinkPath = null;
                        } else {
                            PluginHelper.createSymlink(mpkPath, symlinkPath);
                        }
                    } else {
                        if (!PluginHelper.isInternalSpaceLow(neededSpace)) {
                            if (!installFromParts(context, parts, internalMpkPath)){
                                symlinkPath = null;
                            }else{
                                PluginHelper.createSymlink(internalMpkPath, symlinkPath);
                            }
                        } else {
                            // Message 0 becomes a toast in handleMessage on the handler's thread,
                            // since this worker thread has no Looper for one.
                            handler.sendEmptyMessage(0);
                            Log.e("MpkInstaller", "storage space insufficient");
                            reportInstallResult(context, -1, "storage space insufficient");
                            symlinkPath = null;
                        }
                    }
                    parts.close();
                } catch (InstallException e) {
                    e.printStackTrace();
                    reportInstallResult(context, -1, e.describe());
                    symlinkPath = null;
                }
            }
        }
        
        return symlinkPath;
    }

    /**
     * Location of this app's installed apk, which holds the parts; null if the package lookup
     * fails.
     */
    private static String getApkPath(final Context context) {
        String apkPath = null;
        try {
            apkPath = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.publicSourceDir;
        } catch (Exception e) {
            e.printStackTrace();
            apkPath = null;
        }
        return apkPath;
    }

    /**
     * Returns at once if the path is known; otherwise waits while an install is pending or running
     * and returns what run left, null after a failure.
     */
    public String getInstalledPath(){
        String path = null;
        synchronized (lock) {
            if(installedPath != null){
                path = installedPath;
            }else if(running){
                try {
                    // Entering the lock already blocks while run holds it, so this wait happens
                    // only when the caller got in before run did; run's notifyAll wakes it.
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                path = installedPath;
            }
            else{
                path = null;
            }
        }
        return path;
    }

    public boolean isInstalled(Context context) {
        return PluginHelper.getSetting(context, installedKey()) != null;
    }

    @Override
    public boolean handleMessage(Message msg) {
        
        switch(msg.what){
            case 0:
                Toast.makeText(context, "存储空间不足，无法运行MPK文件", Toast.LENGTH_SHORT).show();
                break;
        }
        return false;
    }

    @Override
    public void run() {
        running = true;
        synchronized (lock) {
            try {
                installedPath = prepareMpkPath(context);
                if (installedPath != null) {
                    PluginHelper.saveSetting(context, installedKey(), "true");
                } else {
                    // Failure removes the key from the "hsy_save_v1.000.cfg" preferences with
                    // commit, which writes before waiters are released.
                    context.getSharedPreferences("hsy_save_v1.000.cfg", Context.MODE_PRIVATE).edit().remove(installedKey()).commit();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                reportInstallResult(context, -1, ex.getMessage());
            } finally {
                // cleared under the lock, so no reader waits once the path is known or lost
                running = false;
                lock.notifyAll();
            }
        }
    }
}
