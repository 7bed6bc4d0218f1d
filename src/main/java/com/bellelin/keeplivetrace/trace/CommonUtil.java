/*
 * Two static helpers for location data: a test for the exact 0,0 coordinate pair, and formatting
 * of epoch milliseconds as HH:mm:ss in the default time zone.
 */
package com.bellelin.keeplivetrace.trace;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 通用工具类
 */
public class CommonUtil {

    /**
     * 是否为零点（经纬度都为0）
     */
    public static boolean isZeroPoint(double latitude, double longitude) {
        return latitude == 0 && longitude == 0;
    }

    /**
     * 毫秒转为本地时间的时分秒 HH:mm:ss
     */
    public static String getHMS(long millis) {
        return new SimpleDateFormat("HH:mm:ss").format(new Date(millis));
    }
}
