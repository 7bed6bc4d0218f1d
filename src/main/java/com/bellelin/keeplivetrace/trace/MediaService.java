/*
 * Keep-alive service: on creation it loops a bundled silent clip and schedules a check every
 * minute on the main looper. Each check restarts the trace through the current TraceService when
 * the named LBSTraceService is not running and no start or stop is in progress, as the shared
 * static flags tell. start() clears the stop flag before starting the service. stop() cancels the
 * check, releases the player and stops the service, and onDestroy runs it too.
 */
package com.bellelin.keeplivetrace.trace;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.bellelin.keeplivetrace.R;
import com.bellelin.keeplivetrace.util.ServiceUtil;

/**
 * 保活服务：循环播放无声音频，并定时检查鹰眼服务，服务不在时重新开启轨迹
 */
public class MediaService extends Service {

    /**
     * 正在开启或停止轨迹时，定时器不重启轨迹
     */
    public static boolean isStartingTrace = false;
    public static boolean isStoppingTrace = false;

    /**
     * 60 000 ms between checks.
     */
    static final int INTERVAL = 1000 * 60;

    static MediaService INSTANCE;

    MediaPlayer player;

    Handler handler = new Handler(Looper.getMainLooper());

    Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            // Null until a TraceService has been constructed, and then the check only reschedules.
            TraceService service = TraceService.getInstance();
            if (!isStartingTrace && !isStoppingTrace && service != null
                    && !ServiceUtil.isServiceRunning(MediaService.this, "com.baidu.trace.LBSTraceService")) {
                service.startTrace();
            }
            // The task reschedules itself whether or not it restarted the trace, so it runs until
            // stop() removes it.
            handler.postDelayed(this, INTERVAL);
        }
    };

    public static void start(Context context) {
        // 新的一轮开始，停止标识复位
        isStoppingTrace = false;
        context.startService(new Intent(context, MediaService.class));
    }

    public static MediaService getInstance() {
        return INSTANCE;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        INSTANCE = this;
        // MediaPlayer.create returns null when the clip cannot be prepared; the timer still runs
        // then.
        player = MediaPlayer.create(this, R.raw.silent);
        if (player != null) {
            player.setLooping(true);
            player.start();
        }
        handler.postDelayed(checkTask, INTERVAL);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 停止播放器并取消定时器
     */
    public void stop() {
        handler.removeCallbacks(checkTask);
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        stop();
        // INSTANCE is cleared only if it still points here, so a newer instance is kept.
        if (INSTANCE == this) {
            INSTANCE = null;
        }
        super.onDestroy();
    }
}
