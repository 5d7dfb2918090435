package com.renrivik.hsy.core.sdk.model;

/**
 * What PatchParser expects next in the patch: a signature, the rest of a header, or entry data.
 */
enum ParseState {
	searching,
	header,
	data
}
