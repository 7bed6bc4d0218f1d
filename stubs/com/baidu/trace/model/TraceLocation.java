// Stand-in for the Baidu trace SDK (com.baidu.trace, not served; the real one talks to Baidu's cloud service):
// a real-time location of the device; status 0 when found, else the message says why not.
package com.baidu.trace.model;

public class TraceLocation {
    private final int status;
    private final String message;
    private final double latitude;
    private final double longitude;
    private final double speed;
    private final double radius;
    private final String time;
    private final LocType locType;

    public TraceLocation(int status, String message, double latitude, double longitude, double speed,
                         double radius, String time, LocType locType) {
        this.status = status;
        this.message = message;
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        this.radius = radius;
        this.time = time;
        this.locType = locType;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getSpeed() {
        return speed;
    }

    public double getRadius() {
        return radius;
    }

    /** yyyy-MM-dd HH:mm:ss, local time */
    public String getTime() {
        return time;
    }

    public LocType getLocType() {
        return locType;
    }

    public CoordType getCoordType() {
        return CoordType.wgs84;
    }

    public String getFloor() {
        return "";
    }
}
