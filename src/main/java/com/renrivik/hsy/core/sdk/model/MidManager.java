package com.renrivik.hsy.core.sdk.model;

import android.content.Context;
import android.util.Log;

import com.renrivik.hsy.core.sdk.codec.CodecUtil;
import com.renrivik.plugin.util.PluginHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class MidManager {
    private static DeviceInfo info;
    private static boolean conflict;

    public synchronized static DeviceInfo getInstance(Context context) {
        if (info == null) {
            info = new DeviceInfo(context);
        } else {
            info.update(context);
            info.refresh();
        }
        return info;
    }

    // Layout: version short, reserved short, three ints, 16-byte signature of the body, then the body
    private synchronized static MidRecord readMidFile(File file) throws Exception {
        DataInputStream dis = null;
        try {
            MidRecord record = new MidRecord();
            dis = new DataInputStream(new FileInputStream(file));
            int ver = PluginHelper.readShortLE(dis);
            PluginHelper.readShortLE(dis);
            PluginHelper.readIntLE(dis);
            PluginHelper.readIntLE(dis);
            PluginHelper.readIntLE(dis);
            if (ver != 1000) {
                throw new Exception("mid file ver error " + ver);
            }
            byte[] signBytes = new byte[16];
            dis.read(signBytes);
            String sign = CodecUtil.bytesToHex(signBytes);
            int bodyLen = dis.available();
            if (bodyLen < 40) {
                throw new Exception("mid file body size error " + bodyLen);
            }
            byte[] body = new byte[bodyLen];
            dis.read(body);
            String fileSign = CodecUtil.md5HexOfBytes(body);
            if (!sign.equals(fileSign)) {
                throw new Exception("mid file sign error " + sign);
            }
            record.deviceId = PluginHelper.bytesToChars(body, 0, 16);
            record.extraId = PluginHelper.bytesToChars(body, 16, 20);
            // The mid is stored big-endian in the last four bytes of the body
            int pos = bodyLen - 4;
            record.mid = ((body[pos] & 255) << 24)
                    | ((body[pos + 1] & 255) << 16)
                    | ((body[pos + 2] & 255) << 8)
                    | (body[pos + 3] & 255);
            return record;
        } finally {
            if (dis != null) {
                dis.close();
            }
        }
    }

    private synchronized static void writeMidFile(File file, MidRecord record) throws IOException {
        if (!file.exists()) {
            file.createNewFile();
        }
        DataOutputStream dos = null;
        try {
            dos = new DataOutputStream(new FileOutputStream(file));
            PluginHelper.writeShortLE(dos, (short) 1000);
            PluginHelper.writeShortLE(dos, (short) 0);
            PluginHelper.writeIntLE(dos, 0);
            PluginHelper.writeIntLE(dos, 0);
            PluginHelper.writeIntLE(dos, 0);
            byte[] body = new byte[40];
            byte[] devBytes = PluginHelper.charsToBytes(record.deviceId, 16);
            byte[] extraBytes = PluginHelper.charsToBytes(record.extraId, 20);
            PluginHelper.copyInto(body, devBytes, 0);
            PluginHelper.copyInto(body, extraBytes, 16);
            int mid = record.mid;
            body[36] = (byte) (mid >> 24);
            body[37] = (byte) (mid >> 16);
            body[38] = (byte) (mid >> 8);
            body[39] = (byte) mid;
            String sign = CodecUtil.md5HexOfBytes(body);
            dos.write(CodecUtil.hexToBytes(sign));
            dos.write(body);
        } finally {
            if (dos != null) {
                dos.close();
            }
        }
    }

    public static boolean isConflict() {
        return conflict;
    }

    public static int loadMid(Context context) {
        conflict = false;
        info = getInstance(context);
        if (info.mid > 0) {
            return info.mid;
        }
        File midFile = null;
        String targetPath = "android/.qianlong/data/" + "device";
        if (new File(PluginHelper.getExternalStorageRoot() + targetPath).exists()) {
            midFile = new File(PluginHelper.getExternalStorageRoot() + "android/.qianlong/data/" + "device");
        } else {
            String dataPath = "data/" + "device";
            String cachePath = PluginHelper.getCacheDirPath(context);
            if (new File(cachePath + dataPath).exists()) {
                midFile = new File(PluginHelper.getCacheDirPath(context) + "data/" + "device");
            }
        }
        if (midFile == null) {
            Log.d("DeviceInfoManage", "device not exist,try to read default1004");
            File backupFile = new File(PluginHelper.getExternalStorageRoot() + "freesky/default1004");
            midFile = backupFile;
            if (backupFile.exists() && backupFile.canRead()) {
                try {
                    File deviceFile = PluginHelper.getDataFile(context, "device");
                    if (deviceFile.createNewFile()) {
                        PluginHelper.copyFile(backupFile, deviceFile);
                        Log.d("DeviceInfoManage", "copy default1004 to device success");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Log.d("DeviceInfoManage", "can't read default1004,return mid 0");
                return 0;
            }
        }
        try {
            MidRecord record = readMidFile(midFile);
            if (record == null || record.mid == 0) {
                Log.d("DeviceInfoManage", "read mid file failure,return mid 0");
                return 0;
            }
            Log.d("DeviceInfoManage", "read mid file success " + record.mid);
            int result = 0;
            String deviceId = PluginHelper.charsToString(record.deviceId);
            String extraId = PluginHelper.charsToString(record.extraId);
            // Accept the stored mid only when the stored ids agree with the current ones or fill in missing ones
            if (deviceId != null && extraId != null) {
                if (info.deviceId.equals(deviceId) && info.extraId.equals(extraId)) {
                    info.mid = record.mid;
                    result = record.mid;
                } else if (info.deviceId.equals(deviceId) && info.extraId.length() == 0) {
                    info.extraId = extraId;
                    info.mid = record.mid;
                    result = record.mid;
                } else if (info.deviceId.length() == 0 && info.extraId.equals(extraId)) {
                    info.deviceId = deviceId;
                    info.mid = record.mid;
                    result = record.mid;
                } else if (info.deviceId.length() == 0 && info.extraId.length() == 0) {
                    info.deviceId = deviceId;
                    info.extraId = extraId;
                    info.mid = record.mid;
                    result = record.mid;
                }
            } else if (deviceId != null && extraId == null) {
                if (info.deviceId.equals(deviceId)) {
                    if (info.extraId.length() > 0) {
                        conflict = true;
                    }
                    info.mid = record.mid;
                    result = record.mid;
                } else if (info.deviceId.length() == 0) {
                    info.deviceId = deviceId;
                    if (info.extraId.length() > 0) {
                        conflict = true;
                    }
                    info.mid = record.mid;
                    result = record.mid;
                }
            } else if (deviceId == null && extraId != null) {
                if (info.extraId.equals(extraId)) {
                    if (info.deviceId.length() > 0) {
                        conflict = true;
                    }
                    info.mid = record.mid;
                    result = record.mid;
                } else if (info.extraId.length() == 0) {
                    info.extraId = extraId;
                    if (info.deviceId.length() > 0) {
                        conflict = true;
                    }
                    info.mid = record.mid;
                    result = record.mid;
                }
            } else {
                info.mid = record.mid;
                conflict = true;
                result = record.mid;
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static void reset() {
        info = null;
        conflict = false;
    }

    public synchronized static void saveMid(Context context) {
        try {
            info = getInstance(context);
            MidRecord record = new MidRecord();
            record.deviceId = PluginHelper.stringToChars(info.deviceId, 16);
            record.extraId = PluginHelper.stringToChars(info.extraId, 20);
            record.mid = info.mid;
            File midFile = PluginHelper.getDataFile(context, "device");
            writeMidFile(midFile, record);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
