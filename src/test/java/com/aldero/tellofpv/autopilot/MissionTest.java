package com.aldero.tellofpv.autopilot;

import static com.aldero.tellofpv.StandInLink.pause;
import static com.aldero.tellofpv.StandInLink.stick;
import static com.aldero.tellofpv.StandInLink.touch;
import static com.aldero.tellofpv.StandInLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.MainActivity;
import com.aldero.tellofpv.R;
import com.aldero.tellofpv.StandInLink;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.control.ActionController;
import com.aldero.tellofpv.control.DroneState;
import com.aldero.tellofpv.control.PositionTracker;
import com.aldero.tellofpv.controller.ControllerManager;
import com.aldero.tellofpv.controller.InputMuxer;
import com.aldero.tellofpv.views.AutopilotConfigView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import tello.StandInDrone;

/**
 * The autopilot missions as the pilot starts them (the AP menu, the on-screen and gamepad buttons),
 * set up on the parameter panel and flown on the stand-in drone. The stand-in starts at x = y = 0
 * facing x, turns positive to the right, and its sticks are roll, pitch, throttle, yaw.
 */
@RunWith(RobolectricTestRunner.class)
public class MissionTest {
    private StandInDrone standIn;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        standIn = StandInLink.connect();
        // the app's statics outlive a test: as on a fresh start, no home and no pad chosen yet
        PositionTracker.home.clearToOrigin();
        // No master or student controller, so a gamepad made master in one test doesn't drive the
        // next.
        ControllerManager.setMaster(null);
        ControllerManager.setStudent(null);
        // Built after connect, so the screen starts with the link ready.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        StandInLink.disconnect(standIn);
    }

    /**
     * The InputMuxer holds the running mission: hasMission and getMission are what the tests poll
     * for a mission's start and end.
     */
    private static InputMuxer muxer() {
        return TelloApp.getInstance().getInputHandler();
    }

    private static ActionController drone() {
        return TelloApp.getInstance().getDrone();
    }

    /**
     * A tap as DOWN then UP at (1, 1), a point inside any laid-out button; used for the views that
     * act on touch events.
     */
    private void press(int id) {
        View v = activity.findViewById(id);
        touch(v, MotionEvent.ACTION_DOWN, 1, 1);
        touch(v, MotionEvent.ACTION_UP, 1, 1);
    }

    // The camera mode button, as long as the mode isn't the one wanted (the app keeps it).
    private void cameraMode(boolean video) throws InterruptedException {
        if (drone().isCamMode() != video) press(R.id.switchCameraMode);
        // Polled, as the mode is read back from the drone and changes only once the looper and the
        // link have run.
        waitFor("the camera mode", () -> drone().isCamMode() == video);
    }

    private void takeOff() throws InterruptedException {
        press(R.id.btnTakeoff);
        waitFor("the stand-in to hover with a home", () -> standIn.getFlyMode() == 6 && drone().isVpsActive()
                && !drone().getHomePos().isOrigin());
    }

    private void menu(int item) {
        // The item's click listener is called directly, as a tap on the item would, then the popup
        // is closed.
        activity.findViewById(R.id.btnApMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        popup.dismiss();
    }

    private AutopilotConfigView panel() throws InterruptedException {
        // A one-element array because the lambda can't assign a local; it holds the panel found by
        // the last successful check.
        AutopilotConfigView[] found = new AutopilotConfigView[1];
        try {
            waitFor("the parameter panel", () -> (found[0] = find(activity.getWindow().getDecorView())) != null);
        } catch (AssertionError e) {
            // On time-out the latest toast is added, as it may tell why the app opened no panel.
            throw new AssertionError(e.getMessage() + ", last message: " + ShadowToast.getTextOfLatestToast());
        }
        return found[0];
    }

    /**
     * Depth-first over the view tree, returning the first panel or null; null is also how the
     * panel's closing is seen.
     */
    private static AutopilotConfigView find(View v) {
        if (v instanceof AutopilotConfigView) return (AutopilotConfigView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AutopilotConfigView c = find(((ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        return null;
    }

    // The panel's rows: the mission's settings, the timer when it has one, then Cancel / OK.
    private static List<View> rows(AutopilotConfigView panel) {
        List<View> rows = new ArrayList<>();
        ViewGroup holder = panel.findViewById(R.id.parameterHolder);
        for (int i = 0; i < holder.getChildCount(); i++)
            if (holder.getChildAt(i).getTag() != null) rows.add(holder.getChildAt(i));
        return rows;
    }

    private static String text(View row) {
        // The label with the current value, such as "Distance: 2.0 m".
        return ((TextView) row.findViewById(R.id.txtDesc)).getText().toString();
    }

    // Touches + (times > 0) or - (times < 0) on a row.
    private static void step(View row, int times) {
        // The sign picks the button and the absolute value the number of taps, so -3 is three taps
        // on -.
        View button = row.findViewById(times > 0 ? R.id.txtRight : R.id.txtLeft);
        for (int i = 0; i < Math.abs(times); i++) {
            touch(button, MotionEvent.ACTION_DOWN, 1, 1);
            touch(button, MotionEvent.ACTION_UP, 1, 1);
        }
    }

    /**
     * Sets the rows by touch, from each row's lowest value (-20 touches) up by the given steps, the
     * timer to none, and starts with OK.
     */
    private void configure(int... steps) throws InterruptedException {
        // Each row is first brought to its lowest value by 20 taps on -, then raised steps[i] - 1
        // times, so 1 means the lowest value and 3 two steps above it; 0 leaves the row as it is.
        // For example configure(1, 0, 0, 21) puts row 0 at its lowest, skips rows 1 and 2, and
        // raises row 3 twenty steps from its lowest.
        AutopilotConfigView panel = panel();
        List<View> rows = rows(panel);
        for (int i = 0; i < steps.length; i++) {
            if (steps[i] == 0) continue;
            step(rows.get(i), -20);
            step(rows.get(i), steps[i] - 1);
        }
        // The timer is the row before the last, the last being Cancel / OK; 20 taps on - set it to
        // none.
        if (panel.getAutopilot().hasTimer()) step(rows.get(rows.size() - 2), -20);
        panel.findViewById(R.id.txtOk).performClick();
        waitFor("the panel to close", () -> find(activity.getWindow().getDecorView()) == null);
    }

    // Up to a minute, for the longer flights on a busy machine.
    private static void waitLong(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to three 20 s waits; only the third failure is thrown, with the latest toast added.
        for (int i = 0; ; i++) {
            try {
                waitFor(what, condition);
                return;
            } catch (AssertionError e) {
                if (i == 2) throw new AssertionError(e.getMessage() + ", last message: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }

    /**
     * A mission is over once the muxer no longer holds one, whether it finished or was stopped.
     */
    private void waitForTheEnd(String what) throws InterruptedException {
        waitLong(what, () -> !muxer().hasMission());
    }

    private static float yawError(float a, double b) {
        // The smallest angle between two headings, from 0 to 180. With a = 350, b = 10: 340 % 360
        // + 540 = 880, 880 % 360 = 160, 160 - 180 = -20, so 20; the + 540 keeps Java's remainder
        // non-negative when a - b is negative.
        return (float) Math.abs(((a - b) % 360 + 540) % 360 - 180);
    }

    @Test
    public void panoramaInPhotoModeTurnsAndTakesItsPhotos() throws Exception {
        // Seven photos in photo mode; half way round at least 3 must be served, and exactly 7 by
        // the end, back near yaw 0.
        AppPrefs.setPhotosPano360(7);
        cameraMode(false);
        takeOff();

        press(R.id.btnPano360);
        waitLong("half way round", () -> standIn.getYaw() > 140 && standIn.getYaw() < 220);
        assertTrue(standIn.getPhotosServed() >= 3);
        waitForTheEnd("the panorama");
        assertEquals(7, standIn.getPhotosServed());
        assertTrue(yawError(standIn.getYaw(), 0) < 10);
        waitFor("the done message", () -> "Autopilot stopped: panorama done".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void panoramaInVideoModeTurnsOnceAndBack() throws Exception {
        // In video mode the panorama is one recorded turn: recording is on half way, the turn
        // passes three quarters, and recording is off by the end.
        cameraMode(true);
        takeOff();

        menu(R.id.mnuAp360);
        configure(7);
        waitFor("half a turn", () -> standIn.getYaw() > 170 && standIn.getYaw() < 190);
        assertTrue(drone().isRecording());
        waitFor("three quarters of a turn", () -> standIn.getYaw() > 260 && standIn.getYaw() < 280);
        waitForTheEnd("the turn");
        assertTrue(yawError(standIn.getYaw(), 0) < 10);
        assertFalse(drone().isRecording());
    }

    @Test
    public void dronieFliesBackAndUp() throws Exception {
        takeOff();
        float height = standIn.getHeight();

        menu(R.id.mnuApDronie);
        // The lowest distance; the dronie ends about 1.7 m behind the start on the x axis and more
        // than 0.3 m higher.
        configure(1);
        waitForTheEnd("the dronie");
        assertEquals(-1.7, standIn.getX(), 0.4);
        assertEquals(0, standIn.getY(), 0.1);
        assertTrue(standIn.getHeight() > height + 0.3);
    }

    @Test
    public void boomerangFliesOutAndBack() throws Exception {
        takeOff();

        menu(R.id.mnuApBoomerang);
        configure(1);
        // The far end is past 1.4 m behind the start; the boomerang then returns near x = 0 at
        // about 1 m height.
        waitFor("the far end", () -> standIn.getX() < -1.4);
        waitForTheEnd("the boomerang");
        assertEquals(0, standIn.getX(), 0.6);
        assertEquals(1, standIn.getHeight(), 0.2);
    }

    @Test
    public void circlePoiCirclesOnceAroundThePoi() throws Exception {
        takeOff();

        menu(R.id.mnuApCirclePoi);
        // 1 m ahead, at its fastest, no spiral, one circle
        configure(3, 1, 1, 2);
        waitLong("the nose turned round", () -> yawError(standIn.getYaw(), 180) < 10);
        // on the far side of the POI, 1 m from it
        assertTrue(Math.hypot(standIn.getX() - 2, standIn.getY()) < 0.6);
        waitForTheEnd("the circle");
        // it ends facing the POI the way it started
        assertTrue(yawError(standIn.getYaw(), 0) < 10);
        assertEquals(1, Math.hypot(standIn.getX() - 1, standIn.getY()), 0.3);
        assertEquals("Autopilot stopped: done", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lockPoiKeepsTheNoseOnThePoiUntilTheApButton() throws Exception {
        takeOff();

        menu(R.id.mnuApLockPoi);
        // 2 m ahead
        configure(4);
        stick(activity, R.id.joyR, 1, 0);
        waitFor("the pilot's roll to the right", () -> standIn.getY() > 1.5);
        stick(activity, R.id.joyR, 0, 0);
        pause(1500);
        double bearing = Math.toDegrees(Math.atan2(-standIn.getY(), 2 - standIn.getX()));
        assertTrue(yawError(standIn.getYaw(), bearing) < 10);
        assertTrue(muxer().hasMission());

        // While a mission runs, the AP button stops it instead of opening the menu.
        activity.findViewById(R.id.btnApMenu).performClick();
        assertFalse(muxer().hasMission());
        assertEquals("Autopilot stopped: stopped by the pilot", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void orbitFliesOutAndHandsOverToCirclePoi() throws Exception {
        takeOff();

        menu(R.id.mnuApOrbit);
        // 2 m out, at the fastest orbit speed
        configure(1, 0, 0, 21);
        waitLong("the circle around home", () -> muxer().getMission() instanceof PoiCircleAutopilot);
        // Orbit first flies out to about 1.7 m behind home, then hands over to PoiCircleAutopilot
        // around home and ends back at that point.
        assertEquals(-1.7, standIn.getX(), 0.4);
        waitLong("the far side of home", () -> standIn.getX() > 1.3);
        waitForTheEnd("the orbit");
        assertEquals(-1.7, standIn.getX(), 0.4);
        assertEquals(0, standIn.getY(), 0.5);
    }

    @Test
    public void returnHomeByGamepadClimbsFliesHomeAndLands() throws Exception {
        // Return home must climb to at least 2 m and land at the end.
        AppPrefs.setRthMinAltitude(2);
        AppPrefs.setRthLand(true);
        takeOff();
        stick(activity, R.id.joyR, 0, -1);
        waitFor("the stand-in 2 m out", () -> standIn.getX() > 2);
        stick(activity, R.id.joyR, 0, 0);

        InputDevice pad = new InputDevice.Builder().setId(7).setName("Test gamepad")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
        shadowOf(activity.getSystemService(InputManager.class)).addInputDevice(pad);
        // The pad becomes master; its X button, sent down and up, starts the return home.
        ControllerManager.setMaster(ControllerManager.fromInputDevice(pad));
        muxer().resetInput();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent x = new KeyEvent(action, KeyEvent.KEYCODE_BUTTON_X);
            shadowOf(x).setDevice(pad);
            activity.dispatchKeyEvent(x);
        }
        // It climbs before flying home, so it is still more than 2 m out when the height passes
        // 1.85 m.
        waitFor("the climb", () -> standIn.getHeight() > 1.85);
        assertTrue(standIn.getX() > 2);
        waitLong("home", () -> Math.hypot(standIn.getX(), standIn.getY()) < 0.3);
        waitFor("the landing", () -> !standIn.isFlying());
        assertEquals(0, standIn.getX(), 0.3);
    }

    @Test
    public void setPoiPlacesThePoiAheadOnTheHeading() throws Exception {
        takeOff();
        stick(activity, R.id.joyL, 1, 0);
        waitFor("a quarter turn", () -> standIn.getYaw() > 80);
        stick(activity, R.id.joyL, 0, 0);
        pause(500);

        press(R.id.btnSetPoi);
        // 3 m
        configure(3);
        waitForTheEnd("the POI");
        PositionTracker poi = drone().getPoi();
        assertNotNull(poi);
        double yaw = Math.toRadians(standIn.getYaw());
        assertEquals(standIn.getX() + 3 * Math.cos(yaw), poi.getLatitude(), 0.2);
        assertEquals(standIn.getY() + 3 * Math.sin(yaw), poi.getLongitude(), 0.2);
    }

    // Holds a joystick deflected until the condition holds, then lets go.
    private void deflect(float dx, float dy, String what, java.util.function.BooleanSupplier until) throws InterruptedException {
        // Held until the condition holds, released, then 300 ms for the release to reach the panel
        // and the drone.
        stick(activity, R.id.joyR, dx, dy);
        waitFor(what, until);
        stick(activity, R.id.joyR, 0, 0);
        pause(300);
    }

    @Test
    public void panelTakesTheSticksCancelsAndCountsDown() throws Exception {
        takeOff();
        menu(R.id.mnuApDronie);
        AutopilotConfigView panel = panel();
        List<View> rows = rows(panel);
        // a touch on the distance row selects it; the sticks: roll right for more, left for less,
        // pitch down to the speed row
        step(rows.get(0), -20);
        assertEquals("Distance: 2.0 m", text(rows.get(0)));
        deflect(1, 0, "more", () -> !text(rows.get(0)).equals("Distance: 2.0 m"));
        deflect(-1, 0, "less", () -> text(rows.get(0)).equals("Distance: 2.0 m"));
        // Pitch down moves the selection to the speed row and off the distance row.
        deflect(0, 1, "the speed row", () -> rows.get(1).isSelected());
        assertFalse(rows.get(0).isSelected());

        // Both txtCancel and btnCancel close the panel without starting a mission.
        panel.findViewById(R.id.txtCancel).performClick();
        waitFor("the panel to close", () -> find(activity.getWindow().getDecorView()) == null);
        assertFalse(muxer().hasMission());

        menu(R.id.mnuApDronie);
        panel().findViewById(R.id.btnCancel).performClick();
        waitFor("the panel to close", () -> find(activity.getWindow().getDecorView()) == null);
        assertFalse(muxer().hasMission());

        // a one second countdown: the drone holds still, then flies
        menu(R.id.mnuApDronie);
        panel = panel();
        List<View> again = rows(panel);
        // Row 4, the timer, set from none to one step, a one-second countdown.
        step(again.get(4), -20);
        step(again.get(4), 1);
        // One second for the hover to settle before x is taken as the reference.
        pause(1000);
        float x = standIn.getX();
        panel.findViewById(R.id.txtOk).performClick();
        waitFor("the countdown", () -> drone().getTimerRemaining(DroneState.Event.TIMER_AP) == 1);
        assertEquals("Autopilot starts when the timer ends", muxer().getMission().getStatusText());
        waitFor("the countdown to end", () -> drone().getTimerRemaining(DroneState.Event.TIMER_AP) == -1);
        assertEquals(x, standIn.getX(), 0.05);
        waitFor("the dronie to fly", () -> standIn.getX() < x - 0.3);
    }

    @Test
    public void missionStopsOnPilotInputAndOnLostVps() throws Exception {
        cameraMode(true);
        takeOff();

        menu(R.id.mnuAp360);
        configure(7);
        waitFor("the turn", () -> standIn.getYaw() > 20);
        // A pitch from the pilot during the panorama stops it.
        stick(activity, R.id.joyR, 0, -1);
        waitFor("the stop", () -> !muxer().hasMission());
        stick(activity, R.id.joyR, 0, 0);
        assertEquals("Autopilot stopped: stopped by the pilot", ShadowToast.getTextOfLatestToast());

        menu(R.id.mnuAp360);
        configure(7);
        // Index 3 is yaw, so the turn has begun; fly mode 1 then means VPS is lost and the mission
        // stops.
        waitFor("the turn", () -> standIn.getSticks()[3] > 0.05f);
        standIn.setFlyMode(1);
        waitFor("the stop", () -> !muxer().hasMission());
        assertEquals("Autopilot stopped: VPS lost", ShadowToast.getTextOfLatestToast());
        // After the stop the app sends the yaw stick back to rest.
        waitFor("the sticks at rest", () -> standIn.getSticks()[3] == 0f);
    }

    @Test
    public void missionStopsWhenTheLinkIsLost() throws Exception {
        takeOff();
        menu(R.id.mnuApLockPoi);
        configure(4);
        waitFor("the lock", () -> muxer().getMission() != null && muxer().getMission().isRunning());

        standIn.setAnswering(false);
        waitFor("the stop", () -> !muxer().hasMission());
        assertEquals("Autopilot stopped: connection lost", ShadowToast.getTextOfLatestToast());
    }
}
