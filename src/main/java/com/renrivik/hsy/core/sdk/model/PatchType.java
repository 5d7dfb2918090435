package com.renrivik.hsy.core.sdk.model;

/**
 * 补丁类型枚举。
 */
public enum PatchType {
    /**
     * 旧文件枚举。
     */
    oldfile,

    /**
     * 新文件枚举。
     */
    newfile
}
