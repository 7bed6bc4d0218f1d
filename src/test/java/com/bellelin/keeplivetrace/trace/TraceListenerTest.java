/*
 * Robolectric tests that call the trace SDK's listener callbacks directly and check how the
 * listeners built by TraceService.initListener react. They cover which result codes flip the trace
 * and gather flags and the wake receiver, which points are dropped, how location types are
 * labelled and which pushes raise notifications. setUp inits the module so TraceService exists,
 * wires the listeners to the page and module, and then takes the trace listener.
 */
package com.bellelin.keeplivetrace.trace;

import static com.bellelin.keeplivetrace.trace.Host.json;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.baidu.trace.api.entity.OnEntityListener;
import com.baidu.trace.api.fence.FenceAlarmPushInfo;
import com.baidu.trace.api.fence.MonitoredAction;
import com.baidu.trace.api.track.LatestPoint;
import com.baidu.trace.api.track.LatestPointResponse;
import com.baidu.trace.api.track.OnTrackListener;
import com.baidu.trace.model.LatLng;
import com.baidu.trace.model.LocType;
import com.baidu.trace.model.OnTraceListener;
import com.baidu.trace.model.PushMessage;
import com.baidu.trace.model.TraceLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TraceListenerTest {
    Host h;
    TraceService service;
    OnTraceListener trace;

    @Before
    public void setUp() {
        h = new Host();
        h.module.init(json("{serviceId:1,entityName:'car-1'}"), h.callback);
        service = TraceService.getInstance();
        service.initListener(h.page, h.module);
        trace = service.listener.getTraceListener();
    }

    @Test
    public void traceEventsReachJsAndToasts() {
        trace.onStartGatherCallback(0, "成功");
        // Idling runs work posted to the main looper, such as the toast, before anything is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onTraceEventCallback {\"errorNo\":0,\"oData\":[],\"event\":\"onStartGather\"}", h.events.get(0));
        assertEquals("onStartGather: 0, 成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startTraceCodes() {
        // 10001 is a failure, 10006 marks the trace started without registering the wake receiver,
        // and 0 marks it started and also registers the receiver.
        trace.onStartTraceCallback(10001, "x");
        assertFalse(service.isTraceStarted());
        trace.onStartTraceCallback(10006, "x");
        assertTrue(service.isTraceStarted());
        assertNull(service.wakeReceiver);
        trace.onStartTraceCallback(0, "x");
        assertNotNull(service.wakeReceiver);
    }

    @Test
    public void stopTraceCodes() {
        trace.onStartTraceCallback(0, "x");
        service.setGatherStarted(true);
        // A failing stop code changes nothing, while 11004 clears both flags and unregisters the
        // wake receiver.
        trace.onStopTraceCallback(10001, "x");
        assertTrue(service.isTraceStarted() && service.isGatherStarted);
        trace.onStopTraceCallback(11004, "x");
        assertFalse(service.isTraceStarted() || service.isGatherStarted);
        assertNull(service.wakeReceiver);
    }

    @Test
    public void gatherCodes() {
        trace.onStartGatherCallback(10001, "x");
        assertFalse(service.isGatherStarted);
        // isStarted is set by the start-gather callback and cleared by the stop-gather callback
        // even on failing code 10001. isGatherStarted changes only on 12003 for start and 13003
        // for stop.
        assertTrue(service.isStarted);
        trace.onStartGatherCallback(12003, "x");
        assertTrue(service.isGatherStarted);
        trace.onStopGatherCallback(10001, "x");
        assertTrue(service.isGatherStarted);
        assertFalse(service.isStarted);
        trace.onStopGatherCallback(13003, "x");
        assertFalse(service.isGatherStarted);
    }

    @Test
    public void pointsWithErrorsOrAtZeroAreDropped() {
        OnTrackListener track = service.listener.getTrackListener();
        // A nonzero status or a point at 0,0 is dropped by both the track and the entity listener,
        // so only the last good point produces an event.
        track.onLatestPointCallback(new LatestPointResponse(10001, "x", point(31, 121)));
        track.onLatestPointCallback(new LatestPointResponse(0, "x", point(0, 0)));
        OnEntityListener entity = service.listener.getEntityListener();
        entity.onReceiveLocation(location(10001, 31, LocType.GPS));
        entity.onReceiveLocation(location(0, 0, LocType.GPS));
        assertTrue(h.events.isEmpty());
        track.onLatestPointCallback(new LatestPointResponse(0, "x", point(31, 121)));
        // Whole-number latitudes are written as doubles, hence 31.0.
        assertTrue(h.events.get(0).contains("\"latitude\":31.0"));
    }

    @Test
    public void locTypeLabels() {
        // A null type still gets an event, the fourth one, with an empty locateMode.
        for (LocType type : new LocType[]{LocType.GPS, LocType.NET_WORK, LocType.NONE, null}) {
            service.listener.getEntityListener().onReceiveLocation(location(0, 31, type));
        }
        String events = h.events();
        assertTrue(events.indexOf("GPS定位") < events.indexOf("网络定位") && events.indexOf("网络定位") < events.indexOf("无效定位"));
        assertTrue(h.events.get(3).contains("\"locateMode\":\"\""));
    }

    @Test
    public void unreadableLocTimeGivesZero() {
        // A locTime text that is not a date becomes 0 rather than failing the event.
        service.listener.getEntityListener().onReceiveLocation(new TraceLocation(0, "x", 31, 0, 1, 5, "", LocType.GPS));
        assertTrue(h.events.get(0).contains("\"locTime\":0"));
    }

    @Test
    public void onlyFenceAlarmsNotify() {
        FenceAlarmPushInfo enter = new FenceAlarmPushInfo("f1", MonitoredAction.enter, point(31, 121));
        // Push type 1 becomes an event carrying the type as errorNo and raises no notification,
        // while types 3 and 4 each raise one.
        trace.onPushCallback((byte) 1, new PushMessage("m", enter));
        assertTrue(h.events.get(0).contains("\"errorNo\":1"));
        trace.onPushCallback((byte) 3, new PushMessage("m", enter));
        trace.onPushCallback((byte) 4, new PushMessage("m", new FenceAlarmPushInfo("f2", MonitoredAction.exit, point(31, 121))));
        List<Notification> notifications = shadowOf((NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(2, notifications.size());
        assertEquals("鹰眼数据推送", shadowOf(notifications.get(0)).getContentTitle());
        // Type 3 gives the cloud-fence wording with enter and type 4 the local-fence wording with
        // exit, both stamped with CommonUtil.getHMS(60000).
        assertEquals("您于" + CommonUtil.getHMS(60000) + "进入云端围栏：f1", shadowOf(notifications.get(0)).getContentText());
        assertEquals("您于" + CommonUtil.getHMS(60000) + "离开本地围栏：f2", shadowOf(notifications.get(1)).getContentText());
    }

    /**
     * Builds a latest point at the given coordinates, with the other fields fixed.
     */
    static LatestPoint point(double latitude, double longitude) {
        return new LatestPoint(new LatLng(latitude, longitude), 1, 5, 60, "gps");
    }

    /**
     * Builds a location with a fixed, parseable time text, so only status, latitude and type vary
     * between tests.
     */
    static TraceLocation location(int status, double latitude, LocType type) {
        return new TraceLocation(status, "x", latitude, 0, 1, 5, "2026-01-02 03:04:05", type);
    }
}
