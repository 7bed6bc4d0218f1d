// Stand-in for the Baidu trace SDK (com.baidu.trace, not served; the real one talks to Baidu's cloud service):
// the client. It traces on the device: a started trace runs LBSTraceService, gathering takes the
// device's fixes from LocationManager, and the newest gathered point is the latest point. Every
// answer is posted to the main thread.
package com.baidu.trace;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.trace.api.entity.LocRequest;
import com.baidu.trace.api.entity.OnEntityListener;
import com.baidu.trace.api.track.LatestPoint;
import com.baidu.trace.api.track.LatestPointRequest;
import com.baidu.trace.api.track.LatestPointResponse;
import com.baidu.trace.api.track.OnTrackListener;
import com.baidu.trace.model.LatLng;
import com.baidu.trace.model.LocType;
import com.baidu.trace.model.LocationMode;
import com.baidu.trace.model.OnCustomAttributeListener;
import com.baidu.trace.model.OnTraceListener;
import com.baidu.trace.model.TraceLocation;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds at most one trace and one gatherer per client: startGather needs a started trace,
 * stopTrace also ends gathering, and a new interval or mode re-registers a running gatherer at
 * once.
 */
public class LBSTraceClient {
    static final int FAILED = 1;
    static final int TRACE_STARTED = 10006;
    static final int TRACE_NOT_STARTED = 11004;
    static final int GATHER_STARTED = 12003;
    static final int GATHER_NOT_STARTED = 13003;

    private final Context context;
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int gatherInterval = 5;
    private LocationMode locationMode = LocationMode.High_Accuracy;
    private OnCustomAttributeListener customAttributeListener;
    private Trace trace;
    private LocationListener gatherer;
    private LatestPoint latestPoint;

    public LBSTraceClient(Context context) {
        this.context = context.getApplicationContext();
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Intervals in seconds; the points are kept on the device, so there is nothing to pack. */
    public void setInterval(int gatherInterval, int packInterval) {
        this.gatherInterval = gatherInterval;
        if (gatherer != null) requestFixes();
    }

    public void setLocationMode(LocationMode locationMode) {
        this.locationMode = locationMode;
        if (gatherer != null) requestFixes();
    }

    public void setOnCustomAttributeListener(OnCustomAttributeListener listener) {
        customAttributeListener = listener;
    }

    public void startTrace(Trace trace, OnTraceListener listener) {
        if (!isValid(trace.getServiceId(), trace.getEntityName())) {
            handler.post(() -> listener.onStartTraceCallback(FAILED, "serviceId或entityName无效"));
            return;
        }
        // a trace whose service is gone is started again
        if (this.trace != null && isServiceRunning()) {
            handler.post(() -> listener.onStartTraceCallback(TRACE_STARTED, "轨迹服务已开启"));
            return;
        }
        this.trace = trace;
        context.startService(serviceIntent().putExtra(LBSTraceService.EXTRA_NOTIFICATION, trace.getNotification()));
        handler.post(() -> listener.onStartTraceCallback(0, "成功"));
    }

    public void stopTrace(Trace trace, OnTraceListener listener) {
        if (this.trace == null) {
            handler.post(() -> listener.onStopTraceCallback(TRACE_NOT_STARTED, "轨迹服务未开启"));
            return;
        }
        stopFixes();
        this.trace = null;
        context.stopService(serviceIntent());
        handler.post(() -> listener.onStopTraceCallback(0, "成功"));
    }

    public void startGather(OnTraceListener listener) {
        if (trace == null) {
            handler.post(() -> listener.onStartGatherCallback(FAILED, "轨迹服务未开启"));
        } else if (gatherer != null) {
            handler.post(() -> listener.onStartGatherCallback(GATHER_STARTED, "已在采集"));
        } else {
            gatherer = this::onFix;
            try {
                requestFixes();
                handler.post(() -> listener.onStartGatherCallback(0, "成功"));
            } catch (SecurityException e) {
                gatherer = null;
                handler.post(() -> listener.onStartGatherCallback(FAILED, "没有定位权限"));
            }
        }
    }

    public void stopGather(OnTraceListener listener) {
        if (gatherer == null) {
            handler.post(() -> listener.onStopGatherCallback(GATHER_NOT_STARTED, "未开启采集"));
            return;
        }
        stopFixes();
        handler.post(() -> listener.onStopGatherCallback(0, "成功"));
    }

    public void queryLatestPoint(LatestPointRequest request, OnTrackListener listener) {
        LatestPointResponse response;
        if (!isValid(request.getServiceId(), request.getEntityName())) {
            response = new LatestPointResponse(FAILED, "serviceId或entityName无效", null);
        } else if (latestPoint == null) {
            response = new LatestPointResponse(FAILED, "没有轨迹点", null);
        } else {
            // Any valid serviceId and entityName get this device's own newest gathered point,
            // whereas the real SDK looks up the named entity's latest point on its server.
            response = new LatestPointResponse(0, "成功", latestPoint);
        }
        handler.post(() -> listener.onLatestPointCallback(response));
    }

    public void queryRealTimeLoc(LocRequest request, OnEntityListener listener) {
        TraceLocation location;
        Location fix = lastKnownFix();
        if (!isValid(request.getServiceId(), request.getEntityName())) {
            location = new TraceLocation(FAILED, "serviceId或entityName无效", 0, 0, 0, 0, null, null);
        } else if (fix == null) {
            location = new TraceLocation(FAILED, "没有定位结果", 0, 0, 0, 0, null, null);
        } else {
            String provider = fix.getProvider();
            LocType locType = LocationManager.GPS_PROVIDER.equals(provider) ? LocType.GPS
                    : LocationManager.NETWORK_PROVIDER.equals(provider) ? LocType.NET_WORK : LocType.NONE;
            location = new TraceLocation(0, "成功", fix.getLatitude(), fix.getLongitude(), fix.getSpeed(),
                    fix.getAccuracy(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(fix.getTime())), locType);
        }
        handler.post(() -> listener.onReceiveLocation(location));
    }

    private void onFix(Location fix) {
        long locTime = fix.getTime() / 1000;
        // each point is gathered with the attributes of that moment
        if (customAttributeListener != null) customAttributeListener.onTrackAttributeCallback(locTime);
        latestPoint = new LatestPoint(new LatLng(fix.getLatitude(), fix.getLongitude()), fix.getSpeed(),
                fix.getAccuracy(), locTime, fix.getProvider());
    }

    private void requestFixes() {
        locationManager.removeUpdates(gatherer);
        long millis = gatherInterval * 1000L;
        if (locationMode != LocationMode.Battery_Saving) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, millis, 0, gatherer, Looper.getMainLooper());
        }
        if (locationMode != LocationMode.Device_Sensors) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, millis, 0, gatherer, Looper.getMainLooper());
        }
    }

    private void stopFixes() {
        if (gatherer != null) locationManager.removeUpdates(gatherer);
        gatherer = null;
    }

    private Location lastKnownFix() {
        try {
            Location fix = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return fix != null ? fix : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    private boolean isServiceRunning() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : activityManager.getRunningServices(100)) {
            if (info.service.getClassName().equals(LBSTraceService.class.getName())) return true;
        }
        return false;
    }

    private static boolean isValid(long serviceId, String entityName) {
        return serviceId != 0 && !TextUtils.isEmpty(entityName);
    }

    private Intent serviceIntent() {
        return new Intent(context, LBSTraceService.class);
    }
}
