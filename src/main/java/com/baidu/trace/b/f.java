/*
 * Converts between byte arrays and ints, shorts, longs, bit strings, platform-charset strings,
 * colon-separated MAC strings and lowercase hex strings. Every method is static and keeps no state
 * beyond the shared HEX_DIGITS lookup table. Each method that takes an array or string answers
 * null with 0, an empty array, six zero bytes or an empty string rather than throwing. The hex
 * encoder d and decoder c(String) reverse each other for even-length input, while MAC formatting
 * drops leading zeros that MAC parsing accepts.
 */
package com.baidu.trace.b;

import android.text.TextUtils;

/**
 * byte数组工具类
 */
public final class f {

    /**
     * Indexed by a nibble value 0..15 to get its lowercase hex character as an ASCII byte.
     */
    private static final byte[] HEX_DIGITS = "0123456789abcdef".getBytes();

    /**
     * Maps a hex character to its value: 'c' gives 12, 'C' gives 12, '7' gives 7; the final mask
     * keeps any other character in 0..15 rather than failing.
     */
    private static int hexValue(char c) {
        return ((c >= 'a'
                ? (c - 'a' + 10)
                : (c >= 'A' ? (c - 'A' + 10) : (c - '0'))))
                & 0x0F;
    }

    /**
     * 将byte数组按低位在前的顺序转为int
     *
     * @param bytes byte数组
     * @return int数据
     */
    public static int a(byte[] bytes) {
        if (bytes == null) {
            return 0;
        }
        int value = 0;

        // The byte at index j lands at bit j*8, so index 0 is least significant: {0x01, 0x02}
        // gives 0x0201 = 513.
        for (int i = 0; i < bytes.length; i++) {
            int shift = (bytes.length - 1 - i) * 8;
            // Masking with 0xFF stops a negative byte from sign-extending into the higher bits.
            int bt = (bytes[bytes.length - 1 - i] & 0xFF) << shift;
            value += bt;
        }

        return value;
    }

    /**
     * 将一个byte转成bit 字符串
     *
     * @param b 字节
     * @return bit 字符串
     */
    public static String a(byte b) {
        // Emits bits from most to least significant, each masked to 0 or 1: 5 gives "00000101" and
        // -1 gives "11111111".
        return "" + (byte) ((b >> 7) & 0x1) + (byte) ((b >> 6) & 0x1)
                + (byte) ((b >> 5) & 0x1) + (byte) ((b >> 4) & 0x1)
                + (byte) ((b >> 3) & 0x1) + (byte) ((b >> 2) & 0x1)
                + (byte) ((b >> 1) & 0x1) + (byte) ((b >> 0) & 0x1);
    }

    /**
     * 将前两个byte转为短整型数值
     *
     * @param bytes byte数组
     * @param start 未使用
     * @return 短整型值
     */
    public static short a(byte[] bytes, int start) {
        if ((bytes == null) || (2 > bytes.length)) {
            return 0;
        }
        short value = 0;
        // Big-endian, with bytes[0] as the high byte: {0x12, 0x34} gives 0x1234 = 4660, and {0xFF,
        // 0xFE} gives -2 after the implicit narrowing of |=.
        value |= (bytes[0] << 8);
        // Masking the low byte stops a negative value there from sign-extending over the high
        // byte.
        value |= (bytes[1] & 0xFF);
        return value;
    }

    /**
     * 字符串转byte
     *
     * @param str 字符串
     * @return byte数组
     */
    public static byte[] a(String str) {
        if (str == null) {
            return new byte[0];
        }
        // Encodes with the platform default charset, which b(byte[]) also uses to decode.
        return str.getBytes();
    }

    /**
     * 前4个byte转long
     *
     * @return long值
     */
    public static long b(byte[] bytes, int start) {
        long value = 0;
        if ((bytes == null) || (4 > bytes.length)) {
            return 0;
        }
        // Reads bytes 0..3 big-endian as an unsigned value, whatever start is: {0xFF, 0xFF, 0xFF,
        // 0xFF} gives 4294967295, not -1.
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    /**
     * byte数组转字符串
     *
     * @param bytes byte数组
     * @return 字符串
     */
    public static String b(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        return new String(bytes);
    }

    /**
     * MAC地址字符串转数组
     *
     * @param mac MAC地址
     * @return byte数组，length=6[0,6]
     */
    public static byte[] b(String mac) {
        byte[] bytes = new byte[6];

        if (TextUtils.isEmpty(mac)) {
            return bytes;
        }

        try {
            // Parses up to six colon-separated hex parts: "aa:bb" gives [-86, -69, 0, 0, 0, 0]. A
            // part that fails to parse ends the loop, keeping the earlier bytes and leaving the
            // rest zero.
            String[] macStrs = mac.split(":");
            int pos = (6 > macStrs.length ? macStrs.length : 6);
            for (int i = 0; i < pos; i++) {
                bytes[i] = (byte) Integer.parseInt(macStrs[i], 16);
            }
        } catch (Exception e) {
        }

        return bytes;
    }

    /**
     * byte数组转MAC地址字符串
     *
     * @param bytes byte数组
     * @return MAC地址
     */
    public static String c(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        String mac = "";
        for (int i = 0; i < bytes.length; i++) {
            // toHexString does not pad, so {0x0A, 0xFF} gives "a:ff" rather than "0a:ff".
            mac += Integer.toHexString(bytes[i] & 0xFF) + ":";
        }

        // Strips the trailing colon; an empty array never enters here and returns "".
        if (mac.length() > 0) {
            try {
                mac = mac.substring(0, mac.lastIndexOf(":"));
            } catch (Exception e) {
            }
        }

        return mac;
    }

    /**
     * 16进制字符串转byte数组
     *
     * @param hex 16进制字符窜
     * @return byte数组 eg:"20cf309bbe7c" -> [32, -49, 48, -101, -66,
     * 124]
     */
    public static byte[] c(String hex) {
        if (TextUtils.isEmpty(hex)) {
            return new byte[0];
        }
        int k = 0;
        // An odd trailing character is ignored: "abc" yields one byte, 0xab = -85.
        byte[] results = new byte[hex.length() / 2];
        for (int i = 0; i < (hex.length() / 2); i++) {
            results[i] = (byte) ((hexValue(hex.charAt(k++)) << 4) | hexValue(hex.charAt(k++)));
        }
        return results;
    }

    /**
     * 将byte数组转为16进制字符串
     *
     * @param bytes byte数组 eg:[32, -49, 48, -101, -66, 124] ->
     *              "20cf309bbe7c"
     * @return 字符串
     */
    public static String d(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        byte[] hexBytes = new byte[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Shifting and then masking gives the high nibble even for negative bytes: -49 (0xcf)
            // yields 'c' then 'f'.
            hexBytes[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
            hexBytes[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(hexBytes);
    }

}
