/*
 * Static get and put helpers over one private SharedPreferences file named share_data, opened once
 * and then reused for every call.
 */
package com.bellelin.keeplivetrace;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences存取工具类
 */
public class PreferenceUtil {
    private static final String FILLNAME = "share_data";
    private static SharedPreferences preferences;

    /**
     * Synchronized so that concurrent first calls open the file only once; the application context
     * keeps the cached instance from holding an Activity.
     */
    private static synchronized SharedPreferences getInstance(Context context) {
        if (preferences == null) {
            preferences = context.getApplicationContext()
                    .getSharedPreferences(FILLNAME, Context.MODE_PRIVATE);
        }
        return preferences;
    }


    public static void putString(Context context, String key, String value) {
        // apply() updates memory at once and writes to disk in the background, so a following get
        // sees the new value.
        getInstance(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getInstance(context).getString(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, Boolean value) {
        getInstance(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, Boolean defaultValue) {
        return getInstance(context).getBoolean(key, defaultValue);
    }

    public static boolean contains(Context context, String key) {
        return getInstance(context).contains(key);
    }

}
