package com.renrivik.hsy.core.sdk.model;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

public final class LocationInfo {
    public int areaCode;
    public int cellId;
    public float latitude;
    public float longitude;
    public int mcc;
    public int mnc;
    private boolean isGsm;
    private boolean valid;

    public LocationInfo(Context context) {
        DeviceInfo info = MidManager.getInstance(context);
        if (info.networkType != 2 && info.networkType != 3 && info.networkType != 4 && info.networkType != 5) {
            if (info.networkType == 1) {
                TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                try {
                    GsmCellLocation gsmLoc = (GsmCellLocation) telMan.getCellLocation();
                    if (gsmLoc != null) {
                        this.cellId = gsmLoc.getCid();
                        this.areaCode = gsmLoc.getLac();
                        this.mcc = context.getResources().getConfiguration().mcc;
                        this.mnc = context.getResources().getConfiguration().mnc;
                        this.valid = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.isGsm = true;
            } else {
                this.valid = false;
                this.isGsm = false;
                try {
                    Location location = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (location != null) {
                        this.longitude = (float) location.getLongitude();
                        this.latitude = (float) location.getLatitude();
                        this.valid = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                CdmaCellLocation cdmaLoc = (CdmaCellLocation) telMan.getCellLocation();
                if (cdmaLoc != null) {
                    this.cellId = cdmaLoc.getBaseStationId();
                    this.areaCode = cdmaLoc.getNetworkId();
                    // CDMA base station coordinates are in units of 0.25 seconds
                    this.longitude = ((float) cdmaLoc.getBaseStationLongitude()) / 14400.0f;
                    this.latitude = ((float) cdmaLoc.getBaseStationLatitude()) / 14400.0f;
                    this.valid = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.isGsm = false;
        }
    }

    public final boolean isValid() {
        return this.valid;
    }

    public final boolean isGsm() {
        return this.isGsm;
    }
}
