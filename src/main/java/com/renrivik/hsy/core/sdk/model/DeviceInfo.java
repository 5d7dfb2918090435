package com.renrivik.hsy.core.sdk.model;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * This device's ids, as MidManager keeps them: the phone's device id, the SIM's serial as the
 * extra id ("" where none can be read), the current network type and the mid once known.
 */
public final class DeviceInfo {
	public int mid;
	public String deviceId = "";
	public String extraId = "";
	public int networkType;
	private TelephonyManager telephony;

	DeviceInfo(Context context) {
		update(context);
		deviceId = read(true);
		extraId = read(false);
		refresh();
	}

	/** Takes the telephony service of the given context for later reads. */
	void update(Context context) {
		telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** Reads the network type again. */
	void refresh() {
		try {
			networkType = telephony == null ? 0 : telephony.getNetworkType();
		} catch (Exception e) {
			networkType = 0;
		}
	}

	private String read(boolean device) {
		try {
			String id = device ? telephony.getDeviceId() : telephony.getSimSerialNumber();
			return id == null ? "" : id;
		} catch (Exception e) {
			return "";
		}
	}
}
