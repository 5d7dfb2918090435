/*
 * Static helpers that convert between bytes and lowercase hex, compute MD5 hex digests, remap hex
 * digits through a fixed permutation, and run chained XOR passes with fixed seed bytes over byte
 * arrays or hex strings. The XOR helpers change each byte using a neighbour, then run a second
 * pass in the opposite direction. The hex variants wrap this in hex parsing or formatting.
 * Failures in the digest and decode helpers are printed and returned as an empty or null result
 * rather than thrown.
 */
package com.renrivik.hsy.core.sdk.codec;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Locale;

public final class CodecUtil {
    /**
     * Lowercase digits indexed by nibble value, read only by encodeXorHex.
     */
    private static final char[] hexDigits = "0123456789abcdef".toCharArray();

    /**
     * A permutation of the sixteen hex digits; remapHexDigits replaces a digit by its index here.
     */
    private static final char[] remapTable = {
            '7', '9', '3', 'd',
            'c', '1', '8', '2',
            'e', 'f', '0', '4',
            '6', '5', 'a', 'b'
    };

    /**
     * Built lazily on the first remapHexDigits call: entry d holds the hex digit of the index
     * where d appears in remapTable.
     */
    private static char[] inverseTable;

    // Replaces each hex digit of orig by its position in remapTable.
    public static int remapHexDigits(int orig) {
        // Fills the inverse table once; for example remapTable[0] is '7', so inverse[7] becomes
        // '0'.
        if (inverseTable == null) {
            char[] inverse = new char[remapTable.length];
            int index = 0;
            for (char c : remapTable) {
                inverse[Integer.valueOf(String.valueOf(c), 16)] = Integer.toHexString(index).charAt(0);
                index++;
            }
            inverseTable = inverse;
        }
        int i;
        // Works on the unpadded hex form. For example 0x19 maps '1' (index 5) and '9' (index 1) to
        // 0x51, while 0x70 becomes "0a", i.e. 10. A negative orig has eight digits and can map
        // above Integer.MAX_VALUE: -1 becomes 0x99999999, and Integer.valueOf throws
        // NumberFormatException.
        String origHex = Integer.toHexString(orig);
        StringBuilder newHexBuild = new StringBuilder();
        for (i = 0; i < origHex.length(); i++) {
            newHexBuild.append(inverseTable[Integer.valueOf("" + origHex.charAt(i), 16).intValue()]);
        }
        return Integer.valueOf(newHexBuild.toString(), 16).intValue();
    }

    public static String md5Hex(String string, int index) {
        String result = "";
        try {
            // The algorithm name can be overridden by the MD5.algorithm system property; the text
            // is hashed as UTF-8, and any failure yields an empty string.
            result = bytesToHex(
                    MessageDigest.getInstance(System.getProperty("MD5.algorithm", "MD5"))
                    .digest(string.getBytes("utf-8")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String decodeXorHex(String encoded, int keyIndex, int tableIndex) {
        String decoded = null;
        try {
            StringBuffer sbuf = new StringBuffer(encoded);
            // Two characters form one byte, high nibble first; odd-length or non-hex input throws
            // inside the loop, and the method returns null.
            ByteBuffer bbuf = ByteBuffer.allocate(sbuf.length() / 2);
            for (int i = 0; i < sbuf.length(); i = i + 2) {
                byte hex = (byte) (Integer.parseInt(sbuf.substring(i, i + 1), 16) << 4 | Integer.parseInt(sbuf.substring(i + 1, i + 2), 16));
                bbuf.put(hex);
            }
            byte[] data = bbuf.array();
            // Forward pass: each byte is XOR-ed with its right neighbour before that neighbour
            // changes, and the last byte with 98; a byte equal to its neighbour is left as is.
            for (int i2 = 0; i2 < data.length; i2++) {
                if (i2 == data.length - 1) {
                    data[data.length - 1] = (byte) (data[data.length - 1] ^ 98);
                } else if (data[i2] != data[i2 + 1]) {
                    data[i2] = (byte) (data[i2] ^ data[i2 + 1]);
                }
            }
            // Backward pass: each byte is XOR-ed with its left neighbour before that neighbour
            // changes, and the first byte with 69, again skipping equal pairs.
            for (int i3 = data.length - 1; i3 >= 0; i3--) {
                if (i3 == 0) {
                    data[0] = (byte) (data[0] ^ 69);
                } else if (data[i3] != data[i3 - 1]) {
                    data[i3] = (byte) (data[i3] ^ data[i3 - 1]);
                }
            }
            // Malformed UTF-8 sequences become replacement characters rather than an error.
            decoded = new String(data, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decoded;
    }

    public static String md5HexOfBytes(byte[] bytes) {
        String result = "";
        try {
            result = bytesToHex(
                    MessageDigest.getInstance(System.getProperty("MD5.algorithm", "MD5")).digest(bytes));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static byte[] hexToBytes(String hex) {
        if (hex == null || hex.equals("")) {
            return null;
        }
        hex = hex.toUpperCase(Locale.getDefault());
        // An odd trailing character is ignored. A character outside 0-9/A-F has indexOf -1, which
        // sets every bit of the byte, so "zz" gives -1.
        int len = hex.length() / 2;
        byte[] bytes = new byte[len];
        char[] hexChars = hex.toCharArray();
        for (int ii = 0; ii < bytes.length; ii++) {
            int pos = ii << 1;
            bytes[ii] = (byte) ((((byte) "0123456789ABCDEF".indexOf(hexChars[pos])) << 4) | ((byte) "0123456789ABCDEF".indexOf(hexChars[pos + 1])));
        }
        return bytes;
    }

    public static String encodeXorHex(String src, int keyIndex, int tableIndex) {

        // Uses the platform default charset, while decodeXorHex reads UTF-8.
        byte[] data = src.getBytes();
        int len = data.length;
        // Forward pass: the first byte is XOR-ed with 69, and each later byte with the
        // already-changed byte before it; equal pairs are skipped.
        for (int i = 0; i < len; i++) {
            if (i == 0) {
                data[0] = (byte) (data[0] ^ 69);
            } else if (data[i] != data[i - 1]) {
                data[i] = (byte) (data[i] ^ data[i - 1]);
            }
        }
        // Backward pass: the last byte is XOR-ed with 98, and each earlier byte with the
        // already-changed byte after it; equal pairs are skipped.
        for (int i2 = len - 1; i2 >= 0; i2--) {
            if (i2 == len - 1) {
                data[i2] = (byte) (data[i2] ^ 98);
            } else if (data[i2] != data[i2 + 1]) {
                data[i2] = (byte) (data[i2] ^ data[i2 + 1]);
            }
        }

        char[] dt = new char[len * 2];
        for (int i3 = 0; i3 < len; i3++) {
            // The OR with 65280 sets only bits above the low byte, and the byte cast drops them;
            // each byte then becomes two lowercase hex characters.
            byte b =(byte) (data[i3] & 255 | 65280);
            dt[i3 << 1] = hexDigits[(b >> 4) & 15];
            dt[(i3 << 1) + 1] = hexDigits[b & 15];
        }
        return new String(dt);
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder("");
        // Null or empty input returns null, not an empty string; each byte is zero-padded, so 10
        // becomes "0a".
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            int tmp = bytes[i] & 255;
            String hex = Integer.toHexString(tmp);
            if (hex.length() < 2) {
                builder.append(0);
            }
            builder.append(hex);
        }
        return builder.toString();
    }

    /**
     * Applies the two passes of encodeXorHex with no equal-pair skip, directly on the given array,
     * which is returned. Example {1, 2}: the forward pass gives {68, 70}, then backward 70^98 = 36
     * and 68^36 = 96, giving {96, 36}.
     */
    public static byte[] xorDecodeInPlace(byte[] bytes) {
        int len = bytes.length;
        for (int i = 0; i < len; i++) {
            if (i == 0) {
                bytes[0] = (byte) (bytes[0] ^ 69);
            } else {
                bytes[i] = (byte) (bytes[i] ^ bytes[i - 1]);
            }
        }
        for (int i2 = len - 1; i2 >= 0; i2--) {
            if (i2 == len - 1) {
                bytes[i2] = (byte) (bytes[i2] ^ 98);
            } else {
                bytes[i2] = (byte) (bytes[i2] ^ bytes[i2 + 1]);
            }
        }
        return bytes;
    }
}
