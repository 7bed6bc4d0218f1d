/*
 * Robolectric tests of the module's JS-facing calls. Each call is fed JSON options through
 * Host.json and checked through the latest reply from h.answer(), the reply list h.answers, or the
 * event strings in h.events. They cover init and its defaults, starting and retuning a trace,
 * interval checks, custom point attributes, location queries, the step-by-step permission flow
 * with its settings-page fallbacks, GPS status and location listeners, the stopTrace variants and
 * getTraceState. The TraceService, MediaService and MainLauncher singletons and CurrentLocation's
 * static fields carry state from one call to the next within a test, so the order of calls inside
 * each test matters.
 */
package com.bellelin.keeplivetrace.trace;

import static android.Manifest.permission.*;
import static com.bellelin.keeplivetrace.PermissionUtil.*;
import static com.bellelin.keeplivetrace.trace.Host.json;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.PowerManager;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.trace.LBSTraceService;
import com.bellelin.keeplivetrace.ShadowGpsLocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeepLiveTraceTest {
    Host h;

    @Before
    public void setUp() {
        h = new Host();
    }

    @Test
    public void initBuildsTheService() {
        h.module.init(json("{serviceId:9,entityName:'e-9',locInterval:'5',defaultPackInterval:'30'}"), h.callback);
        // init answers with a success message and builds the trace from serviceId and entityName,
        // while the intervals arrive as strings.
        assertEquals("初始化成功", h.answer().get("message"));
        assertEquals(9, TraceService.getInstance().trace.getServiceId());
        assertEquals("e-9", TraceService.getInstance().trace.getEntityName());
        // init alone must not leave the start-in-progress flag set, since KeepAliveTest shows the
        // keep-alive timer waits while it is set.
        assertFalse(MediaService.isStartingTrace);
    }

    @Test
    public void missingOptionsFallBackToDefaults() {
        // Null options still build a trace, with serviceId 0 and an empty entity name.
        h.module.init(null, h.callback);
        assertEquals(0, TraceService.getInstance().trace.getServiceId());
        assertEquals("", TraceService.getInstance().trace.getEntityName());
    }

    @Test
    public void startTraceStartsTraceGatherAndKeepAlive() {
        TraceService service = h.startTrace();
        // answers.get(0) is the first reply, the one from startTrace itself.
        assertEquals("已开启定位服务", h.answers.get(0).get("message"));
        assertTrue(h.events().contains("\"event\":\"onStartTrace\"") && h.events().contains("\"event\":\"onStartGather\""));
        assertTrue(service.isTraceStarted() && service.isGatherStarted);
        assertFalse(MediaService.isStartingTrace);
        // Besides trace and gather, startTrace leaves MediaService's player looping and playing
        // and the SDK service in the foreground with a notification.
        assertTrue(MediaService.getInstance().player.isLooping() && MediaService.getInstance().player.isPlaying());
        assertNotNull(shadowOf(h.service(LBSTraceService.class)).getLastForegroundNotification());
    }

    @Test
    public void startTraceWorkAppliesIntervalAndMode() {
        h.startTrace();
        h.module.startTraceWork(json("{locInterval:'10',defaultPackInterval:'60',locationMode:'Battery_Saving'}"), h.callback);
        h.idle(5);
        assertEquals("已开启定位服务", h.answer().get("message"));
        // Battery_Saving requests no GPS updates, only network ones, at locInterval seconds times
        // 1000, so '10' gives 10000 ms.
        assertTrue(shadowOf(h.locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals(10000, shadowOf(h.locationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis());
        // Calling startTraceWork on a running trace yields an event with errorNo 10006, a code
        // that TraceListenerTest.startTraceCodes shows still marks the trace started.
        assertTrue(h.events().contains("\"errorNo\":10006"));
    }

    @Test
    public void setTraceIntervalNeedsServiceAndPositiveWholeSeconds() {
        // Before init there is no service, so setting intervals fails.
        h.module.setTraceInterval(json("{locInterval:'5',defaultPackInterval:'30'}"), h.callback);
        assertEquals("设置失败", h.answer().get("message"));
        h.module.init(json("{serviceId:1,entityName:'car-1'}"), h.callback);
        h.module.setTraceInterval(json("{locInterval:'5',defaultPackInterval:'30'}"), h.callback);
        assertEquals("设置成功", h.answer().get("message"));
        // Replies carry success as the string 'false', and zero seconds is refused as not
        // positive.
        h.module.setTraceInterval(json("{locInterval:'0',defaultPackInterval:'30'}"), h.callback);
        assertEquals("false", h.answer().get("success"));
        // A value that does not parse as a whole number is refused too.
        h.module.setTraceInterval(json("{locInterval:'5',defaultPackInterval:'half'}"), h.callback);
        assertEquals("false", h.answer().get("success"));
    }

    @Test
    public void customTrackAttrsRideOnTheNextPoint() {
        h.startTrace();
        // Attributes are held until the next point, so of driver and plate only driver survives
        // the removal and rides on the fix.
        h.module.addCustomTrackAttr(json("{driver:'li',plate:'A1'}"), h.callback);
        h.module.removeCustomTrackAttr("plate", h.callback);
        h.fix(31.3, 121.5);
        JSONObject point = JSON.parseObject(h.answer().getString("tracePoints"));
        assertEquals("li", point.get("driver"));
        assertFalse(point.containsKey("plate"));
        // After clearing, adding an empty object adds nothing, so the next point shrinks to a
        // single entry.
        h.module.clearCustomTrackAttr(h.callback);
        h.module.addCustomTrackAttr(json("{}"), h.callback);
        h.fix(31.4, 121.5);
        assertEquals(1, JSON.parseObject(h.answer().getString("tracePoints")).size());
    }

    @Test
    public void customTrackAttrFailsWithoutGatheringOrService() {
        // With no service the call fails on the null check, and after init, with no gathering
        // running, the upload fails instead.
        h.module.addCustomTrackAttr(json("{driver:'li'}"), h.callback);
        assertEquals("service or json is null", h.answer().get("message"));
        h.module.init(json("{serviceId:1,entityName:'car-1'}"), h.callback);
        h.module.addCustomTrackAttr(json("{driver:'li'}"), h.callback);
        assertEquals("上传失败", h.answer().get("message"));
    }

    @Test
    public void queryRealTimeLocFiresThePointOfEachMode() {
        h.startTrace();
        // Modes 1 to 3 are queried in turn, idling after each so its answer and event arrive
        // before the next query.
        for (String mode : new String[]{"1", "2", "3"}) {
            h.module.queryRealTimeLoc(json("{mode:" + mode + "}"), h.callback);
            h.idle(0);
        }
        ConnectivityManager cm = (ConnectivityManager) h.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the last, optionless query runs with an internet-capable active network.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(),
                shadowOf(ShadowNetworkCapabilities.newInstance()).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
        h.module.queryRealTimeLoc(json("{}"), h.callback);
        h.idle(0);
        List<String> modes = new ArrayList<>();
        for (String event : h.events) {
            // Event strings are a name, a space and JSON, and 19 skips 'onQueryRealTimeLoc ' to
            // reach the JSON.
            if (event.startsWith("onQueryRealTimeLoc")) modes.add(JSON.parseObject(event.substring(19)).getString("locateMode"));
        }
        // Modes 2 and 3 report 'GPS定位', the label TraceListenerTest.locTypeLabels shows the entity
        // listener gives LocType.GPS, while mode 1 and the optionless query report 'gps'.
        assertEquals(List.of("gps", "GPS定位", "GPS定位", "gps"), modes);
        assertEquals("成功", h.answer().get("message"));
    }

    @Test
    public void queryPointAnswersTheLatestPoint() {
        h.startTrace();
        // Mode 1 answers with the latest point, and its longitude is also stored in the static
        // CurrentLocation.longitude.
        h.module.queryPoint(json("{mode:1}"), h.callback);
        h.idle(0);
        assertEquals("true", h.answer().get("success"));
        assertEquals(31.2, h.answer().getDoubleValue("latitude"), 1e-9);
        assertEquals(121.4, CurrentLocation.longitude, 1e-9);
    }

    @Test
    public void queryPointFailures() {
        // Without init there is no trace, so the query fails at once without needing an idle.
        h.module.queryPoint(json("{mode:2}"), h.callback);
        assertEquals("未开启轨迹", h.answer().get("message"));
        h.module.init(json("{serviceId:1,entityName:'car-1'}"), h.callback);
        h.module.queryPoint(json("{mode:2}"), h.callback);
        h.idle(0);
        assertEquals("false", h.answer().get("success"));
        // With no fix yet, the failing reply carries no coordinates.
        assertFalse(h.answer().containsKey("latitude"));
        h.grantAll();
        // A fix at exactly 0,0 is still refused, even with every permission granted.
        h.fix(0, 0);
        h.module.queryPoint(json("{mode:2}"), h.callback);
        h.idle(0);
        assertEquals("false", h.answer().get("success"));
    }

    @Test
    public void hasNeedPermissionsReportsTheThreeGrants() {
        h.module.hasNeedPermissions(null, h.callback);
        // The three grants come back as 'true' or 'false' strings and are compared as one whole
        // JSON object.
        assertEquals(json("{locationPermission:'false',backgroundLocationPermission:'false',batteryOptimizationPermission:'false'}"), h.answer());
        h.grantAll();
        h.module.hasNeedPermissions(null, h.callback);
        assertEquals(json("{locationPermission:'true',backgroundLocationPermission:'true',batteryOptimizationPermission:'true'}"), h.answer());
    }

    @Test
    public void requestNeedPermissionsAnswersAtOnceWhenAllGranted() {
        h.grantAll();
        h.module.requestNeedPermissions(null, h.callback);
        assertEquals("true", h.answer().get("batteryOptimizationPermission"));
        // With everything granted the reply comes at once, and no runtime permission request is
        // made.
        assertNull(shadowOf(h.page).getLastRequestedPermission());
    }

    @Test
    public void refusedBackgroundLocationFallsBackToTheSettingsPage() {
        // The flow goes from foreground location to background location to battery optimizations.
        // Result codes are not trusted, so the h.grant call before each result is what moves the
        // flow on.
        h.module.requestNeedPermissions(null, h.callback);
        ShadowActivity page = shadowOf(h.page);
        assertEquals(REQUEST_LOCATION_PERMISSION_CODE, page.getLastRequestedPermission().requestCode);
        h.grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        h.module.onRequestPermissionsResult(REQUEST_LOCATION_PERMISSION_CODE, new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Each permission result is followed by h.tap before the next request shows up.
        h.tap();
        assertEquals(REQUEST_BACKGROUND_LOCATION_PERMISSION_CODE, page.getLastRequestedPermission().requestCode);
        h.module.onRequestPermissionsResult(REQUEST_BACKGROUND_LOCATION_PERMISSION_CODE, new String[]{ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // A denied background grant sends the user to the app details settings page, started for
        // result under the background request code.
        h.tap();
        ShadowActivity.IntentForResult settings = page.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(REQUEST_BACKGROUND_LOCATION_PERMISSION_CODE, settings.requestCode);
        // No reply is sent while the flow is still going.
        assertTrue(h.answers.isEmpty());
        h.grant(ACCESS_BACKGROUND_LOCATION);
        // RESULT_CANCELED does not stop the flow, and because background location is now granted,
        // the battery optimization page comes next.
        h.module.onActivityResult(REQUEST_BACKGROUND_LOCATION_PERMISSION_CODE, Activity.RESULT_CANCELED, null);
        assertEquals(REQUEST_BATTERY_OPTIMIZATIONS_PERMISSION_CODE, page.getNextStartedActivityForResult().requestCode);
        shadowOf((PowerManager) h.app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(h.app.getPackageName(), true);
        h.module.onActivityResult(REQUEST_BATTERY_OPTIMIZATIONS_PERMISSION_CODE, Activity.RESULT_CANCELED, null);
        // The single reply comes only once all three are granted.
        assertEquals(json("{locationPermission:'true',backgroundLocationPermission:'true',batteryOptimizationPermission:'true'}"), h.answer());
    }

    @Test
    public void interruptedPermissionRequestsGoOnToTheSettingsPage() {
        h.module.requestNeedPermissions(null, h.callback);
        // Empty arrays, as from an interrupted request, are handled like a refusal, and the flow
        // still advances to the next step and then to the settings page.
        h.module.onRequestPermissionsResult(REQUEST_LOCATION_PERMISSION_CODE, new String[0], new int[0]);
        h.tap();
        assertEquals(REQUEST_BACKGROUND_LOCATION_PERMISSION_CODE, shadowOf(h.page).getLastRequestedPermission().requestCode);
        h.module.onRequestPermissionsResult(REQUEST_BACKGROUND_LOCATION_PERMISSION_CODE, new String[0], new int[0]);
        h.tap();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(h.page).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void gpsStatusLevelsAtTheirEdges() {
        h.grant(ACCESS_FINE_LOCATION);
        h.module.gpsStatus(null, h.callback);
        List<GpsStatus.Listener> listeners = ((ShadowGpsLocationManager) Shadow.extract(h.locationManager)).gpsStatusListeners;
        // Each round marks the first 'used' of 12 GPS satellites as used in fix. The counts 0, 1,
        // 2 and 3 map to levels 0 to 3, 7 maps to level 4 and 10 maps to level 5.
        for (int used : new int[]{0, 1, 2, 3, 7, 10}) {
            GnssStatus.Builder satellites = new GnssStatus.Builder();
            for (int svid = 1; svid <= 12; svid++) {
                satellites.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30, 45, 90, true, true, svid <= used, false, 0, false, 0);
            }
            ShadowGpsLocationManager.satellites = satellites.build();
            // listeners.get(0) is the one gpsStatus registered, and the satellite list is swapped
            // in before each change event.
            listeners.get(0).onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }
        assertEquals(List.of("onGps {\"gps\":0}", "onGps {\"gps\":1}", "onGps {\"gps\":2}", "onGps {\"gps\":3}",
                "onGps {\"gps\":4}", "onGps {\"gps\":5}"), h.events);
        h.module.stopGpsStatus(null, h.callback);
        assertEquals("关闭成功", h.answer().get("message"));
        // stopGpsStatus unregisters that listener.
        assertTrue(listeners.isEmpty());
    }

    @Test
    public void gpsLocationFiresEachFix() {
        h.grant(ACCESS_FINE_LOCATION);
        h.module.gpsStatus(null, h.callback);
        h.module.gpsLocation(null, h.callback);
        h.fix(31.2, 121.4);
        // Each fix reaches JS as an onGpsLocation event with its coordinates.
        assertTrue(h.events().startsWith("onGpsLocation") && h.events().contains("\"latitude\":31.2"));
        h.module.stopGpsLocation(null, h.callback);
        assertTrue(shadowOf(h.locationManager).getLocationUpdateListeners().isEmpty());
        h.module.stopGpsStatus(null, h.callback);
        assertTrue(((ShadowGpsLocationManager) Shadow.extract(h.locationManager)).gpsStatusListeners.isEmpty());
    }

    @Test
    public void gpsCallsWithoutFineLocationRegisterNothing() {
        // Without ACCESS_FINE_LOCATION, both calls return without registering any listener.
        h.module.gpsStatus(null, h.callback);
        h.module.gpsLocation(null, h.callback);
        assertTrue(((ShadowGpsLocationManager) Shadow.extract(h.locationManager)).gpsStatusListeners.isEmpty());
        assertTrue(shadowOf(h.locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void stopTraceStopsLauncherKeepAliveAndTrace() {
        TraceService service = h.startTrace();
        h.module.stopTrace(json("{}"), h.callback);
        // stopTrace does not answer yet: the only reply is still the one from startTrace, and
        // MediaService is marked as stopping.
        assertTrue(h.answers.size() == 1 && MediaService.isStoppingTrace);
        // Idling lets the stop finish, after which the reply arrives, the services list is empty
        // and the launcher is no longer running.
        h.idle(0);
        assertEquals(json("{success:'true',message:'已停止定位服务'}"), h.answer());
        assertFalse(service.isTraceStarted());
        assertTrue(h.services.isEmpty());
        assertFalse(MainLauncher.getInstance().isRunning);
    }

    @Test
    public void stopTraceWithExistFlagStopsGatherFirst() {
        h.startTrace();
        h.module.stopTrace(json("{existFlag:true}"), h.callback);
        h.idle(0);
        // With existFlag, gathering is stopped before the trace.
        assertTrue(h.events().indexOf("onStopGather") < h.events().indexOf("onStopTrace"));
        assertEquals("已停止定位服务", h.answer().get("message"));
    }

    @Test
    public void stopTraceWithStopServiceFlagStopsTheSdkServiceAtOnce() {
        h.startTrace();
        h.module.stopTrace(json("{stopServiceFlag:true}"), h.callback);
        // stopServiceFlag answers at once and stops LBSTraceService directly, and since no
        // stop-trace callback has run, the trace still counts as started.
        assertEquals("已停止定位服务", h.answer().get("message"));
        assertEquals(LBSTraceService.class.getName(), shadowOf(h.app).getNextStoppedService().getComponent().getClassName());
        assertTrue(TraceService.getInstance().isTraceStarted());
    }

    @Test
    public void stopTraceWithNoTraceAnswersAtOnce() {
        // With no trace running, stopTrace replies success at once and never sets the stopping
        // flag, so the keep-alive timer is not held back.
        h.module.stopTrace(json("{}"), h.callback);
        assertEquals("true", h.answer().get("success"));
        assertFalse(MediaService.isStoppingTrace);
    }

    @Test
    public void getTraceStateFollowsTheTrace() {
        h.module.getTraceState(null, h.callback);
        // Every state field is a string, and before any trace each flag is 'false' while success
        // is still 'true'.
        assertEquals(json("{isOpen:'false',isServiceRunning:'false',isTraceStarted:'false',success:'true',message:'未开启定位服务'}"), h.answer());
        h.startTrace();
        h.module.getTraceState(null, h.callback);
        assertEquals(json("{isOpen:'true',isServiceRunning:'true',isTraceStarted:'true',success:'true',message:'已开启定位服务'}"), h.answer());
    }
}
