/*
 * Wraps one LBSTraceClient and one Trace for a service id and entity name, built with a foreground
 * notification and optional interval and location-mode settings. initListener must run before any
 * start, stop or query, since those hand the listener's callbacks to the client. Attributes kept
 * in customAttrs go out with each gathered point through the client's attribute callback, which
 * also tells the one-shot listeners waiting for the next point and then clears them. Queries
 * choose between the latest-point and real-time-location APIs and turn a good answer into a
 * TracePoint, updating CurrentLocation. A screen receiver holds a partial wake lock while the
 * screen is off.
 */
package com.bellelin.keeplivetrace.trace;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.baidu.trace.LBSTraceClient;
import com.baidu.trace.Trace;
import com.baidu.trace.api.entity.LocRequest;
import com.baidu.trace.api.entity.OnEntityListener;
import com.baidu.trace.api.track.LatestPoint;
import com.baidu.trace.api.track.LatestPointRequest;
import com.baidu.trace.api.track.LatestPointResponse;
import com.baidu.trace.api.track.OnTrackListener;
import com.baidu.trace.model.LocationMode;
import com.baidu.trace.model.OnCustomAttributeListener;
import com.baidu.trace.model.TraceLocation;
import com.bellelin.keeplivetrace.R;
import com.bellelin.keeplivetrace.util.NetUtil;
import com.bellelin.keeplivetrace.util.RandomUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 鹰眼服务：持有 SDK 客户端和轨迹
 */
public class TraceService {

    /**
     * Holds the most recently constructed service. Before any construction it is null.
     */
    static TraceService INSTANCE;

    static final String CHANNEL_ID = "keeplivetrace";

    Application application;
    LBSTraceClient client;
    Trace trace;
    TraceListener listener;

    /**
     * Set by callers. Of the three flags, only isGatherStarted is read here, by addCustomTrackAttr
     * and by query mode 3.
     */
    boolean isTraceStarted = false;
    boolean isGatherStarted = false;
    boolean isStarted = false;

    BroadcastReceiver wakeReceiver;
    PowerManager.WakeLock wakeLock;

    /**
     * Attribute values stored as strings; a later put for the same key replaces the earlier one.
     */
    Map<String, String> customAttrs = new HashMap<>();
    /**
     * One-shot listeners waiting for the next gathered point; cleared after each attribute
     * callback.
     */
    List<CustomTrackListener> customTrackListeners = new ArrayList<>();

    /**
     * Gets the JSON of the next point's attributes plus locTime, or an empty string when gathering
     * had not started.
     */
    public interface CustomTrackListener {
        void onCustomTrackAttr(String tracePoints);
    }

    /**
     * On success flag is true with a point; on failure flag is false, the point null and message
     * the reason.
     */
    public interface QueryPointListener {
        void onQueryPoint(boolean flag, String message, TracePoint trackPoint);
    }

    public TraceService(Application application, Class<?> activityClass, long serviceId, String entityName,
                        String locInterval, String defaultPackInterval, String locationMode) {
        // Set first, so getInstance returns this object even while the rest of the constructor
        // runs.
        INSTANCE = this;
        this.application = application;
        client = new LBSTraceClient(application);
        trace = new Trace(serviceId, entityName);
        trace.setNotification(buildNotification(activityClass));
        client.setOnCustomAttributeListener(new OnCustomAttributeListener() {
            @Override
            public Map<String, String> onTrackAttributeCallback(long locTime) {
                // 自定义属性随采集的点上传，等待结果的监听收到该点
                JSONObject tracePoint = new JSONObject();
                // Attributes go in first and locTime after, so a custom attribute named locTime is
                // overwritten in the JSON for listeners but not in the returned map. Example:
                // {driver:"a"} and locTime 1000 give {"driver":"a","locTime":1000}.
                tracePoint.putAll(customAttrs);
                tracePoint.put("locTime", locTime);
                for (CustomTrackListener customTrackListener : customTrackListeners) {
                    customTrackListener.onCustomTrackAttr(tracePoint.toJSONString());
                }
                customTrackListeners.clear();
                // A copy is returned, so later changes to customAttrs do not reach the map the
                // client was given.
                return new HashMap<>(customAttrs);
            }
        });
        // Intervals apply only when both are given; invalid values are ignored, as the result of
        // setIntervalOption is dropped.
        if (!TextUtils.isEmpty(locInterval) && !TextUtils.isEmpty(defaultPackInterval)) {
            setIntervalOption(locInterval, defaultPackInterval);
        }
        if (!TextUtils.isEmpty(locationMode)) {
            setLocationModeOption(locationMode);
        }
    }

    public static TraceService getInstance() {
        return INSTANCE;
    }

    public Application getApplication() {
        return application;
    }

    /**
     * 前台服务通知，点击打开 activityClass
     */
    private Notification buildNotification(Class<?> activityClass) {
        // Request code 0 and FLAG_IMMUTABLE; tapping the notification starts activityClass.
        PendingIntent contentIntent = PendingIntent.getActivity(application, 0,
                new Intent(application, activityClass), PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        // Notification channels are required from Android O; creating the channel again with the
        // same id does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "轨迹服务", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(application, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(application);
        }
        return builder.setContentTitle("鹰眼轨迹服务")
                .setContentText("正在记录轨迹")
                .setSmallIcon(R.mipmap.icon_app)
                .setContentIntent(contentIntent)
                .build();
    }

    /**
     * Replaces any earlier listener; the start, stop and query methods read it at call time.
     */
    public void initListener(Activity activity, TraceUpdater updater) {
        listener = new TraceListener(activity, updater);
    }

    public void startTrace() {
        // Needs initListener first, since the callbacks come from listener.
        client.startTrace(trace, listener.getTraceListener());
    }

    public void startGather() {
        client.startGather(listener.getTraceListener());
    }

    public void stopTrace() {
        client.stopTrace(trace, listener.getTraceListener());
    }

    /**
     * 应用退出：先停止采集，再停止轨迹服务
     */
    public void stopTraceApp() {
        // Gathering stops before the trace, both reported to the same listener.
        client.stopGather(listener.getTraceListener());
        client.stopTrace(trace, listener.getTraceListener());
    }

    public void setTraceStarted(boolean traceStarted) {
        isTraceStarted = traceStarted;
    }

    public boolean isTraceStarted() {
        return isTraceStarted;
    }

    public void setGatherStarted(boolean gatherStarted) {
        isGatherStarted = gatherStarted;
    }

    public void setIsStarted(boolean started) {
        isStarted = started;
    }

    /**
     * 设置采集和打包间隔（秒），不是正整数时不做修改并返回 false
     */
    public boolean setIntervalOption(String locInterval, String packInterval) {
        int gatherInterval;
        int packIntervalSeconds;
        try {
            gatherInterval = Integer.parseInt(locInterval);
            packIntervalSeconds = Integer.parseInt(packInterval);
        } catch (NumberFormatException e) {
            return false;
        }
        if (gatherInterval <= 0 || packIntervalSeconds <= 0) {
            return false;
        }
        client.setInterval(gatherInterval, packIntervalSeconds);
        return true;
    }

    public void setLocationModeOption(String locationMode) {
        // Matches the enum constant name exactly and case-sensitively; an unknown name leaves the
        // mode unchanged.
        for (LocationMode mode : LocationMode.values()) {
            if (mode.name().equals(locationMode)) {
                client.setLocationMode(mode);
            }
        }
    }

    /**
     * 熄屏时持有 CPU 唤醒锁，亮屏时释放
     */
    public void registerWakeReceiver() {
        // Registering twice is a no-op while a receiver is held.
        if (wakeReceiver != null) {
            return;
        }
        wakeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    // A repeated screen-off keeps the lock already held rather than taking a
                    // second one.
                    if (wakeLock == null) {
                        PowerManager pm = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
                        // A partial lock keeps the CPU running with the screen off; it has no
                        // timeout and is held until screen-on or unregister.
                        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "keeplivetrace:trace");
                        wakeLock.acquire();
                    }
                } else {
                    // Only screen-on reaches here, since the filter holds just the two actions.
                    releaseWakeLock();
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        application.registerReceiver(wakeReceiver, filter);
    }

    public void unregisterWakeReceiver() {
        if (wakeReceiver == null) {
            return;
        }
        application.unregisterReceiver(wakeReceiver);
        wakeReceiver = null;
        // The lock is dropped too, so unregistering never leaves the CPU held.
        releaseWakeLock();
    }

    private void releaseWakeLock() {
        // Releasing a lock that is not held throws, hence the check; the field is cleared either
        // way.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
    }

    /**
     * 添加的属性随之后采集的每个点上传；未在采集时立即回调空串
     */
    public void addCustomTrackAttr(JSONObject attrs, CustomTrackListener customTrackListener) {
        // Values become strings through String.valueOf, so 5 is stored as "5" and null as "null".
        // Attributes are kept even when gathering has not started.
        for (Map.Entry<String, Object> entry : attrs.entrySet()) {
            customAttrs.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        // The caller is answered at once rather than left waiting for a point that will not be
        // gathered.
        if (!isGatherStarted) {
            customTrackListener.onCustomTrackAttr("");
            return;
        }
        customTrackListeners.add(customTrackListener);
    }

    public void removeCustomTrackAttr(String name) {
        customAttrs.remove(name);
    }

    public void clearCustomTrackAttr() {
        customAttrs.clear();
    }

    /**
     * mode 1 查询最新轨迹点，2 查询实时位置，3 有网络且在采集时用 1，否则用 2
     */
    private boolean isLatestPointMode(int mode) {
        // Mode 1 gives true and 2 gives false. Any other value decides at run time: with mode 3
        // offline, or online without gathering, it falls back to the real-time location.
        if (mode == 1 || mode == 2) {
            return mode == 1;
        }
        return NetUtil.isNetworkAvailable(application) && isGatherStarted;
    }

    public void queryRealTimeLoc(int mode) {
        if (isLatestPointMode(mode)) {
            // A random int serves as the request tag; the answer goes to the shared listener, not
            // to the caller.
            client.queryLatestPoint(new LatestPointRequest(RandomUtil.getInt(), trace.getServiceId(), trace.getEntityName()),
                    listener.getTrackListener());
        } else {
            client.queryRealTimeLoc(new LocRequest(RandomUtil.getInt(), trace.getServiceId(), trace.getEntityName()),
                    listener.getEntityListener());
        }
    }

    /**
     * Like queryRealTimeLoc, but each call gets its own listener that answers queryPointListener
     * directly.
     */
    public void queryPoint(int mode, QueryPointListener queryPointListener) {
        if (isLatestPointMode(mode)) {
            client.queryLatestPoint(new LatestPointRequest(RandomUtil.getInt(), trace.getServiceId(), trace.getEntityName()),
                    new OnTrackListener() {
                        @Override
                        public void onLatestPointCallback(LatestPointResponse response) {
                            LatestPoint point = response.getLatestPoint();
                            // Fails on a non-zero status, a missing point or exactly 0,0.
                            if (0 != response.getStatus() || null == point || CommonUtil.isZeroPoint(
                                    point.getLocation().getLatitude(), point.getLocation().getLongitude())) {
                                queryPointListener.onQueryPoint(false, response.getMessage(), null);
                                return;
                            }
                            // toTracePoint takes longitude before latitude.
                            queryPointListener.onQueryPoint(true, response.getMessage(), toTracePoint(
                                    point.getLocation().getLongitude(), point.getLocation().getLatitude(),
                                    point.getSpeed(), point.getRadius(), point.getLocTime(),
                                    String.valueOf(point.getCoordType()), point.getFloor(), point.getLocateMode()));
                        }
                    });
        } else {
            client.queryRealTimeLoc(new LocRequest(RandomUtil.getInt(), trace.getServiceId(), trace.getEntityName()),
                    new OnEntityListener() {
                        @Override
                        public void onReceiveLocation(TraceLocation location) {
                            if (0 != location.getStatus() || CommonUtil.isZeroPoint(location.getLatitude(), location.getLongitude())) {
                                queryPointListener.onQueryPoint(false, location.getMessage(), null);
                                return;
                            }
                            long locTime;
                            try {
                                // 与最新轨迹点一致，以秒为单位
                                locTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(location.getTime()).getTime() / 1000;
                            } catch (ParseException e) {
                                // A time that does not fit the pattern fails the query with the
                                // parse message.
                                queryPointListener.onQueryPoint(false, e.getMessage(), null);
                                return;
                            }
                            // The location type, as a string, fills the locateMode slot.
                            queryPointListener.onQueryPoint(true, location.getMessage(), toTracePoint(
                                    location.getLongitude(), location.getLatitude(), location.getSpeed(),
                                    location.getRadius(), locTime, String.valueOf(location.getCoordType()),
                                    location.getFloor(), String.valueOf(location.getLocType())));
                        }
                    });
        }
    }

    /**
     * 更新当前位置并生成轨迹点
     */
    private TracePoint toTracePoint(double longitude, double latitude, double speed, double radius, long locTime,
                                    String coordType, String floor, String locateMode) {
        // Each successful query also overwrites the static CurrentLocation, as a side effect
        // shared with other readers.
        CurrentLocation.latitude = latitude;
        CurrentLocation.longitude = longitude;
        CurrentLocation.locTime = locTime;
        return new TracePoint(longitude, latitude, speed, radius, locTime, coordType, floor, locateMode);
    }
}
