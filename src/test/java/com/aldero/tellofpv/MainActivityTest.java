/*
 * Runs MainActivity under Robolectric and checks it end to end: start() links a StandInDrone
 * through StandInLink, grants PERMISSIONS and builds the activity, and the tests then act through
 * clicks, touches, key events, broadcasts, drawer picks or direct TelloAction calls. waitFor then
 * polls until HUD texts, dialogs, commands the drone received or saved files show the outcome. The
 * helpers share the standIn, controller and activity fields that start() sets, so tests that build
 * the activity themselves must not use those fields. Dialog helpers idle the main looper before
 * they look, so work posted by a click has already run. tearDown resets the global preferences,
 * units, compatibility delegate and link, so no test inherits another's state.
 */
package com.aldero.tellofpv;

import static com.aldero.tellofpv.StandInLink.createSurface;
import static com.aldero.tellofpv.StandInLink.pause;
import static com.aldero.tellofpv.StandInLink.stick;
import static com.aldero.tellofpv.StandInLink.touch;
import static com.aldero.tellofpv.StandInLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.compat.Compatibility;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.media.ExifInterface;
import android.media.projection.MediaProjectionManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.aldero.tellofpv.control.ActionController;
import com.aldero.tellofpv.control.TelloAction;
import com.aldero.tellofpv.control.TelloCommand;
import com.aldero.tellofpv.controller.ButtonBinding;
import com.aldero.tellofpv.controller.Controller;
import com.aldero.tellofpv.controller.ControllerManager;
import com.aldero.tellofpv.util.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import tello.StandInDrone;

/**
 * The main screen as Android starts it (TelloApp from the manifest, then MainActivity): its start-up
 * steps, the HUD and the drawer, on the stand-in drone. Start-up always ends behind the licence
 * check, whose server stand-in refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * start() grants all of these before the activity is built. The two tests that skip start()
     * leave them ungranted and answer the activity's permission request by hand.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH, Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET,
            Manifest.permission.CHANGE_WIFI_MULTICAST_STATE, Manifest.permission.ACCESS_WIFI_STATE};
    /**
     * Set only by start(). It stays null in tests that don't call it, and tearDown hands it to
     * StandInLink.disconnect either way.
     */
    private StandInDrone standIn;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    // Robolectric turns on every compatibility change; Android leaves this one off for the app, which targets SDK 28
    private static final long PROJECTION_REQUIRES_CALLBACK = 269849258L;

    // The preferences outlive a test: they go back to a fresh install's.
    @After
    public void tearDown() {
        // Undoes the delegate that allowCapture installs, so Robolectric's default of every change
        // enabled applies again in the next test.
        Compatibility.clearBehaviorChangeDelegate();
        // Keys beginning with "controller" are cleared by prefix, separately from the fixed
        // PrefKey list in the loop below.
        AppPrefs.removeKeysWithPrefix("controller");
        StandInLink.disconnect(standIn);
        for (AppPrefs.PrefKey key : AppPrefs.PrefKey.values())
            AppPrefs.removePref(key);
        // theUnitsSwitchChangesTheHudsTexts switches to imperial. Setting false puts back the
        // units under which the other tests expect metre texts such as "1.0 m".
        Util.setUnits(false);
    }

    /**
     * The app-wide ActionController. Tests send TelloActions to it directly, bypassing the HUD
     * buttons, and read flight state from it.
     */
    private static ActionController drone() {
        return TelloApp.getInstance().getDrone();
    }

    /**
     * Runs only what is queued on the main looper now. Work on the link's and codecs' own threads
     * is not waited for here; waitFor polls for that.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** With the EULA agreed before and the permissions granted, start-up runs up to the licence check. */
    private void start() throws Exception {
        // The link is up before the activity exists, so start-up already finds a drone to talk to.
        standIn = StandInLink.connect();
        // With the EULA marked as agreed, no EulaActivity is started for a result, which the other
        // tests would otherwise have to answer.
        AppPrefs.setShowEula(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // setup() takes the activity through create, start, resume and visible in one call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private String text(int id) {
        // Throws ClassCastException if the id is not a TextView or one of its subclasses, such as
        // a Button.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        // Idles first so a dialog shown by posted work exists. The result is whichever dialog was
        // shown last, or null if none has been.
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog d) {
        return shadowOf(d).getTitle().toString();
    }

    private static void press(AlertDialog d, int button) {
        // The click runs the dialog's listener, and the idle lets whatever that listener posts,
        // such as the next dialog, appear before the caller looks.
        d.getButton(button).performClick();
        idle();
    }

    /** Types into the latest input dialog and confirms it. */
    private static void enter(String text) {
        AlertDialog d = dialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Depth-first and pre-order: a TextView whose text matches exactly is clicked before its
     * siblings' children are searched, only the first match is clicked, and false means none
     * matched.
     */
    private static boolean clickText(View v, CharSequence text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            v.performClick();
            return true;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (clickText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** Opens the drawer with its button and picks the item, opening the settings group first when it is in there. */
    private void drawer(int item) {
        // The settings button opens the drawer, and the menu items are then found by id on the
        // NavigationView.
        activity.findViewById(R.id.btnSettings).performClick();
        NavigationView nav = activity.findViewById(R.id.navigation_view);
        MenuItem entry = nav.getMenu().findItem(item);
        // Items inside the settings group stay invisible until the group's own row is clicked,
        // which expands it.
        if (!entry.isVisible()) clickText(nav, activity.getString(R.string.mnu_settings));
        // Fails the test if no row shows the item's title.
        assertTrue(clickText(nav, entry.getTitle()));
        idle();
    }

    @Test
    public void startUpAgreesTheEulaGetsThePermissionsAndWaitsBehindTheRefusedLicence() {
        // This test alone starts with the EULA pending, so EulaActivity is the first activity
        // started for a result.
        AppPrefs.setShowEula(true);
        // Now plus the trial length plus one day (86400000 ms). The final assertion shows start-up
        // left this stored value unchanged.
        long trial = System.currentTimeMillis() + Util.getTrialMillis() + 86400000L;
        AppPrefs.setVgpsTs(trial);
        // Built without start(): no link is connected and no permissions are granted beforehand.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        ShadowActivity.IntentForResult eula = shadow.getNextStartedActivityForResult();
        assertEquals(EulaActivity.class.getName(), eula.intent.getComponent().getClassName());
        // The EULA screen runs as its own Robolectric activity. Its result code and intent are
        // then handed back to MainActivity by hand with receiveResult.
        EulaActivity eulaScreen = Robolectric.buildActivity(EulaActivity.class, eula.intent).setup().get();
        eulaScreen.findViewById(R.id.btnEulaAgree).performClick();
        shadow.receiveResult(eula.intent, shadowOf(eulaScreen).getResultCode(), shadowOf(eulaScreen).getResultIntent());
        assertFalse(AppPrefs.getShowEula());

        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        // A zero-filled int[] answers every permission with 0, which is
        // PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(1, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        assertTrue(TelloApp.getInstance().isStorageGranted());
        assertTrue(TelloApp.getInstance().isRecordAudioGranted());
        assertTrue(TelloApp.getInstance().isLocationGranted());

        // With the licence refused, start-up stops at this dialog and remains unlocked false.
        AlertDialog licence = dialog();
        assertEquals(activity.getString(R.string.unlicensed_dialog_title), title(licence));
        assertTrue(licence.isShowing());
        assertFalse(Util.isUnlocked());
        // step 6, behind the licence, would have taken up the trial date
        assertEquals(trial, AppPrefs.getVgpsTs());
    }

    @Test
    public void aRefusedStorageAsksToRetryOrQuit() {
        AppPrefs.setShowEula(false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        int[] refused = new int[asked.requestedPermissions.length];
        // -1 is PackageManager.PERMISSION_DENIED, so every requested permission comes back
        // refused.
        Arrays.fill(refused, -1);

        activity.onRequestPermissionsResult(1, asked.requestedPermissions, refused);
        AlertDialog retry = dialog();
        assertEquals(activity.getString(R.string.lblPrivTitle), title(retry));
        assertFalse(TelloApp.getInstance().isStorageGranted());
        // The positive button retries: the activity requests the permissions again, and
        // assertNotSame shows a new request object was recorded.
        press(retry, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest again = shadow.getLastRequestedPermission();
        assertNotSame(asked, again);

        activity.onRequestPermissionsResult(1, again.requestedPermissions, refused);
        // After the second refusal, the negative button quits: the activity finishes and the
        // process is killed.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    // deflects the joystick by dx, dy radii from where the finger lands; 0, 0 lets go
    @Test
    public void theHudShowsTheStandInsTelemetryWhileTheScreenIsShown() throws Exception {
        start();
        // Level 40 out of scale 50 makes 40 / 50 = 80%, the phone battery text the HUD is expected
        // to show.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_SCALE, 50));
        // 87% and 90% are the drone battery and Wi-Fi values the test expects from standIn. The
        // empty notify line means no warning is shown.
        waitFor("the batteries and Wi-Fi", () -> text(R.id.txtBattDrone).equals("87%") && text(R.id.txtBattPhone).equals("80%")
                && text(R.id.txtWifi).equals("90%") && text(R.id.txtNotify).isEmpty());

        drone().handleAction(TelloAction.TAKEOFF_LAND);
        // The flight time is appended to the take-off button's label, here "0:02" after the climb
        // to 1.0 m.
        waitFor("the height and flight time", () -> text(R.id.txtHeight).equals("1.0 m")
                && text(R.id.btnTakeoff).equals(activity.getString(R.string.btn_takeoff_land) + "0:02"));
        // forward and to the right: the drone moves away and leans, and the horizon's bird with it
        stick(activity, R.id.joyR, 1, -1);
        View bird = activity.findViewById(R.id.bird);
        // Each regex needs a first digit of 1 to 9, so speed and distance are at least 1.0. The
        // horizon's rotation must equal the drone's roll exactly, not just exceed 5 degrees.
        waitFor("the speed, distance and horizon", () -> text(R.id.txtSpeed).matches("[1-9]\\.\\d m/s")
                && text(R.id.txtDistance).matches("[1-9]\\.\\d m") && bird.getRotation() > 5
                && bird.getRotation() == (float) drone().getRollDeg());
        stick(activity, R.id.joyR, 0, 0);
        // "V" is the speed mode before any tap. A down and up touch on imgSpeed switches it to
        // "S".
        assertEquals("V", text(R.id.txtSpeedMode));
        touch(activity.findViewById(R.id.imgSpeed), MotionEvent.ACTION_DOWN, 1, 1);
        touch(activity.findViewById(R.id.imgSpeed), MotionEvent.ACTION_UP, 1, 1);
        waitFor("sport mode", () -> text(R.id.txtSpeedMode).equals("S"));

        drone().handleAction(TelloAction.CAM_MODE_VIDEO);
        // In video mode the shutter action starts a recording. The next SHUTTER stops it before
        // the self-timer part.
        drone().handleAction(TelloAction.SHUTTER);
        // "0:0[1-9]" accepts 1 to 9 seconds of recording, while the shutter button shows as
        // activated.
        waitFor("the recording time", () -> text(R.id.txtRecordtime).matches("0:0[1-9]") && activity.findViewById(R.id.btnShutter).isActivated());
        drone().handleAction(TelloAction.SHUTTER);
        AppPrefs.setSelfTimerDelay(3);
        // a long press on the shutter starts the self-timer
        touch(activity.findViewById(R.id.btnShutter), MotionEvent.ACTION_DOWN, 1, 1);
        // Holding for 900 ms between down and up is what makes this a long press rather than a
        // tap.
        pause(900);
        touch(activity.findViewById(R.id.btnShutter), MotionEvent.ACTION_UP, 1, 1);
        // With a delay of 3, a countdown showing "2" proves the timer has started and is counting
        // down. Resource strings are trimmed because the HUD shows them trimmed.
        waitFor("the self-timer's countdown", () -> text(R.id.txtTimer).equals("2")
                && text(R.id.txtNotify).equals(activity.getString(R.string.noti_selftimer).trim()));
        // A battery of 15% must raise both the alarm text and the activated state of the drone
        // battery view.
        standIn.setBattery(15);
        waitFor("the battery alarm", () -> text(R.id.txtNotify).equals(activity.getString(R.string.noti_battery).trim())
                && activity.findViewById(R.id.txtBattDrone).isActivated());

        // paused, the HUD keeps what it showed (its refresher may finish one last round)
        controller.pause();
        // The 500 ms lets a refresh already under way finish before the battery changes. The 1500
        // ms that follows gives a running refresher time to pick up 60 if it were still going.
        pause(500);
        standIn.setBattery(60);
        pause(1500);
        assertEquals("15%", text(R.id.txtBattDrone));
        controller.resume();
        // After resume the refresher runs again and shows the new level.
        waitFor("the refresh", () -> text(R.id.txtBattDrone).equals("60%"));
    }

    @Test
    public void theRegionDialogSetsTheDronesRegion() throws Exception {
        // Set before start(), so the activity is created with the expert option already on.
        AppPrefs.setBoolean(AppPrefs.PrefKey.EXPERT, true);
        start();
        // The region the app reads from standIn at start-up, which the dialog's title then
        // repeats.
        waitFor("the drone's region", () -> drone().getRegionCode().equals("EU"));
        drawer(R.id.mnuRegion);
        AlertDialog regions = dialog();
        assertEquals("Region (EU)", title(regions));
        // The row is found by its index in Locale.getISOCountries(), so the dialog's list must
        // follow that order.
        shadowOf(regions).clickOnItem(Arrays.asList(Locale.getISOCountries()).indexOf("DE"));
        press(regions, DialogInterface.BUTTON_POSITIVE);
        // A second confirmation dialog follows the region choice. Only after it does the new
        // region reach the drone.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("the new region", () -> standIn.getRegion().equals("DE") && drone().getRegionCode().equals("DE"));
    }

    @Test
    public void theWifiDialogRejectsAShortPasswordAndSetsNameAndPassword() throws Exception {
        start();
        waitFor("the drone's name", () -> drone().getDroneName().equals("TELLO-STANDIN"));
        drawer(R.id.mnuWifi);
        enter("TELLO-HUD");
        // "short" is refused: the invalid_entry message appears and no SET_SSID command reaches
        // standIn.
        enter("short");
        assertEquals(activity.getString(R.string.invalid_entry), shadowOf(dialog()).getMessage().toString());
        assertEquals(0, standIn.count(TelloCommand.SET_SSID.commandId));

        drawer(R.id.mnuWifi);
        // The second attempt enters the name, then the password twice, then confirms the summary
        // dialog; the password prompts repeat the same value.
        enter("TELLO-HUD");
        enter("secret-123");
        enter("secret-123");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("the drone's new name and password", () -> standIn.getSsid().equals("TELLO-HUD") && standIn.getPassword().equals("secret-123")
                && drone().getDroneName().equals("TELLO-HUD") && drone().getWifiPassword().equals("secret-123"));
    }

    @Test
    public void gravityCalibrationIsOnlyOfferedInFlight() throws Exception {
        start();
        // On the ground the menu item only shows a toast, and no calibration dialog opens.
        drawer(R.id.mnuGravityCalibration);
        assertEquals(activity.getString(R.string.menu_only_inflight), ShadowToast.getTextOfLatestToast());
        drone().handleAction(TelloAction.TAKEOFF_LAND);
        waitFor("the take-off", () -> drone().isFlying());
        drawer(R.id.mnuGravityCalibration);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Exactly one CALIBRATION command proves the dialog's confirmation sent it once.
        waitFor("the calibration command", () -> standIn.count(TelloCommand.CALIBRATION.commandId) == 1);
    }

    @Test
    public void helpOpensTheManual() throws Exception {
        start();
        drawer(R.id.mnuHelp);
        Intent manual = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        assertEquals(activity.getString(R.string.manual_url), manual.getDataString());
    }

    /** The screen capture the app asked for (request 98), allowed by the user as the system answers it. */
    private void allowCapture() throws InterruptedException {
        // Every change except PROJECTION_REQUIRES_CALLBACK stays enabled; tearDown clears the
        // delegate.
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long change) {
                return change != PROJECTION_REQUIRES_CALLBACK;
            }
        });
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 98 is the one the app uses for the capture request; the result is delivered
        // back under that request's intent.
        assertEquals(98, ask.requestCode);
        Intent allowed = new Intent();
        Bundle extras = new Bundle();
        // The allowed result carries a Binder under MediaProjectionManager.EXTRA_MEDIA_PROJECTION,
        // the extra the projection is read from.
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
        allowed.putExtras(extras);
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, allowed);
        waitFor("the recording", () -> TelloApp.getInstance().isRecording()
                && activity.findViewById(R.id.txtScreenRecord).getVisibility() == View.VISIBLE);
    }

    @Test
    public void screenRecordingFromTheDrawerIsSavedAndAnnounced() throws Exception {
        start();
        drawer(R.id.mnuScreen);
        // Confirming the first dialog makes the app start the capture request that allowCapture
        // then answers.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        allowCapture();

        // Picking the same drawer item while recording stops the recording.
        drawer(R.id.mnuScreen);
        // Exactly one path must reach the media scanner, and that path is the one the toast must
        // name.
        waitFor("the saved file", () -> !TelloApp.getInstance().isRecording() && ShadowMediaScannerConnection.getSavedPaths().size() == 1);
        String file = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        assertTrue(file.startsWith(Util.getVideosDir().getPath()) && file.endsWith(".mp4"));
        assertEquals("Screen recording saved to " + file, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGamepadKeyBoundToScreenRecordingStartsAndStopsIt() throws Exception {
        start();
        // Id 7 with the gamepad source. Registering it with InputManager lets lookups by device id
        // find it.
        InputDevice pad = new InputDevice.Builder().setId(7).setName("Test gamepad").setSources(InputDevice.SOURCE_GAMEPAD).build();
        shadowOf(activity.getSystemService(InputManager.class)).addInputDevice(pad);
        Controller gamepad = ControllerManager.fromInputDevice(pad);
        ControllerManager.setMaster(gamepad);
        // Rebinds TOGGLE_SCREEN_REC to the START button on the new master controller. resetInput
        // is called after the rebinding.
        for (ButtonBinding b : ControllerManager.getButtons(gamepad))
            if (b.getCommand() == TelloAction.TOGGLE_SCREEN_REC) b.setCode(KeyEvent.KEYCODE_BUTTON_START);
        TelloApp.getInstance().getInputHandler().resetInput();
        pressStart(pad);
        // Peek leaves the request queued, so allowCapture can still take it with
        // getNextStartedActivityForResult.
        waitFor("the capture asked for", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        allowCapture();
        pressStart(pad);
        waitFor("the recording stopped", () -> !TelloApp.getInstance().isRecording());
    }

    private void pressStart(InputDevice pad) {
        // A press is a down then an up event, each tagged with the pad as its device so it is
        // attributed to that controller.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BUTTON_START);
            shadowOf(key).setDevice(pad);
            activity.dispatchKeyEvent(key);
        }
    }

    @Test
    public void exitStopsTheLinkAndEndsTheApp() throws Exception {
        start();
        drawer(R.id.mnuExit);
        // Exit finishes the activity and kills the process at once. The link's stop is only
        // checked afterwards, by polling.
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        waitFor("the link to stop", () -> !drone().isLinkReady());
    }

    @Test
    public void theLinkStopsThreeSecondsAfterTheScreenPausesUnlessItComesBack() throws Exception {
        start();
        // a lost link shows on the HUD until the app has reconnected
        standIn.setAnswering(false);
        // Either string is accepted, since the HUD may report the lost link with or without a
        // ping.
        String ping = activity.getString(R.string.noti_conn_ping).trim(), noPing = activity.getString(R.string.noti_conn_noping).trim();
        waitFor("the lost link on the HUD", () -> !drone().isLinkReady() && (text(R.id.txtNotify).equals(ping) || text(R.id.txtNotify).equals(noPing)));
        standIn.setAnswering(true);
        // Once standIn answers again, the link is ready and the ping warning is gone.
        waitFor("the reconnect", () -> drone().isLinkReady() && !text(R.id.txtNotify).equals(ping));

        controller.pause();
        // A pause of 1500 ms followed by 2500 ms of running adds up to 4 s, but no single pause
        // reaches 3 s, so the link must still be up.
        pause(1500);
        controller.resume();
        pause(2500);
        assertTrue(drone().isLinkReady());

        controller.pause();
        long paused = System.currentTimeMillis();
        waitFor("the link to stop", () -> !drone().isLinkReady());
        // The stop must come at least 3000 ms after the pause began.
        assertTrue(System.currentTimeMillis() - paused >= 3000);
    }

    private void openMiscPage() {
        // The Misc page is a tab on the screen the main drawer item opens. Its tab label is found
        // and clicked by text.
        drawer(R.id.mnuMain);
        assertTrue(clickText(activity.findViewById(R.id.tabs), activity.getString(R.string.tabMisc)));
        idle();
    }

    @Test
    public void theUnitsSwitchChangesTheHudsTexts() throws Exception {
        start();
        drone().handleAction(TelloAction.TAKEOFF_LAND);
        waitFor("the height", () -> text(R.id.txtHeight).equals("1.0 m"));
        openMiscPage();
        activity.findViewById(R.id.switchImperial).performClick();
        // 1.0 m is about 3.28 ft, which the HUD shows as "3 ft"; speed and distance switch to feet
        // too.
        waitFor("the height in feet", () -> text(R.id.txtHeight).equals("3 ft") && text(R.id.txtSpeed).endsWith(" ft/s")
                && text(R.id.txtDistance).endsWith(" ft"));
    }

    @Test
    public void aNewLanguageRestartsTheAppInIt() throws Exception {
        // AppPrefs opens this test's preferences (not an earlier test's), which the restart reads as a new process does
        Field prefs = AppPrefs.class.getDeclaredField("prefs");
        // The static prefs field is reset to null, so AppPrefs has to open its preferences again.
        prefs.setAccessible(true);
        prefs.set(null, null);
        start();
        openMiscPage();
        Spinner languages = activity.findViewById(R.id.spinLocale);
        // The German entry is found by its label and selected. The idle lets the selection
        // listener run and raise the restart dialog.
        for (int i = 0; i < languages.getCount(); i++)
            if (languages.getItemAtPosition(i).toString().equals(activity.getString(R.string.locale_de))) languages.setSelection(i);
        idle();
        AlertDialog restart = dialog();
        assertEquals(activity.getString(R.string.restart), title(restart));
        press(restart, DialogInterface.BUTTON_POSITIVE);
        // Confirming the restart starts MainActivity again and kills the process, after storing
        // "de" as the locale.
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals("de", AppPrefs.getLocale());
        // the main screen, started again, speaks it
        activity = Robolectric.buildActivity(MainActivity.class, relaunch).setup().get();
        NavigationView nav = activity.findViewById(R.id.navigation_view);
        assertEquals("Einstellungen", nav.getMenu().findItem(R.id.mnuSettings).getTitle().toString());
    }

    /**
     * Sends a real down and up touch at (1, 1), so the view's touch handling runs rather than only
     * its click listener.
     */
    private void press(int id) {
        touch(activity.findViewById(id), MotionEvent.ACTION_DOWN, 1, 1);
        touch(activity.findViewById(id), MotionEvent.ACTION_UP, 1, 1);
    }

    private int sent(TelloCommand command) {
        byte[] payload = standIn.received(command.commandId);
        // The first byte of the payload standIn.received returns for this command, or -1 when
        // there is none. For SET_RECORDING, 1 means on and 0 means off.
        return payload == null ? -1 : payload[0];
    }

    private static List<File> newFiles(File dir, Set<File> before, String suffix) {
        List<File> found = new ArrayList<>();
        File[] all = dir.listFiles();
        // Counts only files missing from the earlier snapshot that have the suffix and are larger
        // than 2500 bytes, so small files are ignored. A missing directory (null listing) gives an
        // empty list.
        if (all != null) for (File f : all) if (!before.contains(f) && f.getName().endsWith(suffix) && f.length() > 2500) found.add(f);
        return found;
    }

    private static Set<File> files(File dir) {
        File[] all = dir.listFiles();
        // The snapshot that newFiles compares against, taken before the test creates anything.
        return all == null ? new HashSet<>() : new HashSet<>(Arrays.asList(all));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theShutterButtonSavesThePhotoWithExifALevelCopyAndTheAltitudeCaption() throws Exception {
        AppPrefs.setPhotoLevel(true);
        AppPrefs.setPhotoAddalt(true);
        start();
        File dir = Util.getPhotosDir();
        Set<File> before = files(dir);
        press(R.id.switchCameraMode);
        // isCamMode false means photo mode, which the camera switch turns on.
        waitFor("photo mode", () -> !drone().isCamMode());
        press(R.id.btnTakeoff);
        // Hover is detected through isVpsActive after the take-off button's touch.
        waitFor("the hover", () -> drone().isVpsActive());
        // leaning right, the drone's picture is tilted
        stick(activity, R.id.joyR, 1, 0);
        waitFor("the lean", () -> drone().getRollDeg() > 5);
        press(R.id.btnShutter);
        // Two new JPEGs are expected: the photo and its _level copy, written because the
        // photo-level preference is on.
        waitFor("the photo and its level copy", () -> newFiles(dir, before, ".jpg").size() == 2);
        stick(activity, R.id.joyR, 0, 0);

        File photo = newFiles(dir, before, ".jpg").get(0), level = newFiles(dir, before, ".jpg").get(1);
        // listFiles gives no order, so the two files are swapped when the first one found is the
        // level copy.
        if (photo.getName().endsWith("_level.jpg")) {
            File f = photo;
            photo = level;
            level = f;
        }
        // For example, "IMG.jpg" must have "IMG_level.jpg" as its copy.
        assertEquals(photo.getName().replace(".jpg", "_level.jpg"), level.getName());
        assertTrue(new ExifInterface(photo.getPath()).getAttribute(ExifInterface.TAG_MODEL).startsWith("TelloFPV "));
        assertTrue(new ExifInterface(level.getPath()).getAttribute(ExifInterface.TAG_MODEL).startsWith("TelloFPV "));
        // the caption, orange on the stand-in's grey band at the bottom left
        BufferedImage image = ImageIO.read(photo);
        boolean orange = false;
        // Scans the left 80 columns from row 100 down. A pixel counts as orange when red minus
        // blue exceeds 60: pure orange 0xFF8000 gives 255 - 0 = 255, while grey gives 0.
        for (int x = 0; x < 80; x++)
            for (int y = 100; y < image.getHeight(); y++) {
                int rgb = image.getRGB(x, y);
                orange |= ((rgb >> 16) & 0xff) - (rgb & 0xff) > 60;
            }
        assertTrue(orange);
        // the level copy is turned back and cropped to the photo's shape
        BufferedImage levelled = ImageIO.read(level);
        // Levelling and cropping make the copy narrower than the photo, but its width-to-height
        // ratio stays within 0.05 of the photo's.
        assertTrue(levelled.getWidth() < image.getWidth());
        assertEquals(image.getWidth() / (float) image.getHeight(), levelled.getWidth() / (float) levelled.getHeight(), 0.05);
    }

    @Test
    public void theMainScreenDecodesTheVideoAndFlashesTheCorruptionIndicator() throws Exception {
        // the phone's H.264 decoder counts the units it decodes
        AtomicInteger decoded = new AtomicInteger();
        // Both buffer sizes are 65536. Every call of the callback counts as one decoded unit.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> decoded.incrementAndGet()));
        AppPrefs.setShowCorruptionIndic(true);
        // the screen's frames follow the clock, so that the indicator's fade takes its time
        ShadowChoreographer.setPaused(true);
        start();
        // Android creates the video surface once the screen shows
        createSurface(activity.findViewById(R.id.videoDecoderView));
        // More than 20 decoded units, with the placeholder background gone, show that video is
        // playing behind the HUD.
        waitFor("the stand-in's video decoded behind the HUD", () -> decoded.get() > 20
                && activity.findViewById(R.id.viewBackground).getVisibility() == View.GONE);
        // At least one REQ_IFRAME request reached standIn while the decoder started.
        assertTrue(standIn.count(TelloCommand.REQ_IFRAME.commandId) > 0);

        View indicator = activity.findViewById(R.id.corruptionIndicator);
        // Before any corruption the indicator is fully transparent, exactly 0.
        assertEquals(0, indicator.getAlpha(), 0);
        standIn.dropVideoFragment();
        // A dropped fragment makes the indicator flash, so its alpha rises above 0.
        waitFor("the corruption indicator's flash", () -> indicator.getAlpha() > 0);
    }

    @Test
    public void takeOffRecordsTheVideoWithSoundAndTheRawStreamWhenSet() throws Exception {
        // the phone's AAC encoder counts the sound it encodes
        AtomicInteger sound = new AtomicInteger();
        // The AAC encoder counts each call, so any count above 0 means sound was encoded.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> sound.incrementAndGet()));
        AppPrefs.setAutoRecord(true);
        AppPrefs.setRecordAudio(true);
        // EXPB_V_H264 turned on makes the raw .h264 stream be saved next to the MP4.
        AppPrefs.setBoolean(AppPrefs.PrefKey.EXPB_V_H264, true);
        start();
        File dir = Util.getVideosDir();
        Set<File> before = files(dir);
        press(R.id.btnTakeoff);
        // Auto-record starts recording when the drone takes off, and sends SET_RECORDING with
        // first byte 1.
        waitFor("recording on the drone", () -> drone().isRecording() && sent(TelloCommand.SET_RECORDING) == 1);
        // Recording must produce exactly one new MP4, exactly one new .h264 file, and some encoded
        // sound.
        waitFor("the MP4 with sound and the raw stream", () -> newFiles(dir, before, ".mp4").size() == 1
                && newFiles(dir, before, ".h264").size() == 1 && sound.get() > 0);

        press(R.id.btnShutter);
        // The shutter stops the recording, and the last SET_RECORDING payload byte becomes 0.
        waitFor("recording stopped", () -> !drone().isRecording() && sent(TelloCommand.SET_RECORDING) == 0);
    }
}
