package com.aldero.tellofpv.controller;

import static com.aldero.tellofpv.StandInLink.pause;
import static com.aldero.tellofpv.StandInLink.stick;
import static com.aldero.tellofpv.StandInLink.touch;
import static com.aldero.tellofpv.StandInLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import com.aldero.tellofpv.MainActivity;
import com.aldero.tellofpv.R;
import com.aldero.tellofpv.StandInLink;
import com.aldero.tellofpv.TelloApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import tello.StandInDrone;

/**
 * Flying with the on-screen controls, gamepads and Bluetooth pads through MainActivity and
 * TelloApp's InputMuxer, against the stand-in drone. The stand-in's sticks: roll, pitch,
 * throttle, yaw.
 */
@RunWith(RobolectricTestRunner.class)
public class InputTest {
    private StandInDrone standIn;
    private MainActivity activity;
    private InputDevice pad;
    private BluetoothGatt gatt;

    @Before
    public void setUp() throws Exception {
        standIn = StandInLink.connect();
        // the app's preferences outlive a test: no pad chosen yet
        ControllerManager.setMaster(null);
        ControllerManager.setStudent(null);
        // Built only after both pads are cleared.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        StandInLink.disconnect(standIn);
    }

    private static InputMuxer muxer() {
        return TelloApp.getInstance().getInputHandler();
    }

    /**
     * Touches at (1,1), holds for the given time, then lifts: 0 gives a tap, 900 a long press.
     */
    private void press(int id, long millis) throws InterruptedException {
        View v = activity.findViewById(id);
        touch(v, MotionEvent.ACTION_DOWN, 1, 1);
        pause(millis);
        touch(v, MotionEvent.ACTION_UP, 1, 1);
    }

    private void takeOff() throws InterruptedException {
        press(R.id.btnTakeoff, 0);
        waitFor("the stand-in to hover", () -> standIn.getFlyMode() == 6 && TelloApp.getInstance().getDrone().isVpsActive()
                && TelloApp.getInstance().getDrone().isFlying());
    }

    @Test
    public void joystickDeflectionReachesTheStickPacket() throws Exception {
        stick(activity, R.id.joyL, 0, -1);
        waitFor("full throttle at the stand-in", () -> standIn.getSticks()[2] > 0.9f);
        // a touch the system takes back lets go of the stick too
        touch(activity.findViewById(R.id.joyL), MotionEvent.ACTION_CANCEL, 0, 0);
        // The throttle must return to exactly 0, not just drift back toward it.
        waitFor("the throttle back at rest", () -> standIn.getSticks()[2] == 0f);
    }

    @Test
    public void takeOffButtonsLongPressThrowsOffAndHandLands() throws Exception {
        // A 900 ms hold must send command 0x5d once and 0x54 never; the second long press must
        // send 0x5e once and 0x55 never.
        press(R.id.btnTakeoff, 900);
        waitFor("the thrown stand-in to hover", () -> standIn.getFlyMode() == 6 && TelloApp.getInstance().getDrone().isFlying());
        assertEquals(1, standIn.count(0x5d));
        assertEquals(0, standIn.count(0x54));
        press(R.id.btnTakeoff, 900);
        waitFor("a hand landing", () -> standIn.count(0x5e) == 1);
        assertEquals(0, standIn.count(0x55));
    }

    // picks the item from the AP button's menu
    private void menu(int item) {
        // Clicks the menu button, takes the shadow's latest popup, calls its listener directly and
        // dismisses it before any later call opens another.
        activity.findViewById(R.id.btnApMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        menu.dismiss();
    }

    @Test
    public void flipButtonsFlipEightWaysAndPanicHoldsTheSticksAtRest() throws Exception {
        takeOff();
        menu(R.id.mnuFlips);
        // in the order of the drone's direction codes 0..7
        int[] flips = {R.id.btnFlipFwd, R.id.btnFlipLeft, R.id.btnFlipBack, R.id.btnFlipRight, R.id.btnFlipFwdL,
                R.id.btnFlipBackL, R.id.btnFlipBackR, R.id.btnFlipFwdR};
        // For button i, visible after the flips menu: the press must raise the count of 0x5c to i
        // + 1, with i as the payload's first byte; i is copied to code because the lambda needs an
        // effectively final value.
        for (int i = 0; i < flips.length; i++) {
            assertEquals(View.VISIBLE, activity.findViewById(flips[i]).getVisibility());
            press(flips[i], 0);
            int code = i;
            waitFor("flip " + code, () -> standIn.count(0x5c) == code + 1 && standIn.received(0x5c)[0] == code);
        }

        stick(activity, R.id.joyR, 0, -1);
        waitFor("full pitch at the stand-in", () -> standIn.getSticks()[1] > 0.9f);
        View panic = activity.findViewById(R.id.btnPanic);
        // While panic is held the pitch must drop to exactly 0 even though the right stick stays
        // deflected; letting go must restore the pitch without touching the stick.
        touch(panic, MotionEvent.ACTION_DOWN, 1, 1);
        waitFor("the sticks at rest while panic is held", () -> standIn.getSticks()[1] == 0f);
        touch(panic, MotionEvent.ACTION_UP, 1, 1);
        waitFor("the pitch back", () -> standIn.getSticks()[1] > 0.9f);
    }

    // a USB gamepad plugged in, as Android reports it
    private Controller gamepad() {
        // Id 7 matches the device id that moveGamepad passes to MotionEvent.obtain; AXIS_Y and
        // AXIS_RZ each range from -1 to 1, and the device is registered with the shadowed
        // InputManager so the app can look it up.
        pad = new InputDevice.Builder().setId(7).setName("Test gamepad")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
                .addMotionRange(MotionEvent.AXIS_RZ, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0).build();
        shadowOf(activity.getSystemService(InputManager.class)).addInputDevice(pad);
        return ControllerManager.fromInputDevice(pad);
    }

    private void moveGamepad(int axis, float value) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].setAxisValue(axis, value);
        long t = SystemClock.uptimeMillis();
        // One pointer, no meta or button state, precision 1 on both axes, device 7, no edge flags,
        // joystick source, no flags.
        MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0, 1, 1, 7, 0,
                InputDevice.SOURCE_JOYSTICK, 0);
        shadowOf(e).setDevice(pad);
        // The activity must consume the event, or the test fails here rather than timing out
        // later.
        assertTrue(activity.dispatchGenericMotionEvent(e));
    }

    @Test
    public void gamepadEventsMoveTheSticksAndFireABinding() throws Exception {
        ControllerManager.setMaster(gamepad());
        // resetInput follows every change of pad in these tests.
        muxer().resetInput();

        moveGamepad(MotionEvent.AXIS_Y, -1f);
        waitFor("full throttle at the stand-in", () -> standIn.getSticks()[2] > 0.9f);
        // R1 pressed must set boost in the muxer's controls.
        KeyEvent boost = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1);
        shadowOf(boost).setDevice(pad);
        assertTrue(activity.dispatchKeyEvent(boost));
        waitFor("boost", () -> muxer().getControls(false).isBoost());
        assertTrue(muxer().hasActiveController());
    }

    @Test
    public void movingMasterOverridesTheStudent() throws Exception {
        // The same gamepad, chosen as student this time.
        ControllerManager.setStudent(gamepad());
        muxer().resetInput();
        moveGamepad(MotionEvent.AXIS_Y, -1f);
        waitFor("the student's throttle", () -> standIn.getSticks()[2] > 0.9f);
        assertTrue(muxer().isStudentActive());

        // The master's on-screen right stick must take over completely: full pitch while the
        // student's throttle falls to exactly 0, so the two are not mixed.
        stick(activity, R.id.joyR, 0, -1);
        waitFor("the master's pitch alone", () -> standIn.getSticks()[1] > 0.9f && standIn.getSticks()[2] == 0f);
        assertFalse(muxer().isStudentActive());
    }

    // The pad itself, chosen as master: its services, then the link coming up. Returns its
    // notifying characteristic.
    private BluetoothGattCharacteristic connect(Controller pad, String address, String service, String characteristic)
            throws InterruptedException {
        ControllerManager.setMaster(pad);
        muxer().resetInput();
        // The app has to have opened a GATT connection to this address after setMaster; get(0)
        // takes the first one.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(UUID.fromString(characteristic),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The standard client characteristic configuration descriptor, writable so the app can
        // turn notifications on.
        data.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService reports = new BluetoothGattService(UUID.fromString(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        reports.addCharacteristic(data);
        // An unrelated service is listed before the report service, so the app has to find the
        // report service by its UUID rather than by position.
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(gatt).addDiscoverableService(reports);
        // A successful connection is simulated; the wait ends only when the pad's own state reads
        // CONNECTED.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        waitFor("the pad to connect", () -> pad.getState() == Controller.ConnectionState.CONNECTED);
        return data;
    }

    // Like a real pad, it repeats its report while the test waits (silent for a while, it counts as gone).
    private void report(BluetoothGattCharacteristic data, byte[] value, String what, BooleanSupplier until) throws InterruptedException {
        // Every poll fires onCharacteristicChanged again with the same value, so the report keeps
        // repeating until the condition holds.
        data.setValue(value);
        waitFor(what, () -> {
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data);
            return until.getAsBoolean();
        });
    }

    @Test
    public void bluetoothPadNotificationReachesTheMuxer() throws Exception {
        Controller pad = ControllerManager.createDevice("Flypad-1", "00:11:22:33:44:55");
        BluetoothGattCharacteristic data = connect(pad, "00:11:22:33:44:55", "9e35fa00-4344-44d4-a2e2-0c7f6046878b",
                "9e35fa01-4344-44d4-a2e2-0c7f6046878b");
        // battery 55 %, left stick up, the rest at rest
        report(data, new byte[]{55, 0, 0, -128, -128, -128, 0}, "full throttle at the stand-in", () -> standIn.getSticks()[2] > 0.9f);
        // The muxer's battery level must be the report's first byte unchanged.
        assertEquals(55, muxer().getBatteryLevel());
    }

    @Test
    public void gamesirPadsSticksFlyAndItsExposureKeyActs() throws Exception {
        Controller pad = ControllerManager.createDevice("Gamesir-T1d-1", "00:11:22:33:44:66");
        BluetoothGattCharacteristic data = connect(pad, "00:11:22:33:44:66", "00008650-0000-1000-8000-00805f9b34fb",
                "00008651-0000-1000-8000-00805f9b34fb");
        // four 10-bit axes from byte 2, centred at 512: the left stick up, the others at rest
        report(data, new byte[]{(byte) 0xa1, 0, (byte) 0x80, 0, 0x08, 0x02, 0, 0, 0, 0, 0, 0}, "full throttle at the stand-in",
                () -> standIn.getSticks()[2] > 0.9f);
        // then at rest, and a short press of the exposure-up key
        data.setValue(new byte[]{(byte) 0xa1, 0, (byte) 0x80, 0x20, 0x08, 0x02, 0, 0, 0, 0, 0x08, 0});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data);
        report(data, new byte[]{(byte) 0xa1, 0, (byte) 0x80, 0x20, 0x08, 0x02, 0, 0, 0, 0, 0, 0}, "exposure +1 at the stand-in",
                () -> standIn.received(0x34) != null && standIn.received(0x34)[0] == 10 && standIn.getSticks()[2] == 0f);
    }

    @Test
    public void headlessFliesForwardInTheTakeOffFrame() throws Exception {
        // Left stick to the right until the yaw is between 60 and 120, so the nose points well
        // away from its take-off heading.
        takeOff();
        stick(activity, R.id.joyL, 1, 0);
        waitFor("the stand-in to turn", () -> standIn.getYaw() > 60 && standIn.getYaw() < 120);
        stick(activity, R.id.joyL, 0, 0);
        menu(R.id.mnuHeadless);
        assertTrue(muxer().isHeadless());
        float x = standIn.getX(), y = standIn.getY();

        stick(activity, R.id.joyR, 0, -1);
        // In headless mode, forward pitch must carry the drone more than 1 m along X while Y stays
        // within 0.5, that is forward in the take-off frame and not along the turned nose.
        waitFor("the stand-in to fly 1 m", () -> standIn.getX() - x > 1f);
        assertEquals(y, standIn.getY(), 0.5f);
        stick(activity, R.id.joyR, 0, 0);

        // a gamepad's pitch, then its limit key held: the turned stick is halved once
        ControllerManager.setMaster(gamepad());
        muxer().resetInput();
        moveGamepad(MotionEvent.AXIS_RZ, -1f);
        // A one-element array so the lambda can store the magnitude; roll and pitch are combined
        // with hypot because headless turns the pitch into both.
        float[] full = new float[1];
        waitFor("the gamepad's pitch", () -> (full[0] = (float) Math.hypot(standIn.getSticks()[0], standIn.getSticks()[1])) > 0.2f);
        KeyEvent limit = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1);
        shadowOf(limit).setDevice(pad);
        activity.dispatchKeyEvent(limit);
        // With L1 held the magnitude must be half the recorded one, within 0.03.
        waitFor("half the pitch", () -> Math.abs(Math.hypot(standIn.getSticks()[0], standIn.getSticks()[1]) - full[0] / 2) < 0.03f);
    }

    @Test
    public void missionFliesItsOutputUntilStopped() throws Exception {
        takeOff();
        stick(activity, R.id.joyR, 0, -1);
        // More than 2 m out, so the return home has distance to fly.
        waitFor("the stand-in to fly away", () -> standIn.getX() > 2f);
        stick(activity, R.id.joyR, 0, 0);

        press(R.id.btnRth, 0);
        // The mission must exist and produce pitch, throttle or yaw, summing to more than 0.1 in
        // magnitude.
        waitFor("the return home to fly", () -> {
            float[] s = standIn.getSticks();
            return muxer().hasMission() && Math.abs(s[1]) + Math.abs(s[2]) + Math.abs(s[3]) > 0.1f;
        });
        // stopMission must report success, then all four sticks must read exactly 0 and no mission
        // may remain.
        assertTrue(muxer().stopMission(0));
        waitFor("the sticks at rest", () -> {
            float[] s = standIn.getSticks();
            return s[0] == 0 && s[1] == 0 && s[2] == 0 && s[3] == 0;
        });
        assertFalse(muxer().hasMission());
    }
}
