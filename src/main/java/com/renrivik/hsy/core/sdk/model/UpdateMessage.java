package com.renrivik.hsy.core.sdk.model;

import org.json.JSONObject;

/**
 * An update that the update server offers for this app, read from its JSON answer whose keys
 * are the field names.
 */
public final class UpdateMessage {
	public int id;
	public String appName;
	public String packageName;
	public int versionCode;
	/** 0: a delta to patch onto the installed apk; otherwise the whole apk. */
	public int patchType;
	public String apkUrl;
	public String deltaUrl;
	public String checksum;
	public long apkSize;
	public long deltaSize;
	/** 0: the dialog shows fullFileSize; otherwise fileSize. */
	public int updateType;
	public long fullFileSize;
	public long fileSize;
	public String changeLog;
	public boolean forceUpdate;
	public boolean noBackground;

	public UpdateMessage(JSONObject json) {
		id = json.optInt("id");
		appName = json.optString("appName");
		packageName = json.optString("packageName");
		versionCode = json.optInt("versionCode");
		patchType = json.optInt("patchType", 1);
		apkUrl = json.optString("apkUrl");
		deltaUrl = json.optString("deltaUrl");
		checksum = json.optString("checksum");
		apkSize = json.optLong("apkSize");
		deltaSize = json.optLong("deltaSize");
		updateType = json.optInt("updateType", 1);
		fullFileSize = json.optLong("fullFileSize");
		fileSize = json.optLong("fileSize");
		changeLog = json.optString("changeLog");
		forceUpdate = json.optBoolean("forceUpdate");
		noBackground = json.optBoolean("noBackground");
	}
}
