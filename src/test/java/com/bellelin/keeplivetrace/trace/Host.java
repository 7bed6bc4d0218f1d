/*
 * Test fixture standing in for the host page and the device. It builds an activity and a
 * KeepLiveTrace module whose events and callback answers are recorded in lists. It also clears the
 * static singletons and flags the trace classes share, so each test starts fresh. idle advances
 * the main looper and then plays the system's part for services: it creates each started service
 * once, sends it start commands, destroys stopped or self-stopped ones and publishes the survivors
 * to ActivityManager. startTrace, tap and fix script the user and the GPS, while answer, events
 * and service read back what happened.
 */
package com.bellelin.keeplivetrace.trace;

import static android.Manifest.permission.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bellelin.keeplivetrace.KeepLiveTrace;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The uni-app host and the device, for the tests. */
class Host {
    final Activity page = Robolectric.buildActivity(Activity.class).setup().get();
    final Application app = page.getApplication();
    final KeepLiveTrace module = new KeepLiveTrace();
    final List<String> events = new ArrayList<>();
    final List<JSONObject> answers = new ArrayList<>();
    /**
     * Every answer is cast to JSONObject; a module answer of any other type throws here.
     */
    final UniJSCallback callback = data -> answers.add((JSONObject) data);
    final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Live service controllers keyed by class, in start order.
     */
    final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Records every start, repeats included, so tests can count restarts.
     */
    final List<Class<?>> started = new ArrayList<>();

    Host() {
        // Static fields survive between tests in the same JVM, so they are reset before the module
        // runs.
        TraceService.INSTANCE = null;
        MainLauncher.INSTANCE = null;
        MediaService.INSTANCE = null;
        MediaService.isStartingTrace = false;
        MediaService.isStoppingTrace = false;
        // Every clip is reported as a day long, as in the example.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(86_400_000, 0));
        module.mUniSDKInstance = new UniSDKInstance(page, (event, params) -> events.add(event + " " + JSON.toJSONString(params)));
    }

    static JSONObject json(String text) {
        return JSON.parseObject(text);
    }

    JSONObject answer() {
        // The latest answer; throws when none has arrived.
        return answers.get(answers.size() - 1);
    }

    String events() {
        return String.join("\n", events);
    }

    void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    void grantAll() {
        grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION, FOREGROUND_SERVICE);
        // Also exempts the package from battery optimisation, so no settings screen is needed.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    /** startTrace with all granted: the trace runs, gathers, and has a point. */
    TraceService startTrace() {
        grantAll();
        // Intervals are passed as strings, the form setIntervalOption parses.
        module.startTrace(json("{serviceId:1,entityName:'car-1',locInterval:'5',defaultPackInterval:'30'}"), callback);
        // Runs the services the call started before the first fix arrives.
        idle(5);
        fix(31.2, 121.4);
        return TraceService.getInstance();
    }

    /** Runs the main looper for the given seconds, and the services that were started or stopped. */
    void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = serviceClass(intent);
            started.add(type);
            // Built with a null intent and created once per class; each start sends its own intent
            // with flags 0 and startId 1.
            services.computeIfAbsent(type, t -> Robolectric.buildService(type, null).create()).withIntent(intent).startCommand(0, 1);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            kill(serviceClass(intent));
        }
        // destroy() returns the controller, so the && only sequences the destroy of self-stopped
        // services.
        services.values().removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);
        publish();
        // Runs what the service lifecycle calls posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What ActivityManager reports as running. */
    void publish() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<?> type : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, type);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /** The user taps the positive button of the dialog shown last. */
    void tap() {
        // Throws when no dialog has been shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Simulates the system killing the service; publishing right away means ActivityManager no
     * longer lists it.
     */
    void kill(Class<?> type) {
        ServiceController<? extends Service> service = services.remove(type);
        if (service != null) service.destroy();
        publish();
    }

    <T extends Service> T service(Class<T> type) {
        // Throws when the class is not running.
        return type.cast(services.get(type).get());
    }

    /** The device's GPS gives a fix, 5 s after the last. */
    void fix(double latitude, double longitude) {
        // The 5 s advance before each fix keeps successive fixes spaced apart in time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
