/*
 * Bridges a uni-app JavaScript page to a background location-tracking stack. Methods callable from
 * JS read an options object, create or reuse a TraceService, start or stop a MainLauncher and a
 * MediaService, and answer through a UniJSCallback whose flags are the strings "true" and "false".
 * Results that arrive later reach JS as global events ("onGps", "onGpsLocation",
 * "onQueryRealTimeLoc", "onTraceEventCallback") fired on the instance held in the static self
 * field. Permission requests run as a chain: a callback object stored here is advanced from
 * onRequestPermissionsResult and onActivityResult. init or startTrace must run first, because the
 * other trace methods look up TraceService.getInstance() and, without one, report failure or skip
 * the service step.
 */
package com.bellelin.keeplivetrace;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.baidu.trace.LBSTraceService;
import com.baidu.trace.api.track.OnTrackListener;
import com.baidu.trace.model.CoordType;
import com.baidu.trace.model.LatLng;
import com.bellelin.keeplivetrace.trace.MainLauncher;
import com.bellelin.keeplivetrace.trace.MediaService;
import com.bellelin.keeplivetrace.trace.TracePoint;
import com.bellelin.keeplivetrace.trace.TraceService;
import com.bellelin.keeplivetrace.trace.TraceUpdater;
import com.bellelin.keeplivetrace.util.ServiceUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Acts as a UniModule for JS calls and as the TraceUpdater that receives trace progress, so both
 * directions of the bridge meet in one instance.
 */
public class KeepLiveTrace extends UniModule implements TraceUpdater {

    /**
     * Set by the constructor to the most recently created module. The GPS listeners and
     * onTraceEventCallback fire events through it rather than through their own instance, so
     * events go to whichever page created a module last.
     */
    private static KeepLiveTrace self;

    private static final String TAG = "KeepLiveTrace";

    TraceService service;

    MainLauncher launcher;

    OnTrackListener trackListener;

    /**
     * One map is reused by every onTraceEventCallback call: each call overwrites the same three
     * keys before firing, so an event never carries leftovers from another event.
     */
    private Map<String, Object> traceEventParams = new HashMap<>();

    /**
     * Present only while a requestNeedPermissions chain is in progress. startTrace, stopTrace and
     * requestPermissionCallbackData set it to null, and the permission and activity result
     * handlers advance the chain only when it is non-null.
     */
    private PermissionUtil.RequestPermissionCallback mRequestPermissionCallback;


    /**
     * These three flags hold the latest known result of each permission step, and
     * requestPermissionCallbackData reports them to JS.
     */
    private boolean requestPermissionFlag = false;
    private boolean requestBlPermissionFlag = false;
    private boolean requestBpPermissionFlag = false;

    /**
     * Guards that let each follow-up request in the callback chain run once per
     * requestNeedPermissions call, even if the same result callback arrives more than once (for
     * example, after a return from the settings page).
     */
    private boolean limitCounterBl = false;
    private boolean limitCounterBo = false;

    /**
     * Kept so gpsStatus can unregister the previous listener before adding a new one, and so
     * stopGpsStatus can remove it.
     */
    private GpsStatus.Listener statusListener;

    private static String mLocateType;

    /**
     * Shared by the GPS status and GPS location features, so both register with and unregister
     * from the same manager reference.
     */
    private LocationManager locationManager;
    /**
     * Holds the JS callback of a pending stopTrace until the asynchronous "onStopTrace" event
     * arrives in onTraceEventCallback, which answers it and clears it.
     */
    private UniJSCallback stopTraceCallback;


    @UniJSMethod(uiThread = true)
    public void startTrace(JSONObject options, UniJSCallback callBack) {

        // Clearing any leftover permission chain means that results of the permission requests
        // made below do not advance or answer an earlier requestNeedPermissions call.
        mRequestPermissionCallback = null;
        // Marks a start in progress. It is cleared only when onGatherStarted(true) reports that
        // gathering began.
        MediaService.isStartingTrace = true;

        // Each missing option falls back to 0 or an empty string, so an options object of null
        // still builds a TraceService with these defaults.
        Long serviceId = options != null && options.get("serviceId") != null ? options.getLong("serviceId") : 0;
        String entityName = options != null && options.get("entityName") != null ? options.getString("entityName") : "";
        String locInterval = options != null && options.get("locInterval") != null ? options.getString("locInterval") : "";
        String defaultPackInterval = options != null && options.get("defaultPackInterval") != null ? options.getString("defaultPackInterval") : "";
        String locationMode = options != null && options.get("locationMode") != null ? options.getString("locationMode") : "";

        // The module context is cast to Activity because permission prompts, system-service
        // lookups and startActivityForResult all need an Activity.
        Activity activity = (Activity) mUniSDKInstance.getContext();

        // 优先申请定位权限
        PermissionUtil.requestPermissions(activity);
        // 请求后台定位权限
        PermissionUtil.requestBackgroundLocationPermission(activity);
        // 申请加入电池优化白名单
        PermissionUtil.requestBatteryOptimization(activity.getApplication(), activity);

        // Any running media playback and timer are stopped before a new TraceService is built.
        MediaService mediaService = MediaService.getInstance();

        if (mediaService != null) {
            mediaService.stop();
        }

        // The new service is kept only in a local variable. Later methods reach a TraceService
        // solely through TraceService.getInstance().
        TraceService service = new TraceService(
                activity.getApplication(),
                activity.getClass(),
                serviceId,
                entityName,
                locInterval,
                defaultPackInterval,
                locationMode
        );

        // The new service starts with both the trace and gather states false. stopTrace and
        // getTraceState read isTraceStarted, so until tracing actually starts, stopTrace takes its
        // early "already stopped" branch.
        service.setTraceStarted(false);
        service.setGatherStarted(false);

        // Passing this as the TraceUpdater routes trace progress back into onGatherStarted,
        // onLastPoit and onTraceEventCallback.
        this.launcher = new MainLauncher(activity, this);
        this.launcher.start();

        // Success is reported as soon as the launcher is started, not when tracing is confirmed.
        // Confirmation arrives later through the TraceUpdater callbacks.
        if (callBack != null) {
            JSONObject result = new JSONObject();
            result.put("success", "true");
            result.put("message", "已开启定位服务");
            callBack.invoke(result);
        }
    }

    @UniJSMethod(uiThread = true)
    public void hasNeedPermissions(JSONObject options, UniJSCallback callBack) {
        Activity activity = (Activity) mUniSDKInstance.getContext();
        if (callBack != null) {
            JSONObject result = new JSONObject();
            result.put("locationPermission", "" + PermissionUtil.hasNeedRequestPermissions(activity));
            result.put("backgroundLocationPermission", "" + PermissionUtil.hasBackgroundLocationPermission(activity));
            result.put("batteryOptimizationPermission", "" + PermissionUtil.hasBatteryOptimization(activity.getApplication(), activity));
            callBack.invoke(result);
        }
    }

    /**
     * Requests location, then background location, then battery-optimization exemption, one step
     * at a time, and answers the JS callback once with all three results.
     */
    @UniJSMethod(uiThread = true)
    public void requestNeedPermissions(JSONObject options, UniJSCallback callBack) {
        Activity activity = (Activity) mUniSDKInstance.getContext();

        // Resetting the guards lets this call's chain issue its follow-up requests even if an
        // earlier chain already set them.
        limitCounterBl = false;
        limitCounterBo = false;
        mRequestPermissionCallback = null;
        mRequestPermissionCallback = new PermissionUtil.RequestPermissionCallback() {
            @Override
            public void onRequestLocationResult(boolean result) {
                Log.d("KeepLiveTrace", "onRequestLocationResult: " + result + "," + limitCounterBl);
                requestPermissionFlag = result;
                if (!limitCounterBl) {
                    requestBlPermissionFlag = PermissionUtil.requestBackgroundLocationPermission(activity);
                    limitCounterBl = true;
                }
            }

            @Override
            public void onRequestBackgroundLocationResult(boolean result) {
                Log.d("KeepLiveTrace", "onRequestBackgroundLocationResult: " + result + "," + limitCounterBo);
                requestBlPermissionFlag = result;
                if (!limitCounterBo) {
                    // 申请加入电池优化白名单
                    requestBpPermissionFlag = PermissionUtil.requestBatteryOptimization(activity.getApplication(), activity);
                    limitCounterBo = true;
                    // 已在白名单中时直接回调结果
                    if(requestBpPermissionFlag){
                        requestPermissionCallbackData(callBack);
                    }
                }
            }

            @Override
            public void onRequestBatteryOptimizationResult(boolean result) {
                Log.d("KeepLiveTrace", "onRequestBatteryOptimizationResult: " + result + "," + limitCounterBo);
                requestBpPermissionFlag = result;
                requestPermissionCallbackData(callBack);
            }
        };

        // 请求基础定位权限
        requestPermissionFlag = PermissionUtil.requestPermissions(activity);
        if (!requestPermissionFlag) return;

        // 请求后台定位权限
        requestBlPermissionFlag = PermissionUtil.requestBackgroundLocationPermission(activity);
        if (!requestBlPermissionFlag) return;

        // 申请加入电池优化白名单
        requestBpPermissionFlag = PermissionUtil.requestBatteryOptimization(activity.getApplication(), activity);

        if (requestBpPermissionFlag && callBack != null) {
            requestPermissionCallbackData(callBack);
        }

    }

    /**
     * Sends the three flags as "true"/"false" strings. It clears the chain only when a callback
     * was given, so a chain started without a JS callback stays armed until startTrace or
     * stopTrace clears it.
     */
    private void requestPermissionCallbackData(UniJSCallback callBack){
        if(callBack != null){
            JSONObject result = new JSONObject();
            result.put("locationPermission", "" + requestPermissionFlag);
            result.put("backgroundLocationPermission", "" + requestBlPermissionFlag);
            result.put("batteryOptimizationPermission", "" + requestBpPermissionFlag);
            callBack.invoke(result);
            mRequestPermissionCallback = null;
        }
    }


    @UniJSMethod(uiThread = true)
    public void init(JSONObject options, UniJSCallback callBack) {
        // The flag is set only for the span of this method and is reset at its end, because init
        // starts no gathering and so onGatherStarted would never clear it.
        MediaService.isStartingTrace = true;

        Long serviceId = options != null && options.get("serviceId") != null ? options.getLong("serviceId") : 0;
        String entityName = options != null && options.get("entityName") != null ? options.getString("entityName") : "";
        String locInterval = options != null && options.get("locInterval") != null ? options.getString("locInterval") : "";
        String defaultPackInterval = options != null && options.get("defaultPackInterval") != null ? options.getString("defaultPackInterval") : "";
        String locationMode = options != null && options.get("locationMode") != null ? options.getString("locationMode") : "";

        MediaService mediaService = MediaService.getInstance();

        if (mediaService != null) {
            mediaService.stop();
        }
        Activity activity = (Activity) mUniSDKInstance.getContext();

        TraceService service = new TraceService(
                activity.getApplication(),
                activity.getClass(),
                serviceId,
                entityName,
                locInterval,
                defaultPackInterval,
                locationMode
        );

        service.setTraceStarted(false);
        service.setGatherStarted(false);

        if (callBack != null) {
            JSONObject result = new JSONObject();
            result.put("success", "true");
            result.put("message", "初始化成功");
            callBack.invoke(result);
        }
        MediaService.isStartingTrace = false;
    }

    @UniJSMethod(uiThread = true)
    public void startTraceWork(JSONObject options, UniJSCallback callBack) {
        // Cleared again when onGatherStarted(true) arrives.
        MediaService.isStartingTrace = true;

        String locInterval = options != null && options.get("locInterval") != null ? options.getString("locInterval") : "";
        String defaultPackInterval = options != null && options.get("defaultPackInterval") != null ? options.getString("defaultPackInterval") : "";
        String locationMode = options != null && options.get("locationMode") != null ? options.getString("locationMode") : "";
        // Intervals are applied only when both are non-empty, and the location mode only when it
        // is non-empty. Without a TraceService from init or startTrace both are skipped, as
        // MainLauncher skips tracing.
        if (TraceService.getInstance() != null && !TextUtils.isEmpty(locInterval) && !TextUtils.isEmpty(defaultPackInterval)) {
            TraceService.getInstance().setIntervalOption(locInterval, defaultPackInterval);
        }
        if (TraceService.getInstance() != null && !TextUtils.isEmpty(locationMode)) {
            TraceService.getInstance().setLocationModeOption(locationMode);
        }
        Activity activity = (Activity) mUniSDKInstance.getContext();
        // Each call creates and starts a fresh MainLauncher. stopTrace stops whichever one
        // MainLauncher.getInstance() returns.
        this.launcher = new MainLauncher(activity, this);
        this.launcher.start();

        if (callBack != null) {
            JSONObject result = new JSONObject();
            result.put("success", "true");
            result.put("message", "已开启定位服务");
            callBack.invoke(result);
        }
    }

    @UniJSMethod(uiThread = true)
    public void setTraceInterval(JSONObject options, UniJSCallback callBack) {
        try {

            String locInterval = options != null && options.get("locInterval") != null ? options.getString("locInterval") : "";
            String defaultPackInterval = options != null && options.get("defaultPackInterval") != null ? options.getString("defaultPackInterval") : "";
            boolean flg = false;

            TraceService service = TraceService.getInstance();
            if (service != null) {
                flg = service.setIntervalOption(locInterval, defaultPackInterval);
            }

            if (callBack != null) {
                JSONObject result = new JSONObject();
                result.put("success", flg ? "true" : "false");
                result.put("message", flg ? "设置成功" : "设置失败");
                callBack.invoke(result);
            }
        } catch (Exception e) {
            Log.e(TAG, "setTraceInterval error: " + e.getMessage());
            if (callBack != null) {
                JSONObject result = new JSONObject();
                result.put("success", "false");
                result.put("message", e.getMessage());
                callBack.invoke(result);
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void addCustomTrackAttr(JSONObject options, UniJSCallback callBack) {
        try {
            TraceService service = TraceService.getInstance();
            // A missing service or missing options is turned into an exception, so the catch below
            // reports it as a failure message.
            if (service == null || options == null) throw new Exception("service or json is null");
            service.addCustomTrackAttr(options.clone(), new TraceService.CustomTrackListener() {
                @Override
                public void onCustomTrackAttr(String tracePoints) {
                    if(callBack == null) return;
                    JSONObject result = new JSONObject();
                    // An empty or null result string counts as a failed upload. Otherwise the
                    // string is passed back unchanged under "tracePoints".
                    if (TextUtils.isEmpty(tracePoints)) {
                        result.put("success", "false");
                        result.put("message", "上传失败");
                        callBack.invoke(result);
                    } else {
                        result.put("success", "true");
                        result.put("message", "成功");
                        result.put("tracePoints", tracePoints);
                        callBack.invoke(result);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (callBack != null) {
                JSONObject result = new JSONObject();
                result.put("success", "false");
                result.put("message", e.getMessage());
                callBack.invoke(result);
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void removeCustomTrackAttr(String attrName, UniJSCallback callBack) {
        // An empty or null name returns at once, and the JS callback is never invoked.
        if (TextUtils.isEmpty(attrName)) return;
        try {
            TraceService service = TraceService.getInstance();
            // With no TraceService instance this call throws, and the catch reports the failure
            // with that exception's message.
            service.removeCustomTrackAttr(attrName);
            if (callBack != null) {
                JSONObject result = new JSONObject();
                result.put("success", "true");
                result.put("message", "成功");
                callBack.invoke(result);
            }
        } catch (Exception e) {
            if (callBack != null) {
                JSONObject result = new JSONObject();
                result.put("success", "false");
                result.put("message", e.getMessage());
                callBack.invoke(result);
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void clearCustomTrackAttr(UniJSCallback callBack) {
        try {
            TraceService service = TraceService.getInstance();
            // As in removeCustomTrackAttr, a missing TraceService reaches the catch and is
            // reported as a failure.
            service.clearCustomTrackAttr();
            if (callBack != null) {
                JSONObject result = new JSONObject();
                result.put("success", "true");
                result.put("message", "成功");
                callBack.invoke(result);
            }
        } catch (Exception e) {
            if (callBack != null) {
                JSONObject result = new JSONObject();
                result.put("success", "false");
                result.put("message", e.getMessage());
                callBack.invoke(result);
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void queryRealTimeLoc(JSONObject options, UniJSCallback callBack) {
        try {
            TraceService service = TraceService.getInstance();
            // The mode defaults to 3 when options are missing or have no "mode" key.
            if(service != null) service.queryRealTimeLoc(options != null && options.containsKey("mode") ? options.getInteger("mode") : 3);
            if (callBack != null) {
                JSONObject result = new JSONObject();
                result.put("success", "true");
                result.put("message", "成功");
                callBack.invoke(result);
            }
        } catch (Exception e) {
            if (callBack != null) {
                JSONObject result = new JSONObject();
                result.put("success", "false");
                result.put("message", e.getMessage());
                callBack.invoke(result);
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void queryPoint(JSONObject options, UniJSCallback callBack) {
        try {
            TraceService service = TraceService.getInstance();
            if(service != null) {
                service.queryPoint(options != null && options.containsKey("mode") ? options.getInteger("mode") : 1, new TraceService.QueryPointListener() {
                    @Override
                    public void onQueryPoint(boolean flag, String message, TracePoint trackPoint) {
                        if (callBack != null) {
                            JSONObject result = new JSONObject();
                            result.put("success", "" + flag);
                            result.put("message", message);
                            // Position fields are added only when a point came back, so a failed
                            // query yields just "success" and "message".
                            if (trackPoint != null) {
                                result.put("longitude", trackPoint.getLongitude());
                                result.put("latitude", trackPoint.getLatitude());
                                result.put("speed", trackPoint.getSpeed());
                                result.put("radius", trackPoint.getRadius());
                                result.put("locTime", trackPoint.getLocTime());
                                result.put("coordType", trackPoint.getCoordType());
                                result.put("floor", trackPoint.getFloor());
                                result.put("locateMode", trackPoint.getLocateMode());
                            }
                            callBack.invoke(result);
                        }
                    }
                });
            } else {
                if (callBack != null) {
                    JSONObject result = new JSONObject();
                    result.put("success", "false");
                    result.put("message", "未开启轨迹");
                    callBack.invoke(result);
                }
            }
        } catch (Exception e) {
            if (callBack != null) {
                JSONObject result = new JSONObject();
                result.put("success", "false");
                result.put("message", e.getMessage());
                callBack.invoke(result);
            }
        }
    }


    @UniJSMethod(uiThread = true)
    public void gpsStatus(JSONObject options, UniJSCallback callBack) {

        Activity activity = (Activity) mUniSDKInstance.getContext();

        // gpsStatus and gpsLocation both store into this single locationManager field, so neither
        // stop method sets it back to null while the other may still be registered.
        locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Removing the old listener first keeps repeated calls from stacking listeners that
            // would each fire "onGps".
            if (statusListener != null) locationManager.removeGpsStatusListener(statusListener);
            statusListener = new GpsStatus.Listener() {
                @Override
                public void onGpsStatusChanged(int event) {
                    // Only satellite-status updates are handled. Start, stop and first-fix events
                    // are ignored.
                    if(event == GpsStatus.GPS_EVENT_SATELLITE_STATUS){
                        try {
                            GpsStatus status = locationManager.getGpsStatus(null);
                            int maxSatellites = status.getMaxSatellites();
                            Iterator<GpsSatellite> iters = status.getSatellites().iterator();
                            // 统计参与定位的卫星数
                            int count = 0;
                            // Counts only satellites marked as used in the fix. The index bound
                            // stops after at most maxSatellites plus one entries, even if the
                            // iterator could yield more.
                            for (int index = 0; iters.hasNext() && index <= maxSatellites; index++) {
                                GpsSatellite s = iters.next();
                                if(s.usedInFix()) count++;
                            }

                            Map<String, Object> params = new HashMap<>();
                            // Levels by count used in fix: 10 or more gives 5, 7 to 9 gives 4, 3
                            // to 6 gives 3, 2 gives 2, 1 gives 1, and 0 gives 0. For example, 8
                            // satellites used gives level 4.
                            if(count >= 10) {
                                System.out.println("================gps:5");
                                params.put("gps", 5);
                            } else if(count < 10 && count >= 7) {
                                System.out.println("================gps:4");
                                params.put("gps", 4);
                            } else if(count < 7 && count >= 3 ) {
                                System.out.println("================gps:3");
                                params.put("gps", 3);
                            } else if(count < 3 && count >= 2 ) {
                                System.out.println("================gps:2");
                                params.put("gps", 2);
                            } else if(count < 2 && count >= 1) {
                                System.out.println("================gps:1");
                                params.put("gps", 1);
                            } else if(count == 0) {
                                System.out.println("================gps:0");
                                params.put("gps", 0);
                            }
                            // The event goes through the static self instance, so it reaches the
                            // most recently created module rather than necessarily the one that
                            // registered the listener.
                            self.mUniSDKInstance.fireGlobalEventCallback("onGps", params);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            locationManager.addGpsStatusListener(statusListener);
        }
    }

    @UniJSMethod(uiThread = true)
    public void gpsLocation(JSONObject options, UniJSCallback callBack) {

        Activity activity = (Activity) mUniSDKInstance.getContext();

        locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocateType = LocationManager.GPS_PROVIDER;
            // A minimum time of 100 ms and a minimum distance of 0 mean fixes are delivered as
            // often as the provider offers them, even when the device does not move.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 0, locationListener);
        }
    }

    @UniJSMethod(uiThread = true)
    public void stopGpsLocation(JSONObject options, UniJSCallback callBack) {

        Activity activity = (Activity) mUniSDKInstance.getContext();

        if (locationManager != null && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.removeUpdates(locationListener);
        }
    }


    @UniJSMethod(uiThread = true)
    public void stopGpsStatus(JSONObject options, UniJSCallback callBack) {
        Activity activity = (Activity) mUniSDKInstance.getContext();
        if(locationManager != null && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.removeGpsStatusListener(statusListener);
        }
        if (callBack != null) {
            JSONObject result = new JSONObject();
            result.put("success", "true");
            result.put("message", "关闭成功");
            callBack.invoke(result);
        }
    }


    /**
     * Decides whether the tracking service runs by its class name, independently of whether a
     * TraceService object exists in this process.
     */
    private boolean isServiceRunning(Activity activity) {
        return ServiceUtil.isServiceRunning(activity.getApplication(), "com.baidu.trace.LBSTraceService");
    }

    @UniJSMethod(uiThread = true)
    public synchronized void stopTrace(JSONObject options, UniJSCallback callBack) {
        Log.e(TAG, "+++++stopTrace++++");

        Activity activity = (Activity) mUniSDKInstance.getContext();
        boolean result = isServiceRunning(activity);

        // Marks a stop in progress. The "not started" branch below resets it; other paths leave it
        // to code outside this method.
        MediaService.isStoppingTrace = true;

        try {

            // 强制 stop 百度鹰眼
            if(options != null && options.containsKey("stopServiceFlag") && options.getBoolean("stopServiceFlag")){
                if(result){
                    Log.d(TAG, "stopService: com.baidu.trace.LBSTraceService");
                    activity.stopService(new Intent(activity, LBSTraceService.class));

                    // 强制结束鹰眼私有进程 :remote
                    ServiceUtil.killProcess(activity, "org.bellelin.oc:remote");

                    JSONObject resultJson = new JSONObject();
                    resultJson.put("success", "true");
                    resultJson.put("message", "已停止定位服务");
                    callBack.invoke(resultJson);
                    return;
                }
            }

            // Nothing was started, so the call is answered at once as stopped and no teardown
            // runs.
            if(TraceService.getInstance() == null || !TraceService.getInstance().isTraceStarted()) {
                JSONObject resultJson = new JSONObject();
                resultJson.put("success", "true");
                resultJson.put("message", "已停止定位服务");
                callBack.invoke(resultJson);
                MediaService.isStoppingTrace = false;
                return; // 跳出
            };

            // 停止线程
            MainLauncher launcher = MainLauncher.getInstance();
            if (launcher != null) {
                Log.e(TAG, "stopTrace MainLauncher执行线程");
                launcher.stop();
            };

            // 停止播放器并取消定时器
            MediaService mediaService = MediaService.getInstance();
            if (mediaService != null) {
                Log.e(TAG, "stopTrace MediaService停止播放器并取消定时器");
                mediaService.stop();
            };

            // 停止服务
            TraceService service = TraceService.getInstance();
            if (service != null) {
                Log.e(TAG, "stopTrace TraceService停止百度鹰眼服务");
                // The callback is parked rather than answered here. onTraceEventCallback answers
                // it when the service reports "onStopTrace". A second stopTrace before that event
                // replaces the parked callback.
                this.stopTraceCallback = callBack;
                // The "existFlag" option selects stopTraceApp instead of stopTrace.
                if(options != null && options.containsKey("existFlag") && options.getBoolean("existFlag")){
                    service.stopTraceApp();
                } else {
                    service.stopTrace();
                }
            } else if (callBack != null) {
                JSONObject resultJson = new JSONObject();
                resultJson.put("success", "true");
                resultJson.put("message", "已停止定位服务");
                callBack.invoke(resultJson);
            }
            // Ending a stop also discards any permission chain still waiting for results.
            mRequestPermissionCallback = null;
        } catch (Exception e) {
            Log.e(TAG, "stopTrace error: " + e.getMessage());
            if (callBack != null) {
                JSONObject resultJson = new JSONObject();
                resultJson.put("success", "false");
                resultJson.put("message", e.getMessage());
                callBack.invoke(resultJson);
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void getTraceState(JSONObject options, UniJSCallback callBack) {
        Activity activity = (Activity) mUniSDKInstance.getContext();
        try {
            JSONObject result = new JSONObject();
            boolean isServiceRunning = isServiceRunning(activity);
            boolean isTraceStarted = TraceService.getInstance() != null && TraceService.getInstance().isTraceStarted();

            result.put("isOpen", isTraceStarted ? "true" : "false");
            result.put("isServiceRunning", isServiceRunning ? "true" : "false");
            result.put("isTraceStarted", isTraceStarted ? "true" : "false");
            result.put("success", "true");
            result.put("message", isServiceRunning ? "已开启定位服务": "未开启定位服务");
            if (callBack != null) callBack.invoke(result);
        } catch (Exception e) {
            if (callBack != null) {
                JSONObject result = new JSONObject();
                // Unlike other methods, failures here use a "code" key instead of "success".
                result.put("code", "error");
                result.put("message", e.getMessage());
                callBack.invoke(result);
            }
        }

    }

    @Override
    public void onTraceStarted(boolean started) {
    }

    @Override
    public void onGatherStarted(boolean started) {
        // Gathering has begun, so the start begun by startTrace or startTraceWork is complete. A
        // false value leaves the flag set.
        if(started) MediaService.isStartingTrace = false;
    }

    @Override
    public void onTracePoint(long serviceId, long locTime, LatLng latLng) {
    }

    @Override
    public void onLastPoit(Double longitude, Double latitude, Double speed, Double radius, Long locTime, CoordType coordType, String floor, String locateMode) {
        Log.i("onLastPoit::::", "longitude:" + longitude + "latitude: " + latitude + ", speed: " + speed);

        Map<String, Object> params = new HashMap<>();
        params.put("longitude", longitude);
        params.put("latitude", latitude);
        params.put("speed", speed);
        params.put("radius", radius);
        params.put("locTime", locTime);
        params.put("coordType", coordType);
        params.put("floor", floor);
        params.put("locateMode", locateMode);
        mUniSDKInstance.fireGlobalEventCallback("onQueryRealTimeLoc", params);
    }

    @Override
    public void onTraceEventCallback(String event, int errorNo, String message, String... oDataMessages) {
        try {
            traceEventParams.put("event", event);
            traceEventParams.put("errorNo", errorNo);
            traceEventParams.put("oData", oDataMessages);
            self.mUniSDKInstance.fireGlobalEventCallback("onTraceEventCallback", traceEventParams);

            // Only "onStopTrace" completes a parked stopTrace call. errorNo 0 or 11004 is reported
            // as "true" and any other value as "false". For example, errorNo 5 gives "false". The
            // callback is then cleared so it is answered once.
            if("onStopTrace".equals(event) && this.stopTraceCallback != null) {
                JSONObject resultJson = new JSONObject();
                resultJson.put("success", errorNo == 0 || 11004 == errorNo ? "true" : "false");
                resultJson.put("message", "已停止定位服务");
                this.stopTraceCallback.invoke(resultJson);
                this.stopTraceCallback = null;
            }
        } catch (Exception e) {
            Log.e("onTraceEventCallback", String.valueOf(e.getMessage()));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Activity activity = (Activity) mUniSDKInstance.getContext();

        // 后台定位权限设置页返回
        if(mRequestPermissionCallback != null && requestCode == PermissionUtil.REQUEST_BACKGROUND_LOCATION_PERMISSION_CODE){
            mRequestPermissionCallback.onRequestBackgroundLocationResult(PermissionUtil.hasBackgroundLocationPermission(activity));
        }
        // 电池优化白名单设置页返回
        if(mRequestPermissionCallback != null && requestCode == PermissionUtil.REQUEST_BATTERY_OPTIMIZATIONS_PERMISSION_CODE){
            mRequestPermissionCallback.onRequestBatteryOptimizationResult(PermissionUtil.hasBatteryOptimization(activity.getApplication(), activity));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Activity activity = (Activity) mUniSDKInstance.getContext();
        Log.e(TAG, "requestCode:" + requestCode);
        if(permissions != null && permissions.length > 0){
            Log.e(TAG, "permissions:" + Arrays.toString(permissions));
        }
        if(grantResults != null && grantResults.length > 0){
            Log.e(TAG, "grantResults:" + Arrays.toString(grantResults));
        }

        switch (requestCode) {
            case PermissionUtil.REQUEST_LOCATION_PERMISSION_CODE: // 请求基础定位权限
                if (mRequestPermissionCallback != null){
                    // Only the first grant entry decides the basic location result. Empty or null
                    // results count as denied.
                    mRequestPermissionCallback.onRequestLocationResult(grantResults != null && grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED));
                }
                break;
            case PermissionUtil.REQUEST_BACKGROUND_LOCATION_PERMISSION_CODE: // 请求后台定位权限 （授权失败则唤起授权）
                // Only the last grant entry decides the background result.
                if (grantResults != null && grantResults.length > 0 && grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED) {
                    if (mRequestPermissionCallback != null){
                        mRequestPermissionCallback.onRequestBackgroundLocationResult(true);
                    }
                } else {
                    // This branch does not depend on a pending chain: the dialog appears even
                    // after startTrace, which cleared the chain.
                    if(grantResults == null || grantResults.length == 0 || grantResults[grantResults.length - 1] == PackageManager.PERMISSION_DENIED) {
                        // 组装指令，调到设置页面
                        String pkgName = activity.getApplication().getPackageName();

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(
                                "需要提供后台位置权限，请在应用权限管理中的将定位（位置信息）选择（始终允许）！"
                        ).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.parse("package:" + pkgName));
                                // The settings page is opened for result with the background
                                // request code, so its return reaches onActivityResult, which
                                // re-checks the permission.
                                activity.startActivityForResult(intent, PermissionUtil.REQUEST_BACKGROUND_LOCATION_PERMISSION_CODE);
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
                break;
            default:
                // Results with an unknown request code still advance the chain when the first two
                // permissions are fine and coarse location, and grantResults[0] decides the
                // outcome.
                if (mRequestPermissionCallback != null && permissions != null && permissions.length > 1){
                    if ((Manifest.permission.ACCESS_FINE_LOCATION).equals(permissions[0])
                            &&(Manifest.permission.ACCESS_COARSE_LOCATION).equals(permissions[1])) {
                        Log.d(TAG, "onRequestPermissionsResult_default: " + "onRequestLocationResult");
                        mRequestPermissionCallback.onRequestLocationResult(grantResults != null && (grantResults[0] == PackageManager.PERMISSION_GRANTED));
                    }
                }
                break;
        }

    }


    public KeepLiveTrace() {
        // Recording each new instance in the static field gives listeners and callbacks a way to
        // reach the current uni-app instance for global events.
        self = this;
    }



    /**
     * Shared by gpsLocation and stopGpsLocation, so removeUpdates unregisters the same object that
     * was registered. Only onLocationChanged does any work.
     */
    private LocationListener locationListener = new LocationListener() {
        /**
         * 位置信息变化时触发
         *
         * @param location 新的位置的Location对象
         */
        @Override
        public void onLocationChanged(Location location) {

            // The event carries latitude, longitude and the fix time in milliseconds since the
            // epoch. Speed and accuracy are not included.
            Map<String, Object> params = new HashMap<>();
            params.put("latitude", location.getLatitude());
            params.put("longitude", location.getLongitude());
            params.put("locTime", location.getTime());

            // As with gpsStatus, the event is fired through the static self instance.
            self.mUniSDKInstance.fireGlobalEventCallback("onGpsLocation", params);
        }

        /**
         * Provider被用户关闭后触发
         *
         * @param provider 被用户关闭的provider
         */
        @Override
        public void onProviderDisabled(String provider) {
        }

        /**
         * Provider被用户开启后触发
         *
         * @param provider 被用户开启的provider
         */
        @Override
        public void onProviderEnabled(String provider) {
        }

        /**
         * provider的状态在可用、暂时不可用和无服务之间切换时触发
         *
         * @param provider 位置提供者
         * @param status 位置提供者状态
         * @param extras 附加信息
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };


}
