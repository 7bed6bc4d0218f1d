// Stand-in for the Baidu trace SDK (com.baidu.trace, not served; the real one talks to Baidu's cloud service):
// a gathered point; locTime in seconds.
package com.baidu.trace.api.track;

import com.baidu.trace.model.CoordType;
import com.baidu.trace.model.LatLng;

public class LatestPoint {
    private final LatLng location;
    private final double speed;
    private final double radius;
    private final long locTime;
    private final String locateMode;

    public LatestPoint(LatLng location, double speed, double radius, long locTime, String locateMode) {
        this.location = location;
        this.speed = speed;
        this.radius = radius;
        this.locTime = locTime;
        this.locateMode = locateMode;
    }

    public LatLng getLocation() {
        return location;
    }

    public double getSpeed() {
        return speed;
    }

    public double getRadius() {
        return radius;
    }

    public long getLocTime() {
        return locTime;
    }

    public CoordType getCoordType() {
        return CoordType.wgs84;
    }

    public String getFloor() {
        return "";
    }

    public String getLocateMode() {
        return locateMode;
    }
}
