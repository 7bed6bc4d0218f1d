/*
 * Adapts the trace SDK's callbacks to this app by building one track listener, one entity listener
 * and one trace listener, which callers fetch through the getters and hand to the SDK. Location
 * callbacks are filtered and forwarded to the TraceUpdater as flat point values. Lifecycle
 * callbacks report each event to the updater, then update the trace, gather and started flags on
 * the shared TraceService singleton, and most post a status line through MainReceiver. A
 * successful trace start registers the wake receiver and starts gathering, and a successful stop
 * unregisters it and clears both flags. Fence-alarm pushes also raise a system notification.
 */
package com.bellelin.keeplivetrace.trace;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.baidu.trace.api.entity.OnEntityListener;
import com.baidu.trace.api.fence.FenceAlarmPushInfo;
import com.baidu.trace.api.fence.MonitoredAction;
import com.baidu.trace.api.track.LatestPoint;
import com.baidu.trace.api.track.LatestPointResponse;
import com.baidu.trace.api.track.OnTrackListener;
import com.baidu.trace.model.LocType;
import com.baidu.trace.model.OnTraceListener;
import com.baidu.trace.model.PushMessage;
import com.baidu.trace.model.TraceLocation;
import com.bellelin.keeplivetrace.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TraceListener {

    /**
     * Used only for fence-alarm notifications, and obtained from the service's application rather
     * than from the activity.
     */
    NotificationManager notificationManager;
    /**
     * Id for the next alarm notification, post-incremented on each alarm, so alarms get ids 0, 1,
     * 2 and a later alarm does not replace an earlier one.
     */
    int notifyId = 0;

    /**
     * Receives every forwarded point and event; the trace and entity callbacks skip it when it is
     * null.
     */
    TraceUpdater traceUpdater;
    TraceService service;

    Activity toastActivity;
    OnTraceListener traceListener;
    OnTrackListener trackListener;
    OnEntityListener entityListener;

    /**
     * Requires TraceService to already exist with an application set, because the notification
     * manager is read from it. The listeners are built here, so the getters return non-null
     * objects after construction.
     */
    public TraceListener(Activity toastActivity, TraceUpdater traceUpdater) {
        this.toastActivity = toastActivity;
        this.traceUpdater = traceUpdater;
        service = TraceService.getInstance();
        notificationManager = (NotificationManager) service.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        initListener();
    }

    /**
     * Each anonymous listener reads this object's fields when the callback runs, not when it is
     * built, so later changes to traceUpdater are seen.
     */
    private void initListener() {
        trackListener = new OnTrackListener() {

            @Override
            public void onLatestPointCallback(LatestPointResponse response) {
                // A nonzero status means the query failed, and such responses are dropped without
                // any event reaching the updater.
                if (0 != response.getStatus()) {
                    return;
                }
                LatestPoint point = response.getLatestPoint();
                // The null test comes first, so getLocation is never called on a missing point;
                // points at zero coordinates are also dropped.
                if (null == point || CommonUtil.isZeroPoint(point.getLocation().getLatitude(),
                        point.getLocation().getLongitude())) {
                    return;
                }

                // Longitude goes before latitude here, and the SDK's time, coordinate type, floor
                // and locate mode are passed on unchanged.
                traceUpdater.onLastPoit(
                        point.getLocation().getLongitude(),
                        point.getLocation().getLatitude(),
                        point.getSpeed(),
                        point.getRadius()
                        ,point.getLocTime()
                        , point.getCoordType()
                        , point.getFloor()
                        , point.getLocateMode()
                );
            }

        };


        entityListener = new OnEntityListener() {


            @Override
            public void onReceiveLocation(TraceLocation location) {
                // Uses the same filter as the track listener, ignoring failed fixes and fixes at
                // zero coordinates.
                if (0 != location.getStatus() || CommonUtil.isZeroPoint(location.getLatitude(), location.getLongitude())) {
                    return;

                }
                if (traceUpdater == null) {
                    return;
                }


                // Stays empty for any location type other than the three handled below.
                String locType = "";
                if (location.getLocType() == LocType.GPS) {
                    locType = "GPS定位";

                } else if (location.getLocType() == LocType.NET_WORK) {
                    locType = "网络定位";
                } else if (location.getLocType() == LocType.NONE) {
                    locType = "无效定位";
                }
                Date date = null;
                try {
                    // The time text is parsed with the default time zone into the epoch
                    // milliseconds passed on as locTime; text that does not parse passes 0.
                    date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(location.getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Unlike the track path, the mode passed here is the label chosen above, not a
                // value read from the SDK.
                traceUpdater.onLastPoit(
                        location.getLongitude(),
                        location.getLatitude(),
                        location.getSpeed(),
                        location.getRadius(),
                        date != null ? date.getTime() : 0,
                        location.getCoordType(),
                        location.getFloor(),
                        locType
                );


            }
        };


        // Each lifecycle callback first reports the raw code and message to the updater, then
        // changes service state only for the codes it checks.
        traceListener = new OnTraceListener() {

            public void onBindServiceCallback(int errorNo, String message) {
                System.out.println("绑定服务：" + message);

                if (traceUpdater != null) {
                    traceUpdater.onTraceEventCallback("onBindService", errorNo, message);
                }
                // Posts a formatted line such as "onBindService: 0, message" through MainReceiver
                // with the toast activity.
                MainReceiver.send(toastActivity,String.format("onBindService: %d, %s", errorNo, message));
            }

            public void onStartTraceCallback(int errorNo, String message) {
                Log.e("message:" + message, "errorNo:" + errorNo);
                if (traceUpdater != null) {
                    traceUpdater.onTraceEventCallback("onStartTrace", errorNo, message);
                }


                // On success the trace flag is set and the wake receiver registered before
                // startGather is called.
                if (0 == errorNo) {
                    service.setTraceStarted(true);
                    service.registerWakeReceiver();
                    if (traceUpdater != null) {
                        traceUpdater.onTraceStarted(true);
                    }
                    service.startGather();
                }
                // Code 10006 also marks the trace as started, but here the wake receiver is not
                // registered and gathering is not started.
                if (10006 == errorNo) {
                    service.setTraceStarted(true);

                    if (traceUpdater != null) {
                        traceUpdater.onTraceStarted(true);
                    }
                }
                System.out.println("开启服务回调接口:" + message + "," + errorNo);
            }

            public void onStopTraceCallback(final int errorNo, String message) {
                if (traceUpdater != null) {
                    traceUpdater.onTraceEventCallback("onStopTrace", errorNo, message);
                }

                // A code of 0 or 11004 clears both the gather and trace flags and unregisters the
                // wake receiver, undoing what a successful start did.
                if (errorNo == 0 || 11004 == errorNo) {
                    service.setGatherStarted(false);
                    service.setTraceStarted(false);
                    service.unregisterWakeReceiver();

                    if (traceUpdater != null) {
                        traceUpdater.onTraceStarted(false);
                        traceUpdater.onGatherStarted(false);

                    }
                }
                System.out.println("停止服务回调接口:" + message);
                MainReceiver.send(toastActivity,String.format("onStopTrace: %d, %s", errorNo, message));
            }

            public void onStartGatherCallback(final int errorNo, String message) {
                if (traceUpdater != null) {
                    traceUpdater.onTraceEventCallback("onStartGather", errorNo, message);
                }

                // Codes 0 and 12003 both mark gathering as on; any other code only reports the
                // event.
                if (0 == errorNo || 12003 == errorNo) {
                    service.setGatherStarted(true);
                    if (traceUpdater != null) {
                        traceUpdater.onGatherStarted(true);
                    }
                }

                // Set for every start-gather callback whatever the code, unlike the gather flag
                // above.
                service.setIsStarted(true);
                System.out.println("开启采集回调接口:" + message);

                MainReceiver.send(toastActivity,String.format("onStartGather: %d, %s", errorNo, message));


            }

            public void onStopGatherCallback(int errorNo, String message) {
                if (traceUpdater != null) {
                    traceUpdater.onTraceEventCallback("onStopGather", errorNo, message);
                }

                // Codes 0 and 13003 both mark gathering as off.
                if (0 == errorNo || 13003 == errorNo) {
                    service.setGatherStarted(false);
                    if (traceUpdater != null) {
                        traceUpdater.onGatherStarted(false);
                    }
                }

                System.out.println("停止采集回调接口:" + message);

                MainReceiver.send(toastActivity,String.format("onStopGather: %d, %s", errorNo, message));
                // Cleared for every stop-gather callback, after the status line is posted.
                service.setIsStarted(false);
            }

            public void onPushCallback(byte messageType, PushMessage pushMessage) {
                if (traceUpdater != null) {
                    // A null push still reaches the updater with an empty message, and the byte
                    // type is passed on as the event code.
                    String message = null;
                    if (pushMessage != null) {
                        message = pushMessage.getMessage();
                    } else {
                        message = "";
                    }
                    traceUpdater.onTraceEventCallback("onPushCallback", messageType, message);
                }
                MainReceiver.send(toastActivity,String.format("onPush: %d, %s", messageType,
                        pushMessage != null ? pushMessage.getMessage() : ""));


                // only fence alarms (0x03 cloud, 0x04 local) produce a notification
                if (messageType < 0x03 || messageType > 0x04 || pushMessage == null) {
                    return;
                }
                // By this point pushMessage is known to be non-null, so its alarm info can be
                // read; pushes without alarm info stop here.
                FenceAlarmPushInfo alarmPushInfo = pushMessage.getFenceAlarmPushInfo();
                if (null == alarmPushInfo) {
                    return;
                }


                // The text joins the alarm point's time (multiplied by 1000 before getHMS formats
                // it), the enter or leave action, the cloud or local source taken from
                // messageType, and the fence name.
                StringBuffer alarmInfo = new StringBuffer();
                alarmInfo.append("您于").append(CommonUtil.getHMS(alarmPushInfo.getCurrentPoint().getLocTime() * 1000)).append(alarmPushInfo.getMonitoredAction() == MonitoredAction.enter ? "进入" : "离开").append(messageType == 0x03 ? "云端" : "本地").append("围栏：").append(alarmPushInfo.getFenceName());

                Notification notification = new Notification.Builder(service.getApplication())
                        .setContentTitle("鹰眼数据推送")
                        .setContentText(alarmInfo.toString())
                        .setSmallIcon(R.mipmap.icon_app)
                        .setWhen(System.currentTimeMillis())
                        .build();


                // Ids count per TraceListener instance, so a newly built listener starts again at
                // 0 and its alarms can replace ones already shown with the same id.
                notificationManager.notify(notifyId++, notification);


            }

            @Override
            public void onInitBOSCallback(int errorNo, String message) {
                if (traceUpdater != null) {
                    traceUpdater.onTraceEventCallback("onInitBOS", errorNo, message);
                }
                MainReceiver.send(toastActivity,String.format("onInitBOS: %d, %s", errorNo, message));
                System.out.println("推送消息回调接口:" + message);
            }

            @Override
            public void onTraceDataUploadCallBack(int errorNo, String message, int totalReceived, int totalUploaded) {
                if (traceUpdater != null) {
                    traceUpdater.onTraceEventCallback("onTraceDataUpload", errorNo, message, "" + totalReceived, "" + totalUploaded);
                }
            }
        };

    }

    public Activity getToastActivity() {
        return toastActivity;
    }

    /**
     * Returns the listener built in the constructor; each call returns the same instance.
     */
    public OnTraceListener getTraceListener() {
        return traceListener;
    }

    public OnTrackListener getTrackListener() {
        return trackListener;
    }

    public OnEntityListener getEntityListener() {
        return entityListener;
    }


}
