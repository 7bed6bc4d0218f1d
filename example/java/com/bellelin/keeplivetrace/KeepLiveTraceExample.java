/*
 * Drives the KeepLiveTrace module under Robolectric as a host page would. It builds an activity
 * and gives the module a UniSDKInstance whose event sink prints each event. It then reads the
 * calls file line by line, invokes each named call by reflection and lets the simulated device
 * answer. The device step repeats passes until one acts on nothing: each pass feeds a GPS fix,
 * advances the main looper, taps dialogs, grants permission requests, answers settings screens and
 * runs started or stopped services. It then reports satellites to the registered GPS status
 * listeners. lastRequest and services carry state from one call to the next.
 */
package com.bellelin.keeplivetrace;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.uts.UTSAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the uni-app host's part for the module: a page, the JS calls of a calls file
 * (-Dcalls=..., one "name json" a line), and the device's part that the calls need (the user grants
 * what is asked, a GPS fix, the services run). Prints each callback answer and each global event.
 */
@RunWith(RobolectricTestRunner.class)
public class KeepLiveTraceExample {

    Activity page;
    Application app;
    KeepLiveTrace module;
    /**
     * Robolectric keeps returning the last permission request, so the one already answered is
     * remembered here and compared by identity.
     */
    ShadowActivity.PermissionsRequest lastRequest;
    /**
     * Live service controllers keyed by class name, in start order; each is created once, reused
     * for later start commands and removed when stopped.
     */
    Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so dialogs and permission
        // requests have a shown page to come from.
        page = Robolectric.buildActivity(Activity.class).setup().get();
        app = page.getApplication();
        UTSAndroid.INSTANCE.setAppContext(page);
        module = new KeepLiveTrace();
        // the device plays the sounds it is given (as long clips: Robolectric's emulated loop of a
        // short clip keeps the main looper from ever going idle)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(86_400_000, 0));
        module.mUniSDKInstance = new UniSDKInstance(page,
                (event, params) -> System.out.println("  event " + event + " " + JSON.toJSONString(params)));
        // The path comes from the calls system property, defaulting to example/calls.txt; blank
        // lines are skipped.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            if (line.trim().isEmpty()) continue;
            // Limit 2 keeps spaces inside the JSON argument: "startTrace {serviceId:1,
            // entityName:'a'}" gives the name startTrace and the rest as one argument; a bare name
            // gets a null argument.
            String[] parts = line.trim().split("\\s+", 2);
            System.out.println("> " + line.trim());
            call(parts[0], parts.length > 1 ? JSON.parse(parts[1]) : null);
            // The device answers after every call, so dialogs, requests and services the call
            // caused are settled before the next line.
            device();
        }
    }

    /**
     * Looks first among the module's public UniJSMethod methods, where one-parameter methods get
     * only the callback and others get the argument and then the callback. Failing that, it tries
     * static methods of IndexKt, spreading a JSON array argument as the parameters, or passing
     * none when it is null. The first method whose name matches is taken.
     */
    void call(String name, Object arg) throws Exception {
        UniJSCallback callback = data -> System.out.println("  answer " + JSON.toJSONString(data));
        for (Method method : KeepLiveTrace.class.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                method.invoke(module, method.getParameterCount() == 1 ? new Object[]{callback} : new Object[]{arg, callback});
                return;
            }
        }
        for (Method method : Class.forName("uts.sdk.modules.utsLogUtils.IndexKt").getMethods()) {
            if (method.getName().equals(name)) {
                method.invoke(null, arg == null ? new Object[0] : ((JSONArray) arg).toArray());
                return;
            }
        }
        // An unknown name is only reported, so the rest of the calls file still runs.
        System.out.println("  no such call: " + name);
    }

    /** The user, the system and the GPS answer until nothing is left to answer. */
    void device() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        boolean acted = true;
        // Passes repeat while any step acted, since the module may answer one grant or result by
        // asking for something else.
        while (acted) {
            acted = false;
            // A new fix is built each pass, stamped with the current wall and elapsed times so it
            // reads as fresh.
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(31.2304);
            fix.setLongitude(121.4737);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(fix);
            // Advances the clock 5 s and runs what falls due, delivering the fix and any delayed
            // work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Only a dialog still showing is tapped; a dismissed latest dialog does not count as
            // action.
            if (dialog != null && dialog.isShowing()) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                acted = true;
            }
            ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
            if (request != null && request != lastRequest) {
                lastRequest = request;
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                // Every requested permission is granted and reported back under the request's own
                // code.
                module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                acted = true;
            }
            // Taking the next started activity consumes it, so each settings screen is answered
            // once.
            ShadowActivity.IntentForResult settings = shadowOf(page).getNextStartedActivityForResult();
            if (settings != null) {
                // The battery-optimisation request marks the package as exempt. Any other screen
                // opened for a result is treated as the background-location page and grants that
                // permission.
                if (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(settings.intent.getAction())) {
                    shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
                } else {
                    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                }
                module.onActivityResult(settings.requestCode, Activity.RESULT_OK, null);
                acted = true;
            }
            acted |= runServices();
        }
        // 8 of the satellites in view are used in the fix
        GnssStatus.Builder satellites = new GnssStatus.Builder();
        // Twelve GPS satellites, svids 1 to 12, each with 30 dB-Hz, 45° elevation, 90° azimuth,
        // ephemeris and almanac.
        for (int svid = 1; svid <= 12; svid++) {
            satellites.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30, 45, 90, true, true, svid <= 8, false, 0, false, 0);
        }
        // The static field is what the shadow's getGpsStatus builds its status from.
        ShadowGpsLocationManager.satellites = satellites.build();
        // Shadow.extract yields the custom shadow only when it is the configured shadow for
        // LocationManager; each registered listener is told the satellite status changed.
        for (GpsStatus.Listener listener : ((ShadowGpsLocationManager) Shadow.extract(locationManager)).gpsStatusListeners) {
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }
        // Runs whatever the listeners posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    boolean runServices() {
        boolean acted = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            try {
                if (!services.containsKey(name)) {
                    // A service is built with its first intent and created once; later starts of
                    // the same class reuse it.
                    services.put(name, Robolectric.buildService((Class<Service>) Class.forName(name), intent).create());
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Each start sends flags 0 and startId 1.
            services.get(name).withIntent(intent).startCommand(0, 1);
            acted = true;
        }
        // A stop for a class not in the map still counts as action.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> stopped = services.remove(intent.getComponent().getClassName());
            if (stopped != null) stopped.destroy();
            acted = true;
        }
        // Services that stopped themselves are destroyed and dropped. destroy() returns the
        // controller, so the && only sequences the destroy.
        services.values().removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (ServiceController<? extends Service> service : services.values()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, service.get().getClass());
            running.add(info);
        }
        // ActivityManager then lists exactly the services still alive, so code that checks for
        // running services sees them.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
        // True only when a start or stop intent was handled; self-stops alone do not count.
        return acted;
    }
}
