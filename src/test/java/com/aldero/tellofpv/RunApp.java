package com.aldero.tellofpv;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import tello.StandInDrone;

/**
 * Runs the app in its host, as the README shows (not a test: it asserts nothing):
 * mvn -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false -Drun.seconds=20
 * Robolectric has built TelloApp from the manifest; the host's part is the stand-in drone on
 * 127.0.0.1, the phone's Wi-Fi on 127.0.0.2, its battery, GPS status and a landscape screen. MainActivity then starts as Android starts it and
 * runs for run.seconds; the run prints what the main screen shows and saves target/run-app.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w732dp-h412dp-land", shadows = CameraCompassActivityTest.GpsStatusLocationManager.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        StandInDrone drone = new StandInDrone("127.0.0.1");
        drone.start();
        StandInLink.pointAt("127.0.0.2", "127.0.0.1");
        BatteryManager battery = (BatteryManager) TelloApp.getInstance().getSystemService(Context.BATTERY_SERVICE);
        // The phone's battery level is set before MainActivity starts, so the screen has a level
        // from its first reading.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // run.seconds defaults to 20. For example, -Drun.seconds=5 puts end 5000 ms after the
        // start.
        long last = System.currentTimeMillis(), end = last + 1000L * Integer.getInteger("run.seconds", 20);
        while (last < end) {
            Thread.sleep(50);
            long now = System.currentTimeMillis();
            // Robolectric's clock moves on by the real time that passed, so the app's delayed
            // messages run when they would on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }

        System.out.println("link: " + TelloApp.getInstance().getDrone().getLink().getState());
        print(main.getWindow().getDecorView());
        // startupStep is private and is read by name, so renaming that field makes this throw
        // NoSuchFieldException.
        Field step = MainActivity.class.getDeclaredField("startupStep");
        step.setAccessible(true);
        // This is null when MainActivity has started no activity for a result.
        ShadowActivity.IntentForResult waiting = shadowOf(main).getNextStartedActivityForResult();
        System.out.println("start-up step: " + step.get(main) + (waiting == null ? ""
                : ", waiting for " + waiting.intent.getComponent().getShortClassName()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may already be dismissed, and then this prints none.
        System.out.println("dialog: " + (dialog == null || !dialog.isShowing() ? "none" : shadowOf(dialog).getTitle()));

        View decor = main.getWindow().getDecorView();
        // The decor has a size only because the looper has run its layout. A zero width or height
        // makes createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        // The path is relative to the working directory, and target must already exist or
        // FileOutputStream throws.
        File png = new File("target", "run-app.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        // Disconnecting comes after the printout and the screenshot, so both show the link as it
        // was during the run.
        StandInLink.disconnect(drone);
    }

    // each shown text of the screen, under its view's id
    private static void print(View v) {
        // isShown is false if this view or any ancestor is hidden, so the whole hidden subtree is
        // skipped.
        if (!v.isShown()) return;
        // Only views with an id are printed, because getResourceEntryName throws for NO_ID.
        if (v instanceof TextView && v.getId() != View.NO_ID && ((TextView) v).getText().length() > 0)
            System.out.println("  " + v.getResources().getResourceEntryName(v.getId()) + ": "
                    + ((TextView) v).getText().toString().trim().replace("\n", " / "));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
