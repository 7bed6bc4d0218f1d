/*
 * Robolectric tests of the helper classes: privacy consent and preferences, MD5, the shared thread
 * pool, service and process lookups, network availability, and CommonUtil and RandomUtil. Most
 * tests set system state through shadows on the application context and then check a single
 * helper's answer.
 */
package com.bellelin.keeplivetrace.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.TextView;

import com.baidu.trace.b.f;
import com.bellelin.keeplivetrace.PermissionUtil;
import com.bellelin.keeplivetrace.PreferenceUtil;
import com.bellelin.keeplivetrace.R;
import com.bellelin.keeplivetrace.trace.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    Context app = RuntimeEnvironment.getApplication();

    @Test
    public void privacyConsentIsAskedUntilAgreed() {
        // Nulls the static preferences field so it is set up afresh for this test rather than
        // carried over from another.
        ReflectionHelpers.setStaticField(PreferenceUtil.class, "preferences", null);
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionUtil.checkPermission(page);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page.getString(R.string.privacy_permission_desc), ((TextView) shadowOf(dialog).getView()).getText().toString());
        // Refusing keeps consent off, and the next check asks again with a new dialog.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling runs what the click posted to the main looper before consent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PermissionUtil.hasPermission(page));
        PermissionUtil.checkPermission(page);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, again);
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PermissionUtil.hasPermission(page));
        PermissionUtil.checkPermission(page);
        // Once consent is given, checking shows no further dialog, so the latest dialog is still
        // the one agreed to.
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void preferencesStoreAndReadBack() {
        ReflectionHelpers.setStaticField(PreferenceUtil.class, "preferences", null);
        // A missing key returns the given default.
        assertEquals("none", PreferenceUtil.getString(app, "k", "none"));
        PreferenceUtil.putString(app, "k", "v");
        assertEquals("v", PreferenceUtil.getString(app, "k", "none"));
        assertTrue(PreferenceUtil.contains(app, "k"));
    }

    @Test
    public void md5OfAKnownText() {
        // The expected value is the standard lower-case hex MD5 digest of 'abc'.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.md5("abc"));
    }

    @Test
    public void byteOrderConversions() {
        assertEquals(513, f.a(new byte[]{1, 2}));
        assertEquals(0, f.a((byte[]) null));
        assertEquals("10000101", f.a((byte) 0x85));
        assertEquals((short) 0x12ff, f.a(new byte[]{0x12, (byte) 0xff}, 9));
        assertEquals(0, f.a(new byte[]{0x12}, 0));
        assertEquals(4278190081L, f.b(new byte[]{(byte) 0xff, 0, 0, 1, 7}, 0));
        assertEquals(0, f.b(new byte[]{1, 2, 3}, 0));
        assertEquals("中文", f.b(f.a("中文")));
    }

    @Test
    public void macAndHexConversions() {
        assertArrayEquals(new byte[]{0x20, (byte) 0xcf, 0x30, 0, 0, 0}, f.b("20:cf:30"));
        assertArrayEquals(new byte[]{0x20, 0, 0, 0, 0, 0}, f.b("20:zz:30"));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, f.b("1:2:3:4:5:6:7"));
        assertEquals("a:5", f.c(new byte[]{0x0a, 0x05}));
        assertEquals("", f.c(new byte[0]));
        assertArrayEquals(new byte[]{(byte) 0xab}, f.c("aBc"));
        assertEquals("20cf309bbe7c", f.d(new byte[]{32, -49, 48, -101, -66, 124}));
    }

    @Test
    public void threadPoolsAreReusedAndBounded() throws Exception {
        // createMainPool returns the same pool on each call.
        ThreadManager.ThreadPoolProxy pool = ThreadManager.getInstance().createMainPool();
        assertSame(pool, ThreadManager.getInstance().createMainPool());
        CountDownLatch release = new CountDownLatch(1);
        Runnable blocked = () -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        };
        // With every task blocked, 25 are accepted in all, counting running and queued ones, and
        // the 26th is rejected.
        for (int i = 0; i < 25; i++) pool.execute(blocked);
        try {
            pool.execute(blocked);
            fail();
        } catch (RejectedExecutionException expected) {
        } finally {
            // The latch is released in finally so the blocked threads end even when the rejection
            // check fails.
            release.countDown();
        }
    }

    @Test
    public void serviceAndProcessLookups() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName(app, "a.B");
        shadowOf(am).setServices(List.of(service));
        // A service counts as running only when its class name matches.
        assertTrue(ServiceUtil.isServiceRunning(app, "a.B"));
        assertFalse(ServiceUtil.isServiceRunning(app, "a.C"));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("app:remote", android.os.Process.myPid(), null);
        shadowOf(am).setProcesses(List.of(process));
        assertTrue(ServiceUtil.isProcessRunning(app, "app:remote"));
        // The process whose pid equals this one's gives the current process name.
        assertEquals("app:remote", ServiceUtil.getProcessName(app));
        // Only a name matching a running process reaches killBackgroundProcesses, which the shadow
        // records as the background package.
        ServiceUtil.killProcess(app, "app:other");
        assertNull(shadowOf(am).getBackgroundPackage());
        ServiceUtil.killProcess(app, "app:remote");
        assertEquals("app:remote", shadowOf(am).getBackgroundPackage());
    }

    @Test
    public void networkNeedsTheInternetCapability() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the internet capability on the active network, it reports no network.
        assertFalse(NetUtil.isNetworkAvailable(app));
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), shadowOf(ShadowNetworkCapabilities.newInstance()).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
        assertTrue(NetUtil.isNetworkAvailable(app));
    }

    @Test
    public void commonUtilZeroPointAndTimeOfDay() {
        assertTrue(CommonUtil.isZeroPoint(0, 0));
        assertFalse(CommonUtil.isZeroPoint(0, 1));
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
        try {
            // 65000 ms is 00:01:05 UTC, which reads 08:01:05 in GMT+8, so the result follows the
            // default time zone.
            assertEquals("08:01:05", CommonUtil.getHMS(65000));
        } finally {
            // The default zone is restored so other tests keep theirs.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void randomUtilCountsUp() {
        // Java evaluates the left operand first, so the second call must return the first value
        // plus one.
        assertEquals(RandomUtil.getInt() + 1, RandomUtil.getInt());
    }
}
