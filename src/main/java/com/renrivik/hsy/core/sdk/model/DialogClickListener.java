/*
 * Positive-button handler of the update dialog: before a failure it only dismisses the shared
 * dialog; after one it posts message 2 with the stored DownloadInfo so the owner retries.
 */
package com.renrivik.hsy.core.sdk.model;

import com.renrivik.hsy.core.sdk.update.DownloadInfo;

final class DialogClickListener extends DialogCallback {
	private UpdateDialog owner;

	DialogClickListener(UpdateDialog owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(Object sender) {
		if (!owner.failed) {
			UpdateDialog.dismissDialog();
		} else {
			DownloadInfo info = (DownloadInfo) getData();
			owner.handler.obtainMessage(2, info).sendToTarget();
		}
	}
}
