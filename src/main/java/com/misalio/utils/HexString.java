/*
 * Converts byte arrays to uppercase hex text and back, two characters per byte.
 */
package com.misalio.utils;

/**
 * Converts between bytes and hex text, e.g. {0x20, 0x02} and "2002".
 */
public class HexString {

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff turns a byte of -1 into 255, which prints as FF.
            builder.append(String.format("%02X", b & 0xff));
        }
        return builder.toString();
    }

    public static byte[] hexStringToBytes(String hex) {
        // An odd length drops the final character, and a non-hex pair throws
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
