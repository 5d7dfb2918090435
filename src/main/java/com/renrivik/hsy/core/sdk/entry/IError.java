package com.renrivik.hsy.core.sdk.entry;

/**
 * A callback that can be told of a failure; the codes it receives.
 */
public interface IError {
	int ERROR_FILE = 1;
	int ERROR_CLASS = 2;
}
