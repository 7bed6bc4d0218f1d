/*
 * Shows status messages as short toasts. send() puts the text under the message extra in an
 * explicit broadcast addressed to this receiver class, and onReceive reads that extra back and
 * displays it.
 */
package com.bellelin.keeplivetrace.trace;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * 状态消息广播，收到后以 Toast 显示
 */
public class MainReceiver extends BroadcastReceiver {

    static final String EXTRA_MESSAGE = "message";

    public static void send(Context context, String message) {
        // 显式广播，只发给本应用的 MainReceiver
        Intent intent = new Intent(context, MainReceiver.class);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, intent.getStringExtra(EXTRA_MESSAGE), Toast.LENGTH_SHORT).show();
    }
}
