/*
 * Holds identifiers for the host app and its plugin, filled by init from the app manifest's
 * meta-data and a caller-supplied parameter map. init reads numbered meta-data entries into maps,
 * takes the first for channel, version, app id and target package, then copies library and plugin
 * details from params. Getters expose these values, some joined into strings such as
 * "name|version".
 */
package com.renrivik.hsy.core.sdk.entry;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.renrivik.apkrunner.AppConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppContext implements Serializable {
    protected int appId;

    protected int channelId;

    protected int appVer;

    protected int pkgVer;

    protected int libVer;

    protected int plgVer;

    protected String packageName;

    private String pluginName;

    private String mpkPkg;

    private List metaList;

    private String apiClsName;

    /**
     * Static, so the value set by the latest init applies to every instance.
     */
    private static boolean debugEnabled = true;

    /**
     * Reads meta-data keys mpk001, mpk002 and on up to mpk999, stopping at the first missing key.
     * Each value is a semicolon list of key:value pairs, so "cid:3;ver:2" becomes {cid=3, ver=2},
     * and a repeated key keeps its last value. A pair without a colon throws, and init's catch
     * handles it.
     */
    private boolean readMetaData(Context applicationContext) throws PackageManager.NameNotFoundException {
        packageName = applicationContext.getPackageName();
        PackageManager pm = applicationContext.getPackageManager();
        // Without GET_META_DATA, ai.metaData is null.
        ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        if (ai == null) {
            Log.e("AppContext", "init sdk context fial, please check the manifest");
            return false;
        }
        // Flag 0 is enough because only versionCode is read.
        PackageInfo pinfo = pm.getPackageInfo(packageName, 0);
        if (pinfo != null) {
            pkgVer = pinfo.versionCode;
        }

        int i = 1;

        while (true) {
            if (i >= 1000) {
                break;
            }
            String key;
            if (i < 10) {
                key = "mpk00" + i;
            } else if (i < 100) {
                key = "mpk0" + i;
            } else {
                key = "mpk" + i;
            }

            String value = ai.metaData.getString(key);
            if (value == null) {
                break;
            }

            String[] strs = value.split(";");
            Map<String, String> mapItem = new HashMap();
            for (int j = 0; j < strs.length; j++) {
                String[] s = strs[j].split(":");
                mapItem.put(s[0], s[1]);
            }
            metaList.add(mapItem);

            i++;
        }

        return true;
    }

    public String getApiClsName() {
        return this.apiClsName;
    }

    public int getAppId() {
        return this.appId;
    }

    public int getAppVer() {
        return this.appVer;
    }

    public int getChannelId() {
        return this.channelId;
    }

    public String getExtensions() {
        return "";
    }

    public int getLibVer() {
        return this.libVer;
    }

    public String getMpkPkg() {
        return mpkPkg;
    }

    public String getPkgInfo() {
        // For example, package a.b with version 3 gives "a.b|3".
        return packageName + "|" + pkgVer;
    }

    public String getPkgName() {
        return packageName;
    }

    public int getPkgVer() {
        return pkgVer;
    }

    public String getPlgInfo() {
        // Before params supply a name and version, this reads "null_0".
        return pluginName + "_" + plgVer;
    }

    public String getPluginName() {
        return pluginName;
    }

    public int getPluginVer() {
        return this.plgVer;
    }

    public void init(Context context, Map params) {
        try {
            // All steps share one try, so a failure partway leaves earlier fields set and the rest
            // at their defaults, with only a log line to show it.
            debugEnabled = AppConfig.isDebug();
            this.metaList = new ArrayList();
            readMetaData(context);

            // Only the first meta-data entry is used, and get(0) throws if none was read. A
            // missing key becomes the text "null": parseInt rejects it, while mpkPkg would hold
            // "null".
            Map map = (Map) metaList.get(0);
            channelId = Integer.parseInt(String.valueOf(map.get("cid")));
            appVer = Integer.parseInt(String.valueOf(map.get("ver")));
            appId = Integer.parseInt(String.valueOf(map.get("aid")));
            mpkPkg = String.valueOf(map.get("mpk"));

            if (params != null) {
                // params must hold libVer as an Integer and plgVer as a Long; another type throws
                // ClassCastException.
                libVer = (Integer) params.get("libVer");
                plgVer = ((Long) params.get("plgVer")).intValue();
                pluginName = (String) params.get("plgName");
                apiClsName = (String) params.get("apiClsName");
            }

            Log.d("AppContext", "init sdk context success");

            if (debugEnabled) {
                Log.d("AppContext", "appId is " + appId);
                Log.d("AppContext", "channelId is " + channelId);
                Log.d("AppContext", "appVer is " + appVer);
                Log.d("AppContext", "sdk library version is " + libVer);
                Log.d("AppContext", "sdk plugin version is " + plgVer);
                Log.d("AppContext", "target mpk is " + mpkPkg);
            }
        } catch (Exception e) {
            Log.e("AppContext", "init sdk context error");
            e.printStackTrace();
        }
    }
}
