/*
 * Holds one located point as fixed values: longitude, latitude, speed, radius, location time,
 * coordinate type, floor and locate mode, read back through getters.
 */
package com.bellelin.keeplivetrace.trace;

public class TracePoint {

    private Double longitude;
    private Double latitude;
    private Double speed;
    private Double radius;
    private Long locTime;
    private String coordType;
    private String floor;
    private String locateMode;
    /**
     * Every field is a boxed type or a String, so any may be null; the argument order puts
     * longitude before latitude.
     */
    public  TracePoint(Double longitude,Double latitude,Double speed,Double radius,Long locTime,String coordType,String floor,String locateMode){
        this.longitude = longitude;
        this.latitude = latitude;
        this.speed = speed;
        this.radius = radius;
        this.locTime = locTime;
        this.coordType = coordType;
        this.floor = floor;
        this.locateMode = locateMode;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getSpeed() {
        return speed;
    }

    public Double getRadius() {
        return radius;
    }

    public Long getLocTime() {
        return locTime;
    }

    public String getCoordType() {
        return coordType;
    }

    public String getFloor() {
        return floor;
    }

    public String getLocateMode() {
        return locateMode;
    }
}
