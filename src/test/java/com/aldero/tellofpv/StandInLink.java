package com.aldero.tellofpv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWifiInfo;

import com.aldero.tellofpv.views.JoystickView;

import java.net.BindException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import tello.StandInDrone;

/**
 * Test helper shared by the tests that fly the stand-in drone (stubs/test/java/tello): the phone's
 * Wi-Fi (Robolectric's WifiManager and WifiInfo shadows) reports an address in 127.0.0.x, the
 * TELLO_IP setting points at a stand-in on another address of the same /24, so that their
 * sockets (both use port 8889) don't clash, and TelloApp's own link connects to it. It also
 * gives those tests the screen's touches, the video surface and waiting while the app runs.
 */
public final class StandInLink {
    // Starts from the process id, so that runs side by side on one machine pick different addresses.
    private static int next = (int) (ProcessHandle.current().pid() % 100);
    private static String phoneIp;
    // the screens that the host shows, from their onResume to their onPause
    private static final List<Activity> shown = new ArrayList<>();

    private StandInLink() {
    }

    /** Starts a stand-in drone and returns once TelloApp's link is connected to it. */
    public static StandInDrone connect() throws Exception {
        StandInDrone drone = null;
        String droneIp = null;
        // a pair of addresses that no earlier stand-in still holds
        while (drone == null) {
            int n = 20 + 2 * (next++ % 100);
            phoneIp = "127.0.0." + n;
            droneIp = "127.0.0." + (n + 1);
            drone = new StandInDrone(droneIp);
            try {
                drone.start();
            } catch (BindException taken) {
                drone = null;
            }
        }
        pointAt(phoneIp, droneIp);
        // The list starts empty, so screens from an earlier test are not paused by this test's
        // disconnect.
        shown.clear();
        TelloApp.getInstance().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // A screen is in shown from onResume until onPause.
            public void onActivityResumed(Activity a) { shown.add(a); }
            public void onActivityPaused(Activity a) { shown.remove(a); }
            public void onActivityCreated(Activity a, Bundle state) { }
            public void onActivityStarted(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle state) { }
            public void onActivityDestroyed(Activity a) { }
        });
        try {
            waitFor("the link to connect", () -> TelloApp.getInstance().getDrone().isLinkReady());
        } catch (AssertionError e) {
            drone.stop();
            throw e;
        }
        return drone;
    }

    /**
     * The host's part: the phone's Wi-Fi on, reporting the address phone, and the app's TELLO_IP
     * setting pointing at the drone.
     */
    static void pointAt(String phone, String droneIp) throws Exception {
        phoneIp = phone;
        WifiManager wifi = (WifiManager) TelloApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(phoneIp));
        shadowOf(wifi).setConnectionInfo(info);
        // The app's link takes the drone's address from this setting.
        AppPrefs.storeString(AppPrefs.PrefKey.TELLO_IP.toString(), droneIp);
    }

    /** The address the phone's Wi-Fi reports. */
    public static String phoneIp() {
        return phoneIp;
    }

    /**
     * Waits up to 20 s for the condition. Meanwhile Robolectric's clock follows the real one, so
     * that the app's delayed messages (the link's watchdog, timers) run, and so does the main looper.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The limit is 20 s. A condition that already holds returns at once, without running the
        // looper.
        long last = System.currentTimeMillis(), end = last + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
            long now = System.currentTimeMillis();
            // The looper idles for the real time that passed, so messages posted with a delay run
            // once that time has gone by.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    /** Lets the app and its main looper run for the time. */
    public static void pause(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The wait goes through waitFor's 20 s limit, so a pause over 20000 ms fails with an
        // AssertionError.
        waitFor("a while", () -> System.currentTimeMillis() >= end);
    }

    /** One touch event on the view, as the screen hands it on. */
    public static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same, with no meta state.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // The event goes back to MotionEvent's pool and must not be used after this.
        e.recycle();
    }

    /** Deflects the activity's joystick by dx, dy radii from a touch in its half of the screen; 0, 0 lets go of it. */
    public static void stick(Activity activity, int id, float dx, float dy) {
        JoystickView v = activity.findViewById(id);
        // The touch lands in the stick's own half: a quarter of the width for joyL and three
        // quarters otherwise. For example, a width of 800 gives 200 or 600.
        float x = v.getWidth() * (id == R.id.joyL ? 0.25f : 0.75f), y = v.getHeight() / 2f;
        int r = v.getRadiusCircle();
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        // The move is in radii: dx = 0.5 with r = 100 moves 50 px. For 0, 0 an ACTION_UP at the
        // down point lets go.
        touch(v, dx == 0 && dy == 0 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x + dx * r, y + dy * r);
    }

    /** The host's part once a video view shows: Android creates its surface. */
    public static void createSurface(SurfaceView video) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(video).getFakeSurfaceHolder();
        // Only callbacks already registered hear surfaceCreated, so call this after the view has
        // added its callback.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
    }

    /**
     * Stops the app's link, as the app does 3 s after its screens pause, and the stand-in. The
     * screens still showing are paused first, as the host does when the app leaves, which ends
     * their HUD updaters; an updater's last refresh then runs here and not in the next test.
     */
    public static void disconnect(StandInDrone drone) {
        // The list is copied because each onPause removes its screen from shown during the loop.
        for (Activity a : new ArrayList<>(shown))
            ActivityThread.currentActivityThread().getInstrumentation().callActivityOnPause(a);
        if (drone != null) drone.stop();
        TelloApp.getInstance().shutdown();
        try {
            // 400 ms lets the messages posted by the pause and the shutdown run inside this test.
            pause(400);
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
