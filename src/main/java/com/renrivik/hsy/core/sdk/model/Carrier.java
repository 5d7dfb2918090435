/*
 * Enumerates mobile carriers: UNKNOW plus three named carriers.
 */
package com.renrivik.hsy.core.sdk.model;

enum Carrier {

	UNKNOW,

	MOBILE,

	TELECOM,

	UNICOM

}
