package com.renrivik.hsy.core.sdk.model;

public final class MidRecord {
    public char[] deviceId;
    public char[] extraId;
    public int mid;
}
