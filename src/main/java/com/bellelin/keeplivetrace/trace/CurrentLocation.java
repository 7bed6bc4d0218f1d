/*
 * Process-wide static slots for latitude, longitude and locTime, all zero until assigned.
 */
package com.bellelin.keeplivetrace.trace;

public class CurrentLocation {
    public static double latitude;

    public static double longitude;

    public static long locTime;
}
