/*
 * Polls on the constructing thread's Looper every three seconds until no location permission is
 * missing, then starts tracing through TraceService and starts MediaService. start() posts run()
 * once, run() reposts itself while permissions are missing and isRunning holds, and stop() clears
 * any pending post. Each constructor call replaces the static INSTANCE returned by getInstance().
 */
package com.bellelin.keeplivetrace.trace;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bellelin.keeplivetrace.PermissionUtil;

/**
 * 活动主页面主调度
 */
public class MainLauncher implements Runnable {
    public String entityName = "";
    public long serviceId = 0;
    static MainLauncher INSTANCE;

    static final int INTERVAL = 1000 * 3;

    Activity activity;
    boolean isRunning = false;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so MainLauncher must be
     * built on a thread that has one.
     */
    MyHandler myHandler = new MyHandler();
    TraceUpdater updater;

    public MainLauncher(Activity activity, TraceUpdater updater) {
        INSTANCE = this;
        this.activity = activity;
        this.updater = updater;
    }


    static class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    public static MainLauncher getInstance() {
        return INSTANCE;
    }

    public Activity getActivity() {
        return activity;
    }

    public void start() {
        if (isRunning == false) {
            isRunning = true;
            myHandler.post(this);
        }
    }

    public void stop() {
        if (isRunning) {
            isRunning = false;
            myHandler.removeCallbacks(this);
        }
    }

    @Override
    public void run() {


        // Success does not repost, which ends the loop, but isRunning stays true, so start() does
        // nothing until stop() is called.
        if (PermissionUtil.isNeedRequestPermissions(activity) == false) {
            MainReceiver.send(activity, "权限满足，开启服务！");

            TraceService traceService = TraceService.getInstance();
            // Without a TraceService instance tracing is skipped, yet MediaService is still
            // started.
            if (traceService != null) {
                traceService.initListener(activity, updater);
                traceService.startTrace();
            }
            Log.d("MainLauncher", "MediaService.start");
            MediaService.start(activity);
        } else {
            if (isRunning) {
                MainReceiver.send(activity, "等待设置权限！");
                myHandler.postDelayed(this, INTERVAL);
            }
        }
    }
}
