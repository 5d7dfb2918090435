package com.renrivik.hsy.core.sdk.model;

/**
 * 补丁文件实体信息。
 */
final class EntryInfo {
    /**
     * 实体类型。
     */
    public PatchType type;
    /**
     * 实体在源文件中的偏移。
     */
    public long offset;
    /**
     * 实体长度。
     */
    public long length;
}
