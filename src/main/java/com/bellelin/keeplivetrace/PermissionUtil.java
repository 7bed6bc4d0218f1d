/*
 * Checks and requests, from an Activity, the runtime location permissions, background location,
 * the foreground-service permission and the battery-optimization exemption, and shows a privacy
 * consent dialog. The request methods launch system prompts tagged with the request codes declared
 * here, so the user's answers arrive later in the Activity's result callbacks. Their own return
 * value only says whether anything had to be asked. The has-methods only read current state and
 * never prompt. Consent is kept in PreferenceUtil under the key permission_desc, written by
 * checkPermission and read by hasPermission.
 */
package com.bellelin.keeplivetrace;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限校验
 */
public class PermissionUtil {

    //请求方法参数
    public static final int REQUEST_LOCATION_PERMISSION_CODE = 60505;
    /**
     * Each prompt is started with one of these codes, which Android hands back with that prompt's
     * result.
     */
    public static final int REQUEST_BACKGROUND_LOCATION_PERMISSION_CODE = 200;
    public static final int REQUEST_BATTERY_OPTIMIZATIONS_PERMISSION_CODE = 300;

    /**
     * One result method per kind of prompt: foreground location, background location and battery
     * exemption.
     */
    public interface RequestPermissionCallback {
        void onRequestLocationResult(boolean result);

        void onRequestBackgroundLocationResult(boolean result);

        void onRequestBatteryOptimizationResult(boolean result);
    }


    public static boolean requestBatteryOptimization(Application application, Activity activity) {
        //白名单
        boolean result = true;
        // The battery-optimization exemption exists from API 23, so older versions report true
        // with no prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = application.getPackageName();
            PowerManager pm = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
            boolean isIgnoring = pm.isIgnoringBatteryOptimizations(packageName);
            // When the app is not exempt, the result is false even though the system dialog opens,
            // because the user's choice arrives only later through onActivityResult.
            if (!isIgnoring) {
                result = false;
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                try {
                    activity.startActivityForResult(intent, REQUEST_BATTERY_OPTIMIZATIONS_PERMISSION_CODE);
                } catch (Exception e) {
                    // If launching fails, the exception is logged and false is still returned.
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public static boolean hasBatteryOptimization(Application application, Activity activity) {
        //检查是否加入了白名单
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = application.getPackageName();
            PowerManager pm = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
            return pm.isIgnoringBatteryOptimizations(packageName);
        }
        return true;
    }

    public static boolean requestBackgroundLocationPermission(Activity activity) {
        boolean result = false;
        ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        Log.i("dd的点点滴滴:--------", activity.getApplicationContext().getApplicationInfo().targetSdkVersion + "");
        // From API 29 background location is granted separately. When it is missing, a dialog asks
        // the user to choose always-allow, and only its confirm button sends the request, so
        // dismissing the dialog asks nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            result = (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
            if (!result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("需要提供后台位置权限，请选择始终允许！")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION
                                        , Manifest.permission.ACCESS_BACKGROUND_LOCATION
                                }, REQUEST_BACKGROUND_LOCATION_PERMISSION_CODE
                                );
                            }
                        });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        } else {
            // Below API 29 the request is sent at once without the dialog, and false is returned
            // even if location is already granted.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION
                    , Manifest.permission.ACCESS_BACKGROUND_LOCATION
            }, REQUEST_BACKGROUND_LOCATION_PERMISSION_CODE
            );
        }
        return result;
    }

    public static boolean hasBackgroundLocationPermission(Activity activity) {
        // Before API 29 there is no separate background grant, so this is true there.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @return true 表示不需要弹出requestPermissions请求允许权限窗口，
     * false表示需要弹窗
     */
    public static boolean requestPermissions(Activity activity) {
        List<String> requestPermissionList = new ArrayList<String>();
        // Runtime permissions start at API 23. The missing ones are collected and requested
        // together, so each call shows at most one prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionUtil.isNeedRequestPermissions(activity, requestPermissionList)) {
            activity.requestPermissions(requestPermissionList.toArray(new String[requestPermissionList.size()]), REQUEST_LOCATION_PERMISSION_CODE);
            return false;
        }
        return true;
    }

    /**
     * 是否需要请求权限
     */
    public static boolean isNeedRequestPermissions(Activity context) {
        // Only the boolean matters here, so a throwaway list collects the missing permissions.
        return isNeedRequestPermissions(context, new ArrayList<String>());
    }

    /**
     * 是否需要请求权限
     *
     * @param requestPermissionList 回参：需要申请的权限会加入其中
     */
    private static boolean isNeedRequestPermissions(Activity context, List<String> requestPermissionList) {
        // Adds missing permissions in a fixed order: fine location, coarse location, then from API
        // 28 the foreground-service permission. Returns true when at least one was added.
        PermissionUtil.addPermission(context, requestPermissionList, Manifest.permission.ACCESS_FINE_LOCATION);
        PermissionUtil.addPermission(context, requestPermissionList, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PermissionUtil.addPermission(context, requestPermissionList, Manifest.permission.FOREGROUND_SERVICE);
        }
        return requestPermissionList.size() > 0;
    }

    /**
     * 向集合中添加需要申请的权限
     */
    private static void addPermission(Activity context, List<String> requestPermissionList, String permission) {
        // Context.checkSelfPermission exists only from API 23; below it nothing is added, so
        // callers see no permission as missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && PackageManager.PERMISSION_GRANTED != context.checkSelfPermission(permission)) {
            requestPermissionList.add(permission);
        }
    }

    /**
     * 是否有必要的权限
     */
    public static boolean hasNeedRequestPermissions(Activity context) {
        // Checks fine and coarse location only, so on API 28+ it can be true while
        // isNeedRequestPermissions still reports the foreground-service permission as missing.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || (PackageManager.PERMISSION_GRANTED == context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                && PackageManager.PERMISSION_GRANTED == context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION));
    }

    public static boolean hasPermission(Activity activity) {
        // Stays false until the user has pressed agree in the checkPermission dialog.
        return PreferenceUtil.getBoolean(activity, "permission_desc", false);
    }

    public static void checkPermission(Activity activity) {
        // Only a stored true skips the dialog; a stored disagree or no entry shows it again on
        // every call.
        if (PreferenceUtil.contains(activity, "permission_desc")) {
            if (PreferenceUtil.getBoolean(activity, "permission_desc", false)) {
                return;
            }
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("提示: ");
        TextView tv = new TextView(activity);
        tv.setText(R.string.privacy_permission_desc);
        // Makes links in the resource text clickable.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setPadding(50, 30, 50, 10);
        builder.setView(tv);
        builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PreferenceUtil.putBoolean(activity, "permission_desc", true);
                dialog.cancel();
            }
        });
        builder.setNegativeButton("不同意", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PreferenceUtil.putBoolean(activity, "permission_desc", false);
                dialog.cancel();
            }
        });
        // The dialog cannot be dismissed with back or an outside touch, so one of the two buttons
        // is the only way out.
        builder.setCancelable(false);
        builder.show();
    }

}
