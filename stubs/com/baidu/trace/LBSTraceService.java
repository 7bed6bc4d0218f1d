// Stand-in for the Baidu trace SDK (com.baidu.trace, not served; the real one talks to Baidu's cloud service):
// the service that keeps a started trace running, in the foreground with the trace's notification.
package com.baidu.trace;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class LBSTraceService extends Service {
    static final String EXTRA_NOTIFICATION = "notification";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = intent == null ? null : intent.getParcelableExtra(EXTRA_NOTIFICATION);
        if (notification != null) {
            startForeground(1, notification);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
