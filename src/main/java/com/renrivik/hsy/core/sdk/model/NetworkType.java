/*
 * Enumerates network types: TYPE_XX, TYPE_2G and TYPE_3G.
 */
package com.renrivik.hsy.core.sdk.model;

enum NetworkType {

	TYPE_XX,

	TYPE_2G,

	TYPE_3G

}
