/*
 * Reports whether the device has a usable network right now. It picks the check by Android version
 * and treats any failure as no network.
 */
package com.bellelin.keeplivetrace.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

public class NetUtil {
    private static final String TAG = "BaiduTraceSDK_V3";

    /**
     * 网络状态是否可用
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return false;
            } else {


                // On Android 10 and above, the active network's capabilities must include internet
                // access; a missing network or null capabilities yields false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    Network network = connectivityManager.getActiveNetwork();
                    NetworkCapabilities networkCapabilities =
                        connectivityManager.getNetworkCapabilities(network);

                    return (networkCapabilities != null
                        && networkCapabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_INTERNET));
                } else {

                    // Older versions require the active NetworkInfo to be both connected and
                    // available.
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    return (networkInfo != null && networkInfo.isConnected()
                        && networkInfo.isAvailable());
                }
            }
        } catch (Exception e) {
            // Any exception raised during the check is logged and reported as no network.
            Log.e(TAG, "current network is not available");
            return false;
        }
    }
}
