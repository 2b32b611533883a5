package com.aldero.tellofpv;

import static com.aldero.tellofpv.StandInLink.createSurface;
import static com.aldero.tellofpv.StandInLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.aldero.tellofpv.connection.ConnectionHandler;
import com.aldero.tellofpv.control.DroneState;
import com.aldero.tellofpv.control.TelloAction;
import com.aldero.tellofpv.views.EyeView;
import com.aldero.tellofpv.views.ValueSliderView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import tello.StandInDrone;

/**
 * VR mode as MainActivity's VR button opens it, against the stand-in drone: both eyes decode
 * the stand-in's video and show its HUD, the settings popup changes their layout, back
 * leaves VR, and in flight the popup hands the layout to the sticks' setup panel.
 */
@RunWith(RobolectricTestRunner.class)
public class VrActivityTest {
    /**
     * Fields rather than locals so that the anonymous codec and the waitFor lambdas can both reach
     * them; JUnit makes a new instance for each test, so both start at zero. decoders counts
     * onConfigured calls, decoded counts process calls.
     */
    private final AtomicInteger decoders = new AtomicInteger(), decoded = new AtomicInteger();
    private StandInDrone standIn;
    private MainActivity main;
    private ActivityController<MainActivity> mainController;
    private Intent vrIntent;

    /**
     * The decoder is registered before the link and the screens exist, so every H.264 codec the
     * eyes create later in the test is one of these counting ones.
     */
    @Before
    public void setUp() throws Exception {
        // the phone's H.264 decoder: it counts the decoders made and the units they decode
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    // Called for each input unit; the output buffer is left as it is, since only
                    // the count is read.
                    public void process(ByteBuffer in, ByteBuffer out) {
                        decoded.incrementAndGet();
                    }

                    // One call for each codec configured on a surface; the first test waits for
                    // exactly 2, one per eye.
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        decoders.incrementAndGet();
                    }
                }));
        // connect returns only once the link is ready, so MainActivity starts against a drone that
        // already answers.
        standIn = StandInLink.connect();
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        // The click must start VrActivity for result with request code 42; the started intent is
        // kept both to build VrActivity and to give MainActivity its result later.
        main.findViewById(R.id.btnVr).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(VrActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(42, started.requestCode);
        vrIntent = started.intent;
        // As the host does when another screen comes to the front; tests that need MainActivity
        // again call mainController.resume().
        mainController.pause();
    }

    @After
    public void tearDown() {
        // disconnect pauses every screen still resumed, VrActivity included, before stopping the
        // link, so no HUD refresh from this test runs in the next.
        StandInLink.disconnect(standIn);
    }

    /**
     * findViewById is generic, so the cast to EyeView happens on return; an id of another view
     * type fails here with a ClassCastException.
     */
    private static EyeView eye(Activity vr, int id) {
        return vr.findViewById(id);
    }

    /**
     * The video's centre in the eye's coordinates: getX includes any translation, so a 300 px wide
     * video at x = 10 gives 160.
     */
    private static float centreX(EyeView eye) {
        View video = eye.findViewById(R.id.vdEye);
        return video.getX() + video.getWidth() / 2f;
    }

    /**
     * The HUD texts change as messages run on the main looper, so callers read this inside waitFor
     * rather than once.
     */
    private static String text(EyeView eye, int id) {
        return ((TextView) eye.findViewById(id)).getText().toString();
    }

    @Test
    public void bothEyesShowTheVideoAndHudAndThePopupMovesThem() throws Exception {
        VrActivity vr = Robolectric.buildActivity(VrActivity.class, vrIntent).setup().get();
        EyeView left = eye(vr, R.id.eyeL), right = eye(vr, R.id.eyeR);
        createSurface(left.findViewById(R.id.vdEye));
        createSurface(right.findViewById(R.id.vdEye));
        // More than 20 units means both decoders keep receiving video, not just that each was
        // configured once.
        waitFor("both eyes to decode the stand-in's video", () -> decoders.get() == 2 && decoded.get() > 20);
        // The new battery value must travel over the link and reach both eyes' HUD before the wait
        // ends.
        standIn.setBattery(64);
        waitFor("the battery in both eyes", () -> text(left, R.id.txtBattery).contains("64") && text(right, R.id.txtBattery).contains("64"));

        vr.findViewById(R.id.btnVrSettings).performClick();
        // The settings popup is the latest PopupWindow the application has seen.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View content = popup.getContentView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the video's size laid out
        ValueSliderView centerX = content.findViewById(R.id.sliderVrCenterX);
        // The value is stored in AppPrefs as soon as it is selected; no OK is needed before the
        // next assert.
        centerX.setSelectedValue(20);
        assertEquals(20, AppPrefs.getVrCenterX());
        // the eyes' pictures move apart, from the middle of each eye
        assertTrue(centreX(left) < left.getWidth() / 2f);
        assertTrue(centreX(right) > right.getWidth() / 2f);
        // The label shows the selected value, so 20 reads as "Centre X: 20".
        assertEquals("Centre X: 20", ((TextView) content.findViewById(R.id.txtVrCenterX)).getText().toString());
        content.findViewById(R.id.btnBack).performClick();
        assertFalse(popup.isShowing());

        // back asks, in both eyes, to be pressed again, then leaves VR; MainActivity ends any mission
        vr.onBackPressed();
        // The first press only shows the message; the second one finishes VrActivity.
        assertFalse(vr.isFinishing());
        vr.onBackPressed();
        assertTrue(vr.isFinishing());
        // Runs what the two presses posted to the main looper before either eye's txtToast is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(vr.getString(R.string.back_press_again_vr), text(left, R.id.txtToast));
        assertEquals(vr.getString(R.string.back_press_again_vr), text(right, R.id.txtToast));
        // Headless is set by hand so that the assert after resume shows that the cancelled VR
        // result, followed by MainActivity resuming, clears it.
        TelloApp.getInstance().getInputHandler().setHeadless(true);
        shadowOf(main).receiveResult(vrIntent, Activity.RESULT_CANCELED, null);
        mainController.resume();
        assertFalse(TelloApp.getInstance().getInputHandler().isHeadless());
    }

    // the + of the right eye's row whose label starts with the text (the right eye edits, the left follows)
    private static View plusOf(EyeView eye, String label) {
        // Rows are matched by the start of their txtDesc label; the + of the first match is
        // returned.
        ViewGroup rows = eye.findViewById(R.id.parameterHolder);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView desc = rows.getChildAt(i).findViewById(R.id.txtDesc);
            if (desc != null && desc.getText().toString().startsWith(label)) return rows.getChildAt(i).findViewById(R.id.txtRight);
        }
        throw new AssertionError("no row " + label);
    }

    /**
     * The number of ACTION_BATTERY_CHANGED receivers is taken before VrActivity exists; after its
     * destroy it must be the same again, so the screen has left no battery receiver behind.
     */
    @Test
    public void aClosedVrScreenNoLongerFollowsTheDroneNorThePhonesBattery() throws Exception {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(battery).size();
        ActivityController<VrActivity> vr = Robolectric.buildActivity(VrActivity.class, vrIntent).setup();
        EyeView left = eye(vr.get(), R.id.eyeL);
        // The whole lifecycle down to destroy, then MainActivity resumes as it would when VR
        // closes.
        vr.pause().stop().destroy();
        mainController.resume();
        assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(battery).size());

        // the link drops and comes back, a self-timer counts down: the closed screen's window and
        // eyes stay as they were
        Window window = vr.get().getWindow();
        // Cleared by hand, so that the check at the end shows that nothing set the flag again on
        // the destroyed screen.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        standIn.setAnswering(false);
        waitFor("the lost link", () -> TelloApp.getInstance().getDrone().getLink().getState() == ConnectionHandler.ConnectionState.DISCONNECTED);
        standIn.setAnswering(true);
        waitFor("the link back", () -> TelloApp.getInstance().getDrone().isLinkReady());
        TelloApp.getInstance().getDrone().handleAction(TelloAction.SELF_TIMER);
        waitFor("the countdown", () -> TelloApp.getInstance().getDrone().getTimerRemaining(DroneState.Event.TIMER_SELFIE) > 0);
        // The countdown runs for 500 ms while the closed left eye's txtTimer must stay empty.
        StandInLink.pause(500);
        assertEquals("", text(left, R.id.txtTimer));
        assertEquals(0, window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void inFlightThePopupHandsTheLayoutToTheSetupPanelInBothEyes() throws Exception {
        VrActivity vr = Robolectric.buildActivity(VrActivity.class, vrIntent).setup().get();
        TelloApp.getInstance().getDrone().handleAction(TelloAction.TAKEOFF_LAND);
        waitFor("the stand-in to hover", () -> TelloApp.getInstance().getDrone().isVpsActive());
        EyeView left = eye(vr, R.id.eyeL), right = eye(vr, R.id.eyeR);
        vr.findViewById(R.id.btnVrSettings).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // This closes the popup and opens the setup panel in both eyes, shown by txtApParamHeader
        // appearing in each.
        popup.getContentView().findViewById(R.id.btnVrSticks).performClick();
        assertFalse(popup.isShowing());
        waitFor("the setup panel in both eyes", () -> left.findViewById(R.id.txtApParamHeader) != null
                && right.findViewById(R.id.txtApParamHeader) != null);
        // HUD positions before the change, so that the shift can be measured.
        float leftHud = left.findViewById(R.id.hud).getX(), rightHud = right.findViewById(R.id.hud).getX();
        long t = SystemClock.uptimeMillis();
        // A lone ACTION_DOWN is enough for the + to act, as the AppPrefs assert right after shows.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0);
        plusOf(right, vr.getString(R.string.vr_config_hud)).dispatchTouchEvent(down);
        assertEquals(1, AppPrefs.getVrHud3d());
        // the HUD comes forward: each eye's HUD moves 3 px towards the other
        assertEquals(leftHud + 3, left.findViewById(R.id.hud).getX(), 0.01f);
        assertEquals(rightHud - 3, right.findViewById(R.id.hud).getX(), 0.01f);
        // OK in the right eye ends the setup; the wait also requires the panel gone from the left
        // eye, which only follows.
        right.findViewById(R.id.txtOk).performClick();
        waitFor("the setup to end", () -> !TelloApp.getInstance().getInputHandler().hasMission()
                && left.findViewById(R.id.txtApParamHeader) == null);
        // the exit button leaves VR at once
        vr.findViewById(R.id.btnBack).performClick();
        // A single click finishes VrActivity, unlike the back key, which needs two presses.
        assertTrue(vr.isFinishing());
    }
}
