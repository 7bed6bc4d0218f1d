/*
 * Robolectric tests of the keep-alive side of tracing. MainLauncher keeps toasting while
 * permissions are missing and, once they are granted, starts LBSTraceService and MediaService a
 * single time, and stop drops its pending retry. A timer restarts a trace whose SDK service was
 * killed, unless MediaService is starting or stopping one. TraceService holds a wake lock only
 * while the screen is off. Each test gets a fresh Host, whose started list records service starts.
 */
package com.bellelin.keeplivetrace.trace;

import static com.bellelin.keeplivetrace.trace.Host.json;
import static org.junit.Assert.*;

import android.content.Intent;
import android.os.PowerManager;

import com.baidu.trace.LBSTraceService;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    Host h;

    @Before
    public void setUp() {
        h = new Host();
    }

    /**
     * Counts matches by equals, so a service started twice, as after a restart, gives 2.
     */
    int started(Class<?> type) {
        return Collections.frequency(h.started, type);
    }

    @Test
    public void launcherPollsUntilGrantedThenStartsOnce() {
        h.module.init(json("{serviceId:1,entityName:'car-1'}"), h.callback);
        MainLauncher launcher = new MainLauncher(h.page, h.module);
        launcher.start();
        h.idle(3);
        // Two toasts appear while permissions are still missing, and the latest is the
        // waiting-for-permission message.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("等待设置权限！", ShadowToast.getTextOfLatestToast());
        h.grantAll();
        h.idle(3);
        h.idle(9);
        // Polling went on past the grant, yet each service was started exactly once.
        assertEquals(1, started(LBSTraceService.class));
        assertEquals(1, started(MediaService.class));
        assertTrue(TraceService.getInstance().isTraceStarted());
    }

    @Test
    public void launcherStopDropsThePendingRetry() {
        h.module.init(json("{serviceId:1,entityName:'car-1'}"), h.callback);
        MainLauncher launcher = new MainLauncher(h.page, h.module);
        launcher.start();
        h.idle(0);
        // Stopping before the grant means any later MediaService start could only come from a
        // retry that survived stop.
        launcher.stop();
        h.grantAll();
        h.idle(9);
        assertEquals(0, started(MediaService.class));
    }

    @Test
    public void timerRestartsATraceWhoseServiceIsGone() {
        h.startTrace();
        h.kill(LBSTraceService.class);
        h.idle(60);
        // One start comes from startTrace and one from the timer after the kill.
        assertEquals(2, started(LBSTraceService.class));
    }

    @Test
    public void timerWaitsWhileStartingOrStopping() {
        h.startTrace();
        h.kill(LBSTraceService.class);
        // Each flag is set alone for one idle period, and neither period may bring a restart, so
        // the count stays at the one start from startTrace.
        MediaService.isStartingTrace = true;
        h.idle(60);
        MediaService.isStartingTrace = false;
        MediaService.isStoppingTrace = true;
        h.idle(60);
        assertEquals(1, started(LBSTraceService.class));
    }

    @Test
    public void wakeLockHeldWhileTheScreenIsOff() {
        TraceService service = h.startTrace();
        h.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        h.idle(0);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        h.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        h.idle(0);
        assertFalse(lock.isHeld());
        h.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        h.idle(0);
        // Unregistering while the screen is off must also release the lock, not only the screen-on
        // broadcast.
        service.unregisterWakeReceiver();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
