package com.renrivik.hsy.core.sdk.model;

/**
 * 下载升级包的结果信息。
 */
public final class DownloadResult {
    /**
     * 是否成功完成下载。
     */
    public boolean success;
    /**
     * 升级文件路径。
     */
    public String filePath;
    /**
     * 升级版本标题。
     */
    public String title;
    /**
     * 升级文件下载地址。
     */
    public String url;
    /**
     * 升级文件MD5。
     */
    public String md5;
    /**
     * 升级文件签名。
     */
    public String signature;
    /**
     * 升级文件大小。
     */
    public long fileSize;
}
