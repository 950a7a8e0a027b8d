package com.velbevo.android;

public class MyFunc {
    /**
     * Hex text of the bytes, each followed by a space: {0x05, 0xAB} gives "05 AB ".
     */
    public static String ByteArrToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X ", b & 0xFF));
        }
        return builder.toString();
    }
}
