package com.aldero.tellofpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldero.tellofpv.flightlog.Flight;
import com.aldero.tellofpv.flightlog.FlightLogActivity;
import com.aldero.tellofpv.flightlog.FlightTuple;
import com.aldero.tellofpv.util.Util;
import com.android.billingclient.api.d;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tello.StandInDrone;

/**
 * The vGPS screen as the drawer opens it (start-up stays short of the licence check): Buy is
 * refused until the trial has run and while the store answers unpaid, Test starts the trial and
 * the main screen's GPS controls follow, Restore explains, and a purchase (the store stand-in set
 * paid here) is applied.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseVgpsActivityTest {
    private StandInDrone standIn;
    private MainActivity main;
    private ActivityController<MainActivity> mainController;
    private Intent vgpsIntent;

    @Before
    public void setUp() throws Exception {
        // a phone with a compass; the app may use its position
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The vGPS screen takes its heading from this sensor (see openVgps).
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        standIn = StandInLink.connect();
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        // the EULA agreed (unless an earlier run did): start-up takes the granted location
        ShadowActivity.IntentForResult eula = shadowOf(main).getNextStartedActivityForResult();
        // Request 87 is the EULA screen. The answer is what its Agree button returns with the box
        // checked.
        if (eula != null && eula.requestCode == 87)
            shadowOf(main).receiveResult(eula.intent, Activity.RESULT_OK, new Intent().putExtra("showonstartup", true));
    }

    @After
    public void tearDown() throws Exception {
        d.testPurchase(null);
        StandInLink.disconnect(standIn);
        // the next test starts the app afresh, without this one's vGPS state
        AppPrefs.removePref(AppPrefs.PrefKey.VGPS_TS);
        // These static flags outlive the preference, so they are reset by reflection.
        for (String flag : new String[]{"trialActive", "expiryOverridden"}) {
            Field f = Util.class.getDeclaredField(flag);
            f.setAccessible(true);
            f.setBoolean(null, false);
        }
    }

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the drawer's item with this title
    private ShadowActivity.IntentForResult drawer(int title) {
        NavigationView nav = main.findViewById(R.id.navigation_view);
        // One text row per visible item, which is clicked when its title matches.
        ViewGroup rows = (ViewGroup) nav.getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i)).getText().toString().equals(main.getString(title)))
                rows.getChildAt(i).performClick();
        // This is null when the click started nothing for a result.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    private ActivityController<PurchaseVgpsActivity> openVgps() {
        ShadowActivity.IntentForResult started = drawer(R.string.vgps);
        // Request 777 opens vGPS. close() returns the result under this intent.
        assertEquals(777, started.requestCode);
        vgpsIntent = started.intent;
        ActivityController<PurchaseVgpsActivity> screen = Robolectric.buildActivity(PurchaseVgpsActivity.class, vgpsIntent).setup();
        // the phone's compass reads a heading
        Sensor rotation = sensors().getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // [0, 0, 0, 1] is the identity rotation (x, y, z zero and w one), a fixed heading.
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[]{0, 0, 0, 1}).setTimestamp(1).build());
        return screen;
    }

    // the screen closed: back to the main screen with its result. (The main screen pauses here, not
    // when the screen opens, so that the link's stop 3 s later doesn't close the flight log under
    // the screen's queries.)
    private void close(ActivityController<PurchaseVgpsActivity> screen) {
        assertTrue(screen.get().isFinishing());
        mainController.pause();
        screen.pause().stop().destroy();
        // The screen returns no data intent.
        shadowOf(main).receiveResult(vgpsIntent, Activity.RESULT_CANCELED, null);
        mainController.resume();
    }

    // OK on the purchase question: the screen closes before the store answers
    private void buyConfirmed(ActivityController<PurchaseVgpsActivity> screen) {
        // Tasks run one at a time only until the screen finishes, which leaves the store's answer
        // queued until after close().
        confirm();
        while (!screen.get().isFinishing()) shadowOf(Looper.getMainLooper()).runOneTask();
        close(screen);
    }

    private static String dialogMessage() {
        idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private String toast() {
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private boolean gpsControlsShown() {
        return main.findViewById(R.id.btnNorth).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.txtSatellites).getVisibility() == View.VISIBLE;
    }

    private void startTrial(ActivityController<PurchaseVgpsActivity> screen) {
        screen.get().findViewById(R.id.btnTest).performClick();
        assertEquals(Util.formatResource(R.string.vgps_test_confirm, 7), dialogMessage());
        confirm();
        assertEquals(main.getString(R.string.vgps_read_manual_reminder), dialogMessage());
        confirm();
        assertEquals(main.getString(R.string.vgps_test_active), toast());
        close(screen);
    }

    @Test
    public void withTheTrialAFlightsDetailsShowItInMapsShareItAndOpenItAsKml() throws Exception {
        // an earlier flight of eight minutes whose heading was set from the compass screen, flown 10 m north
        Flight flown = new Flight();
        flown.duration = 480;
        flown.maxDistance = 10;
        flown.trueHeadingOffset = 12;
        flown.phoneLat = 47.5;
        flown.phoneLng = 8.5;
        // Two samples, at 0 m and at 10 m north.
        for (int north = 0; north <= 10; north += 10) {
            FlightTuple sample = new FlightTuple();
            sample.positionN = north;
            flown.tuples.add(sample);
        }
        TelloApp.getInstance().getFlightLogger().saveFlight(flown);
        startTrial(openVgps());

        FlightLogActivity log = Robolectric.buildActivity(FlightLogActivity.class, drawer(R.string.title_flight_list).intent).setup().get();
        ((ViewGroup) log.findViewById(R.id.flight_list)).getChildAt(0).performClick();
        idle();
        log.findViewById(R.id.btnShowMaps).performClick();
        // Maps opens at the phone's fix, 47.5 and 8.5.
        Matcher geo = Pattern.compile("geo:([0-9.]+),([0-9.]+)\\?q=.*").matcher(shadowOf(log).getNextStartedActivity().getDataString());
        assertTrue(geo.matches());
        assertEquals(47.5, Double.parseDouble(geo.group(1)), 0.001);
        assertEquals(8.5, Double.parseDouble(geo.group(2)), 0.001);

        log.findViewById(R.id.btnShareFlight).performClick();
        Intent share = shadowOf(log).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri kml = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The check below wants two lines of lng,lat,…, both near 8.5 and 47.5. Ten metres north
        // adds only about 0.00009° of latitude, so both lines keep the same leading digits.
        String track = new String(Files.readAllBytes(new File(kml.getPath()).toPath()));
        // both samples, next to the phone's fix
        assertTrue(track, track.matches("(?s).*<coordinates>(\\n8\\.[45]\\d+,47\\.[45]\\d+,[^\\n]*){2}\\n</coordinates>.*"));
        // a tap on the track opens it as KML
        log.findViewById(R.id.viewPlotFlight).performClick();
        Intent open = shadowOf(log).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(kml, open.getData());
        assertEquals("application/vnd.google-earth.kml+xml", open.getType());
    }

    @Test
    public void buyIsRefusedUnpaidTestStartsTheTrialAndAPurchaseIsApplied() throws Exception {
        // an earlier flight of eight minutes whose heading was set from the compass screen
        Flight flown = new Flight();
        flown.duration = 480;
        flown.maxDistance = 40;
        flown.trueHeadingOffset = 12;
        TelloApp.getInstance().getFlightLogger().saveFlight(flown);
        assertFalse(gpsControlsShown());

        ActivityController<PurchaseVgpsActivity> screen = openVgps();
        View buy = screen.get().findViewById(R.id.btnBuy), test = screen.get().findViewById(R.id.btnTest);
        buy.performClick();
        assertEquals(main.getString(R.string.vgps_test_before_purchase), dialogMessage());
        startTrial(screen);
        assertTrue(gpsControlsShown());

        screen = openVgps();
        screen.get().findViewById(R.id.btnRestore).performClick();
        assertEquals(main.getString(R.string.bill_restore), dialogMessage());
        // the store answers unpaid
        screen.get().findViewById(R.id.btnBuy).performClick();
        assertEquals(main.getString(R.string.vgps_purchase_confirm), dialogMessage());
        buyConfirmed(screen);
        assertEquals(Util.formatResource(R.string.bill_unavailable, 2), toast());
        assertFalse(Util.isExpiryOverridden());

        // bought at the store
        d.testPurchase("vgps");
        screen = openVgps();
        screen.get().findViewById(R.id.btnBuy).performClick();
        dialogMessage();
        buyConfirmed(screen);
        // The store's answer, left queued by buyConfirmed, runs now.
        idle();
        assertTrue(ShadowToast.showedToast(main.getString(R.string.bill_starting)));
        assertEquals(main.getString(R.string.bill_thank), dialogMessage());
        assertTrue(Util.isExpiryOverridden());
        assertTrue(TelloApp.getInstance().getScreenSettings().getLastCheckTime() > System.currentTimeMillis());
        NavigationView nav = main.findViewById(R.id.navigation_view);
        // Once vGPS is bought, the drawer hides its item.
        assertFalse(nav.getMenu().findItem(R.id.mnuVgps).isVisible());
        assertTrue(gpsControlsShown());
    }
}
