package com.renrivik.hsy.core.sdk.update;

/**
 * What to download: the file's address and the app and version it belongs to.
 */
public final class DownloadRequest {
	public String id;
	public int type;
	public String url;
	public String appName;
	public String packageName;
	/** MD5 of the whole file as lowercase hex; empty or null skips the check. */
	public String checksum;
	public String version;
}
