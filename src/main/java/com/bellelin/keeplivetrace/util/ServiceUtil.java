/*
 * Asks the ActivityManager whether a service or process with a given name is running, what this
 * process is named, and to kill background processes by name.
 */
package com.bellelin.keeplivetrace.util;

import android.app.ActivityManager;
import android.content.Context;

// service 是否在运行

public class ServiceUtil {
    /**
     * Compares the full class name of each running service, looking at no more than the first 100
     * that the system returns.
     */
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo serviceInfo : activityManager.getRunningServices(100)) {
            if (serviceInfo.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses an exact, case-sensitive comparison against each running process name.
     */
    public static boolean isProcessRunning(Context context, String processName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
            if (process.processName.equals(processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calls killBackgroundProcesses once for each running process with that name; if none matches,
     * nothing happens.
     */
    public static void killProcess(Context context, String processName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
            if (process.processName.equals(processName)) {
                activityManager.killBackgroundProcesses(processName);
            }
        }
    }

    /**
     * Finds the running process whose pid equals this process's pid and returns its name, or an
     * empty string if none matches.
     */
    public static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
            if (process.pid == pid) {
                return process.processName;
            }
        }

        return "";
    }


}
