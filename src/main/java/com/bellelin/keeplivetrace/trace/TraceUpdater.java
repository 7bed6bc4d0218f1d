/*
 * Callback contract for trace progress: start-state reports for the trace and for gathering,
 * per-point reports carrying service id, time and coordinates, a detailed last-point report, and a
 * generic event report with an error number, a message and optional extra strings.
 */
package com.bellelin.keeplivetrace.trace;

import com.baidu.trace.model.CoordType;
import com.baidu.trace.model.LatLng;

/**
 * 轨迹状态回调，TraceListener 把 SDK 的结果转给它
 */
public interface TraceUpdater {

    void onTraceStarted(boolean started);

    void onGatherStarted(boolean started);

    void onTracePoint(long serviceId, long locTime, LatLng latLng);

    void onLastPoit(Double longitude, Double latitude, Double speed, Double radius, Long locTime, CoordType coordType, String floor, String locateMode);

    void onTraceEventCallback(String event, int errorNo, String message, String... oDataMessages);
}
