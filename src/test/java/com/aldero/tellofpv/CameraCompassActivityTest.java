package com.aldero.tellofpv;

import static com.aldero.tellofpv.StandInLink.touch;
import static com.aldero.tellofpv.StandInLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldero.tellofpv.control.PositionTracker;
import com.aldero.tellofpv.control.TelloAction;
import com.aldero.tellofpv.util.Util;
import com.aldero.tellofpv.views.CameraPreviewView;
import com.aldero.tellofpv.views.JoystickView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tello.StandInDrone;

/**
 * Compass sync as MainActivity's north button opens it in flight, against the stand-in drone:
 * the camera screen shows the preview, the phone's heading and GPS position, and OK hands
 * heading and location back to MainActivity, which gives them to the drone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraCompassActivityTest.GpsStatusLocationManager.class)
public class CameraCompassActivityTest {
    /**
     * The phone's satellites. Android keeps the GpsStatus calls for apps that target SDK 30 or
     * lower, as this one does; Robolectric's shadow refuses them on every SDK above 30.
     */
    @Implements(LocationManager.class)
    public static class GpsStatusLocationManager extends ShadowLocationManager {
        /**
         * Listeners added through addGpsStatusListener. The list is copy-on-write, so a listener
         * that removes itself while showSatellites is looping does not break the loop.
         */
        private final List<GpsStatus.Listener> listeners = new CopyOnWriteArrayList<>();
        /**
         * Status last built by showSatellites; it stays null until that first runs.
         */
        private GnssStatus satellites;

        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            return listeners.add(listener);
        }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
            listeners.remove(listener);
        }

        @Implementation
        protected GpsStatus getGpsStatus(GpsStatus status) {
            // Reports whatever showSatellites last built and ignores the status object passed in.
            return GpsStatus.create(satellites, 0);
        }

        /**
         * Builds satellites 1 to 8, each with ephemeris and almanac, at 45 degrees elevation and
         * azimuth 90 times its number, and marks only the first `used` as used in the fix;
         * showSatellites(3) marks satellites 1 to 3. It then sends every listener a
         * satellite-status event so each re-reads getGpsStatus.
         */
        void showSatellites(int used) {
            GnssStatus.Builder b = new GnssStatus.Builder();
            for (int i = 1; i <= 8; i++) b.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 40, 45, 90 * i, true, true, i <= used, false, 0, false, 0);
            satellites = b.build();
            for (GpsStatus.Listener l : listeners) l.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }
    }

    private StandInDrone standIn;
    private MainActivity main;
    private ActivityController<MainActivity> mainController;

    @Before
    public void setUp() throws Exception {
        // a phone with a rear camera, a rotation sensor and a GPS, the app allowed to use them
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo rear = new Camera.CameraInfo();
        rear.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is registered as facing back.
        ShadowCamera.addCameraInfo(0, rear);
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        standIn = StandInLink.connect();
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        // start-up waits behind the EULA (or, agreed earlier, the permission request)
        shadowOf(main).getNextStartedActivityForResult();
    }

    @After
    public void tearDown() {
        StandInLink.disconnect(standIn);
    }

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    private static LocationManager locations() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Stamps the fix with both wall-clock and elapsed-realtime time, so a check on its age sees a
     * fresh fix. It then idles the main looper so the location listeners have run before the test
     * continues.
     */
    private static void fix(double lat, double lon, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations()).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // taps the north button and returns the toast it shows, or null
    private String tapNorth() {
        // Clears older toasts, so a click that shows none returns null and not an earlier message.
        ShadowToast.reset();
        main.findViewById(R.id.btnNorth).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Takes off, then taps north three times: with no fix, after a 30 m fix and a flight away from
     * home, and after a 4 m fix. Only the last tap opens the compass screen. Its result is then
     * handed back to main and checked against PositionTracker.
     */
    @Test
    public void northButtonInFlightSyncsTheDroneWithThePhonesHeadingAndPosition() throws Exception {
        GpsStatusLocationManager gps = Shadow.extract(locations());
        TelloApp.getInstance().getDrone().handleAction(TelloAction.TAKEOFF_LAND);
        // isVpsActive turning true is taken as the drone hovering after takeoff.
        waitFor("the stand-in to hover", () -> TelloApp.getInstance().getDrone().isVpsActive());
        // too close to home, then a poor fix: no compass screen
        assertEquals(Util.formatResource(R.string.gps_pos_tooclose, Util.formatDistance(5.0)), tapNorth());
        fix(47.5, 8.5, 30);
        JoystickView stick = main.findViewById(R.id.joyR);
        // Touches the right stick at three quarters of its width and half its height, then drags
        // up by the stick's circle radius.
        float x = stick.getWidth() * 0.75f, y = stick.getHeight() / 2f;
        touch(stick, MotionEvent.ACTION_DOWN, x, y);
        touch(stick, MotionEvent.ACTION_MOVE, x, y - stick.getRadiusCircle());
        // Holds the stick until the drone reports more than 6 m from home, then lets go.
        waitFor("the stand-in to fly away from home", () -> TelloApp.getInstance().getDrone().getDistanceToHome() > 6);
        touch(stick, MotionEvent.ACTION_UP, x, y - stick.getRadiusCircle());
        assertEquals(main.getString(R.string.gps_pos_home_too_old), tapNorth());
        // Null means neither failed tap started an activity.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        fix(47.5, 8.5, 4);
        tapNorth();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CameraCompassActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(666, started.requestCode);
        // Main is paused while the compass screen runs and is resumed only after the result is
        // handed back.
        mainController.pause();

        // Built from the intent main started, so the compass screen gets the same extras.
        CameraCompassActivity compass = Robolectric.buildActivity(CameraCompassActivity.class, started.intent).setup().get();
        ViewGroup preview = compass.findViewById(R.id.camera_preview);
        waitFor("the camera preview", () -> preview.getChildCount() == 1 && preview.getChildAt(0) instanceof CameraPreviewView);
        // the phone's compass reads a heading
        Sensor rotation = sensors().getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // Twenty identical readings with rising timestamps, so the heading has settled before it
        // is read.
        for (int i = 0; i < 20; i++)
            shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[]{0.5f, 0.5f, 0.5f, 0.5f}).setTimestamp(i).build());
        String heading = ((TextView) compass.findViewById(R.id.txtHeading)).getText().toString();
        // OK waits for enough satellites
        fix(47.25, 8.75, 4);
        compass.findViewById(R.id.txtOkButton).performClick();
        // With no satellite status reported yet, OK leaves the screen open.
        assertFalse(compass.isFinishing());
        gps.showSatellites(8);
        // The fix is sent again after the satellites, so the screen refreshes with enough
        // satellites in view.
        fix(47.25, 8.75, 4);
        // 47.25 degrees is 47 degrees 15 minutes, so the latitude text begins "N 47:15".
        assertTrue(((TextView) compass.findViewById(R.id.txtLatitude)).getText().toString().startsWith("N 47:15"));
        compass.findViewById(R.id.txtOkButton).performClick();
        assertTrue(compass.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(compass).getResultCode());
        Intent result = shadowOf(compass).getResultIntent();
        // The shown heading starts with the returned heading rounded to whole degrees, a degree
        // sign and a space; 123.4 reads "123° …". The shown text is the failure message.
        assertTrue(heading, heading.startsWith(String.format("%.0f\u00B0 ", result.getFloatExtra("heading", Float.NaN))));

        // Delivers the compass result to main for the intent it started, then resumes main and
        // idles so it acts on the result.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        mainController.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.gps_sync), ShadowToast.getTextOfLatestToast());
        // The reference location is the compass screen's fix at 47.25, 8.75, not the earlier 47.5,
        // 8.5.
        Location loc = PositionTracker.referenceLocation;
        assertEquals(47.25, loc.getLatitude(), 1e-9);
        assertEquals(8.75, loc.getLongitude(), 1e-9);
        // Expected value: the returned phone heading less the bearing from home to the drone,
        // within half a degree.
        assertEquals(result.getFloatExtra("heading", Float.NaN) - PositionTracker.home.bearingTo(PositionTracker.drone),
                PositionTracker.referenceHeading, 0.5);
    }

    // The heading the compass screen shows, in degrees off north.
    private static float offNorth(CameraCompassActivity compass) {
        String text = ((TextView) compass.findViewById(R.id.txtHeading)).getText().toString();
        // Parses the number before the degree sign. The fold makes 357 and 3 both give 3, so the
        // result lies between 0 and 180.
        float heading = Float.parseFloat(text.substring(0, text.indexOf('\u00B0')));
        return Math.min(heading, 360 - heading);
    }

    @Test
    public void aPhoneFacingNorthReadsNorthFromEitherSensorAndTheClosedScreenStopsListening() throws Exception {
        // the phone also has an accelerometer and a magnetometer, the compass's fallback
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors()).addSensor(accel);
        shadowOf(sensors()).addSensor(mag);
        // Built without an intent, straight onto the compass screen.
        ActivityController<CameraCompassActivity> controller = Robolectric.buildActivity(CameraCompassActivity.class).setup();
        CameraCompassActivity compass = controller.get();
        // held upright, turned 3 degrees either side of north: first the fallback, smoothed once
        // its first 300 ms are over, then the rotation sensor
        for (int i = 0; i < 8; i++) {
            // Alternates between 3 degrees east and 3 degrees west of north.
            double a = Math.toRadians(i % 2 == 0 ? 3 : -3);
            // A horizontal field of 20 is split between x and z by the angle, with a downward part
            // of 40 along y. At 0 degrees it points along -z, the way the rear camera faces when
            // the phone is upright.
            shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(mag,
                    new float[]{(float) (-20 * Math.sin(a)), -40, (float) (-20 * Math.cos(a))}).setTimestamp(i).build());
            // Gravity along y alone: the phone held upright.
            shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel,
                    new float[]{0, 9.81f, 0}).setTimestamp(i).build());
            shadowOf(Looper.getMainLooper()).idle();
            // The 400 ms pause after the second pair passes the fallback's first 300 ms, so the
            // later readings are smoothed.
            if (i == 1) Thread.sleep(400);
        }
        assertTrue(offNorth(compass) + " off north", offNorth(compass) < 5);
        Sensor rotation = sensors().getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        for (int i = 0; i < 8; i++) {
            // upright (90 degrees about east), then turned about up by the angle
            double half = Math.toRadians(i % 2 == 0 ? -3 : 3) / 2;
            // Quaternion {x, y, z, w}. At -3 degrees the half angle is -1.5, so c is about 0.7069
            // and s about -0.0185. At 0 degrees it would be {0.7071, 0, 0, 0.7071}, upright alone.
            float c = (float) (Math.cos(half) / Math.sqrt(2)), s = (float) (Math.sin(half) / Math.sqrt(2));
            shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation,
                    new float[]{c, s, s, c}).setTimestamp(10 + i).build());
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(offNorth(compass) + " off north", offNorth(compass) < 5);

        // Runs the full teardown; afterwards the sensor manager must hold no listener at all.
        controller.pause().stop().destroy();
        assertTrue("listening after the screen closed", shadowOf(sensors()).getListeners().isEmpty());
    }
}
