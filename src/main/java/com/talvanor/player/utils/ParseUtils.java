/*
 * Big-endian conversions between ints and byte arrays, plus a hex dump for logs. The four-byte
 * forms delegate to HikPlayerUtil; the variable-length read and the two-byte write are done here.
 */
package com.talvanor.player.utils;

/**
 * 字节解析工具，大端序
 */
public class ParseUtils {

    /**
     * 日志用的十六进制文本，每字节两位，空格分隔；null 为 "null"。
     */
    public static String bytesToHexStringLog(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder(bytes.length * 3);
        for (byte b : bytes) {
            // The mask turns each byte into 0..255, so -1 prints as ff.
            builder.append(String.format("%02x ", b & 0xFF));
        }
        // trim drops the trailing space; an empty array gives an empty string.
        return builder.toString().trim();
    }

    /**
     * 大端序读取 bytes[offset..offset+3]
     */
    public static int byteArrayToInt(byte[] bytes, int offset) {
        return HikPlayerUtil.byteArrayToInt(bytes, offset);
    }

    /**
     * 大端序读取 length 个字节
     */
    public static int byteToInt(byte[] bytes, int offset, int length) {
        int result = 0;
        for (int i = 0; i < length; i++) {
            // For example, bytes 01 02 with length 2 give 0x0102 = 258. A length above 4 shifts
            // the first bytes out, and length 4 with a high first byte gives a negative int.
            result = (result << 8) | (bytes[offset + i] & 0xFF);
        }
        return result;
    }

    /**
     * 大端序写入 4 个字节到 dest[offset..offset+3]
     */
    public static void intToByteArrayByCopy(int value, byte[] dest, int offset) {
        System.arraycopy(HikPlayerUtil.intToByteArray(value), 0, dest, offset, 4);
    }

    /**
     * 大端序写入低 2 个字节到 dest[offset..offset+1]
     */
    public static void intTo2BytesAndCopy(int value, byte[] dest, int offset) {
        // Bits above 16 are dropped: 0x12345 writes 23 45.
        dest[offset] = (byte) ((value >> 8) & 0xFF);
        dest[offset + 1] = (byte) (value & 0xFF);
    }
}
