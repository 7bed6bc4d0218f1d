/*
 * Produces the lowercase hexadecimal MD5 digest of a string by hashing its bytes and turning each
 * byte into two hex digits.
 */
package com.bellelin.keeplivetrace.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * <p>Description: MD5加密</p>
 */
public class Md5Util {

    private static final String[] hexArray = {"0","1","2","3","4","5","6","7","8","9","a","b","c","d","e","f"};

    /**
     * <p>Description: MD5加密</p>
     * @param inStr 原字符串
     * @return 加密字符串
     */
    public static String md5(String inStr) {
        MessageDigest md5 = null;
        try{
            md5 = MessageDigest.getInstance("MD5");
        }catch (NoSuchAlgorithmException e){
            e.printStackTrace();
            // Returns null instead of a digest when MD5 is unavailable.
            return null;
        }
        // getBytes uses the platform default charset, so for non-ASCII text the digest depends on
        // that charset.
        byte[] byteArray = inStr.getBytes();
        byte[] md5Bytes = md5.digest(byteArray);
        return byteToHex(md5Bytes).toLowerCase();
    }

    /**
     * <p>Description: 字节数组转16进制字符串</p>
     * @param bytes 字节数组
     * @return 16进制字符串
     */
    public static String byteToHex(byte[] bytes){
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            result.append(byteToHex(bytes[i]));
        }
        return result.toString();
    }

    /**
     * <p>Description: 字节转16进制字符串</p>
     * @param b 字节
     * @return 16进制字符串
     */
    public static String byteToHex(byte b) {
        int n = b;
        // Maps the signed byte into 0..255 before splitting it into two digits; for example, byte
        // -1 becomes 255, giving 15 and 15, which is "ff".
        if (n < 0) n += 256;
        int d1 = n / 16;
        int d2 = n % 16;
        return hexArray[d1] + hexArray[d2];
    }
}
