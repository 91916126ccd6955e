package com.brirerex.utils;

/**
 * Readable hex of byte arrays, for the logs.
 */
public class Converter
{
    /**
     * The first length bytes as hex digits, two a byte: {0x0A, 0xFF} gives "0AFF".
     */
    public static String byteArrayToHex(byte[] bytes, int length)
    {
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < length; i++)
            str.append(String.format("%02X", bytes[i]));
        return str.toString();
    }

    /**
     * Every byte as hex, separated by spaces: {0x0A, 0xFF} gives "0A FF".
     */
    public static String bytesToByteString(byte[] bytes)
    {
        if (bytes == null)
            return "null";
        StringBuilder str = new StringBuilder();
        for (byte b : bytes)
            str.append(String.format("%02X ", b));
        return str.toString().trim();
    }
}
