package com.renrivik.hsy.core.sdk.update;

/**
 * What a download brings; the ordinal is stored in DownloadRequest.type.
 */
public enum UpdateType {
	AppDeltaUpdate,
	AppCommonUpdate
}
