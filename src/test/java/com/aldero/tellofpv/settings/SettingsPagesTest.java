/*
 * Walks the settings groups of MainActivity's drawer with a StandInDrone connected. On each page
 * it changes a slider, switch or row, checks the saved AppPrefs value and, where the setting goes
 * to the drone, waits for the payload the drone recorded. setUp and tearDown both clear every
 * preference, the controller keys and ControllerManager, so each test starts and ends like a fresh
 * install. drawer() expands the settings group when needed, tabs() and tab() read and switch the
 * pager's tabs, and sent() decodes recorded payloads.
 */
package com.aldero.tellofpv.settings;

import static com.aldero.tellofpv.StandInLink.touch;
import static com.aldero.tellofpv.StandInLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.MainActivity;
import com.aldero.tellofpv.R;
import com.aldero.tellofpv.StandInLink;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.control.TelloAction;
import com.aldero.tellofpv.controller.ControllerManager;
import com.aldero.tellofpv.controller.StickAxis;
import com.aldero.tellofpv.views.JoystickView;
import com.aldero.tellofpv.views.ValueSliderView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import tello.StandInDrone;

/**
 * The five settings sets, opened from MainActivity's drawer as the user does, on the stand-in
 * drone: a control on each page is saved and takes effect.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {
    private StandInDrone standIn;
    private ActivityController<MainActivity> screen;
    private MainActivity activity;

    // The preferences and the controllers' axes outlive a test: each test starts from a fresh
    // install's and leaves them so.
    private static void freshPrefs() {
        // Clears every PrefKey, then the controller-prefixed keys that are not PrefKeys, then
        // resets ControllerManager, through which the tests read the axes.
        for (AppPrefs.PrefKey key : AppPrefs.PrefKey.values())
            AppPrefs.removePref(key);
        AppPrefs.removeKeysWithPrefix("controller");
        ControllerManager.reset();
    }

    @Before
    public void setUp() throws Exception {
        freshPrefs();
        standIn = StandInLink.connect();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        StandInLink.disconnect(standIn);
        freshPrefs();
    }

    // Opens the settings group of the drawer, then the item.
    private void drawer(int itemId) {
        NavigationView nav = activity.findViewById(R.id.navigation_view);
        // Items of the settings group are hidden while it is collapsed, so the group row is
        // clicked first; clicking it while it is open collapses it.
        if (!nav.getMenu().findItem(itemId).isVisible())
            click(nav, nav.getMenu().findItem(R.id.mnuSettings).getTitle());
        click(nav, nav.getMenu().findItem(itemId).getTitle());
    }

    private static void click(NavigationView nav, CharSequence title) {
        ViewGroup list = (ViewGroup) nav.getChildAt(0);
        // Rows are matched by their shown title, and a missing row fails the test with its name.
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i)).getText().toString().equals(title.toString())) {
                list.getChildAt(i).performClick();
                return;
            }
        throw new AssertionError("no drawer row " + title);
    }

    // The tab titles of the shown set, and a click on one of them.
    private String tabs() {
        ViewGroup strip = (ViewGroup) ((TabLayout) activity.findViewById(R.id.tabs)).getChildAt(0);
        StringBuilder b = new StringBuilder();
        // Joins the titles with "|", e.g. "Flight|Return home|Display".
        for (int i = 0; i < strip.getChildCount(); i++)
            b.append(i > 0 ? "|" : "").append(((TextView) strip.getChildAt(i)).getText());
        return b.toString();
    }

    private void tab(int i) {
        ((ViewGroup) ((TabLayout) activity.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(i).performClick();
    }

    private ValueSliderView slider(int id) {
        return activity.findViewById(id);
    }

    private int sent(int command) {
        byte[] p = standIn.received(command);
        // Returns -1 when the command was never received, the byte itself for a one-byte payload,
        // and otherwise the first two bytes as a little-endian short, e.g. {12, 0} gives 12.
        return p == null ? -1 : p.length == 1 ? p[0] : ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    @Test
    public void mainAndVideoSetsSaveAndSendTheirValues() throws Exception {
        drawer(R.id.mnuMain);
        assertEquals("Flight|Return home|Display", tabs());
        slider(R.id.sliderMaxAltitude).setSelectedValue(12);
        assertEquals(12, AppPrefs.getAltLimit());
        // The altitude limit is both saved and sent to the drone.
        waitFor("the altitude limit at the drone", () -> sent(0x58) == 12);

        // the return height goes up to the new limit at most
        tab(1);
        ValueSliderView rthAltitude = slider(R.id.sliderRthAltitude);
        // The return height's maximum follows the altitude limit just set.
        assertEquals(12, rthAltitude.getMax());
        rthAltitude.setSelectedValue(12);
        slider(R.id.sliderRthSpeed).setSelectedValue(5);
        activity.findViewById(R.id.switchRthLand).performClick();
        activity.findViewById(R.id.switchRthSpeedmode).performClick();
        assertEquals(12, AppPrefs.getRthMinAltitude());
        assertEquals(5, AppPrefs.getRthMaxSpeed());
        assertTrue(AppPrefs.getRthLand() && AppPrefs.getRthSpeedmode());
        tab(0);
        slider(R.id.sliderMaxAltitude).setSelectedValue(8);
        // Lowering the limit to 8 pulls the saved return height of 12 down to 8.
        assertEquals(8, AppPrefs.getRthMinAltitude());

        tab(2);
        activity.findViewById(R.id.switchGridlines).performClick();
        assertTrue(AppPrefs.getShowGridline());

        drawer(R.id.mnuVideo);
        assertEquals("Video|Photo|Photo timing", tabs());
        assertNull(activity.findViewById(R.id.sliderMaxAltitude));
        activity.findViewById(R.id.switchAutoRecord).performClick();
        activity.findViewById(R.id.switchRecordAudio).performClick();
        activity.findViewById(R.id.switchCorruption).performClick();
        slider(R.id.sliderRecordScreen).setSelectedValue(6);
        slider(R.id.sliderIframe).setSelectedValue(2);
        assertTrue(AppPrefs.getAutoRecord() && AppPrefs.getRecordAudio() && AppPrefs.getShowCorruptionIndic());
        assertEquals(6, AppPrefs.getRecordScreen());
        // The slider value 2 is saved as 2000.
        assertEquals(2000, AppPrefs.getIframePeriod());

        tab(1);
        // Read first because the switch toggles, so the test works from either start; the drone
        // gets 0 when quality was on before and 1 when it was off.
        boolean quality = AppPrefs.getJpgQuality();
        activity.findViewById(R.id.switchQuality).performClick();
        assertEquals(!quality, AppPrefs.getJpgQuality());
        waitFor("the JPEG quality at the drone", () -> sent(0x37) == (quality ? 0 : 1));

        tab(2);
        slider(R.id.sliderTimer).setSelectedValue(3);
        assertEquals(3, AppPrefs.getSelfTimerDelay());

        // the pager serves each set with its own pages again
        drawer(R.id.mnuMain);
        // Back on the main set, its pages come back showing the lowered limit of 8.
        assertEquals(8, slider(R.id.sliderMaxAltitude).getSelectedValue());
        activity.findViewById(R.id.btnBack).performClick();
        // Back closes the settings, and the tabs go with them.
        assertNull(activity.findViewById(R.id.tabs));
    }

    private boolean volumeUp() {
        // Returns whether the activity used the key-down; the key-up is sent too so the key is not
        // left held.
        boolean used = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        return used;
    }

    // the joystick's pad as the view draws it: 1 when shown, 0 when hidden
    private static int padsDrawn(JoystickView joy) {
        // Draws the view into an off-screen bitmap and counts the round rectangles painted, which
        // the test reads as the pad.
        Canvas canvas = new Canvas(Bitmap.createBitmap(joy.getWidth(), joy.getHeight(), Bitmap.Config.ARGB_8888));
        joy.draw(canvas);
        return shadowOf(canvas).getRoundRectPaintHistoryCount();
    }

    // a phone held sideways, as the app is flown: the joysticks have room to grow
    @Test
    @Config(qualifiers = "w732dp-h412dp-land")
    public void tuneSetShapesTheMastersSticksAndControllerAndExpertSetsSave() throws Exception {
        drawer(R.id.mnuTune);
        assertEquals("Sticks: video|Sticks: speed|Cine mode", tabs());
        // The throttle axis of the app's current controller source, read later to see the sliders'
        // effect.
        StickAxis throttle = ControllerManager.findAxisByKind(TelloApp.getInstance().getControllerSource(), StickAxis.Axis.THROTTLE);
        // the rows follow the axes' order: yaw, throttle, roll, pitch
        ViewGroup rows = activity.findViewById(R.id.viewHolder);
        ((ValueSliderView) rows.getChildAt(1).findViewById(R.id.sliderScale)).setSelectedValue(50);
        // false reads the video set and true the speed set: the scale set on the video tab leaves
        // the speed scale at 100.
        assertEquals(50, throttle.getScale(false));
        assertEquals(100, throttle.getScale(true));
        tab(1);
        rows = activity.findViewById(R.id.viewHolder);
        ((ValueSliderView) rows.getChildAt(1).findViewById(R.id.sliderDeadzone)).setSelectedValue(30);
        // The deadzone set on the speed tab is 30 for speed and stays 0 for video.
        assertEquals(30, throttle.getDeadzone(true));
        assertEquals(0, throttle.getDeadzone(false));
        tab(2);
        slider(R.id.sliderMaxRotation).setSelectedValue(2);
        assertEquals(2, AppPrefs.getCineAdjustYaw());
        activity.findViewById(R.id.btnBack).performClick();

        // full throttle on the on-screen stick now gives half
        View joy = activity.findViewById(R.id.joyL);
        int r = ((JoystickView) joy).getRadiusCircle();
        touch(joy, MotionEvent.ACTION_DOWN, joy.getWidth() * 0.25f, joy.getHeight() / 2f);
        touch(joy, MotionEvent.ACTION_MOVE, joy.getWidth() * 0.25f, joy.getHeight() / 2f - r);
        // With the video scale at 50, a full push up gives about 0.5 in the third stick value the
        // drone received, within 0.05.
        waitFor("half throttle at the stand-in", () -> Math.abs(standIn.getSticks()[2] - 0.5f) < 0.05f);
        String key = "controller:" + TelloApp.getInstance().getControllerSource().getName() + ";THROTTLE";
        // The tuning is stored under "controller:<source name>;THROTTLE" with the suffixes
        // ratevideo and deadzonespeed.
        waitFor("the tuning saved", () -> AppPrefs.getInt(key + ";ratevideo", 0) == 50 && AppPrefs.getInt(key + ";deadzonespeed", 0) == 30);

        drawer(R.id.mnuController);
        assertEquals("Controller|Buttons", tabs());
        JoystickView left = (JoystickView) joy;
        int radius = left.getRadiusCircle();
        slider(R.id.sliderJoystickSize).setSelectedValue(75);
        assertEquals(75, AppPrefs.getJoystickSize());
        // A larger size gives a larger pad radius at once.
        assertTrue(left.getRadiusCircle() > radius);
        activity.findViewById(R.id.switchAutohideUiController).performClick();
        assertTrue(AppPrefs.getHideJoysticks());
        tab(1);
        // Idling lets the Buttons page build its mapping rows.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup mapping = activity.findViewById(R.id.viewMapping);
        // The first mapping row's reverse toggle inverts the yaw axis.
        mapping.getChildAt(0).findViewById(R.id.toggleReverse).performClick();
        assertTrue(ControllerManager.findAxisByKind(TelloApp.getInstance().getControllerSource(), StickAxis.Axis.YAW).isInverted());
        // a tap on the exposure row, then the volume-up key binds it
        String exposureUp = activity.getString(TelloAction.INC_EXPOSURE.getLabelRes());
        int row = 0;
        while (!((TextView) mapping.getChildAt(row).findViewById(R.id.txtActionName)).getText().toString().equals(exposureUp)) row++;
        // Tapping the row and then sending volume-up binds that key to the row.
        mapping.getChildAt(row).performClick();
        volumeUp();
        // the row names the key once the controller's event has reached the page
        int exposureRow = row;
        waitFor("the volume key on the exposure row", () -> ((TextView) mapping.getChildAt(exposureRow).findViewById(R.id.txtInputName))
                .getText().toString().equals(activity.getString(R.string.controller_button_2126)));
        activity.findViewById(R.id.btnBack).performClick();

        // the joysticks hide until touched, and the volume key raises the exposure
        touch(joy, MotionEvent.ACTION_UP, 0, 0);
        // With autohide on, a released stick draws no pad, touching it draws one, and releasing
        // hides it again.
        assertEquals(0, padsDrawn(left));
        touch(joy, MotionEvent.ACTION_DOWN, joy.getWidth() * 0.25f, joy.getHeight() / 2f);
        touch(joy, MotionEvent.ACTION_MOVE, joy.getWidth() * 0.25f, joy.getHeight() / 2f - 10);
        assertEquals(1, padsDrawn(left));
        touch(joy, MotionEvent.ACTION_UP, 0, 0);
        assertEquals(0, padsDrawn(left));
        // Back on the main screen the key is consumed and sends the raised exposure, which the
        // drone records as 10.
        assertTrue(volumeUp());
        waitFor("exposure +1 at the stand-in", () -> sent(0x34) == 10);

        // The expert item depends on this preference.
        AppPrefs.setBoolean(AppPrefs.PrefKey.EXPERT, true);
        drawer(R.id.mnuSettings); // closes the group; opened again, it shows the expert item
        drawer(R.id.mnuExpert);
        assertEquals("Expert options|Expert values", tabs());
        // The first expert boolean key is taken as the one behind the first row's switch, as the
        // first int key is taken for the first slider on the values tab.
        AppPrefs.PrefKey option = AppPrefs.getExpertBKeys().iterator().next();
        boolean on = AppPrefs.getBooleanPref(option);
        ((ViewGroup) activity.findViewById(R.id.viewHolder)).getChildAt(0).findViewById(R.id.switchItemExpert).performClick();
        assertEquals(!on, AppPrefs.getBooleanPref(option));
        tab(1);
        ViewGroup items = activity.findViewById(R.id.viewHolder);
        ((ValueSliderView) items.getChildAt(0).findViewById(R.id.sliderItemExpert)).setSelectedValue(7);
        assertEquals(7, AppPrefs.getIntPref(AppPrefs.getExpertTKeys().iterator().next(), 0));
    }
}
