/*
 * Converts hex text to bytes and back, two digits per byte.
 */
package com.evrirel.takeouthorseman.utils;

/**
 * Hex text to bytes and back, upper case, two digits a byte.
 */
public class HexUtil {

    public static byte[] hexToByteArray(String hex) {
        // An odd length drops the last digit, since length / 2 rounds down.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(byteToHex(b));
        }
        return sb.toString();
    }

    public static String byteToHex(byte b) {
        // Masking with 0xFF gives the unsigned value, so byte -1 becomes 255 and prints FF.
        return String.format("%02X", b & 0xFF);
    }
}
