/*
 * Opens the About popup from MainActivity's drawer and the camera popup from its button with a
 * StandInDrone connected. It checks their text and what the camera sliders save and send. Each
 * popup is found as the latest PopupWindow Robolectric recorded for the application.
 */
package com.aldero.tellofpv.popups;

import static com.aldero.tellofpv.StandInLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.aldero.tellofpv.AppInfo;
import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.MainActivity;
import com.aldero.tellofpv.R;
import com.aldero.tellofpv.StandInLink;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.views.ValueSliderView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import tello.StandInDrone;

/**
 * The About popup from the drawer and the camera popup from its button, on the stand-in drone;
 * the licence check refuses, as its stand-in always does.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupsTest {
    private StandInDrone standIn;
    private ActivityController<MainActivity> screen;

    @After
    public void tearDown() {
        // The screen is torn down before disconnecting, and the bitrate preference is removed
        // because this test changes it and preferences outlive a test.
        screen.pause().stop().destroy();
        StandInLink.disconnect(standIn);
        AppPrefs.removePref(AppPrefs.PrefKey.BITRATE);
    }

    private static String text(View popup, int id) {
        return ((TextView) popup.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsTheStateAndTheCameraPopupSetsExposureAndBitrate() throws Exception {
        standIn = StandInLink.connect();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        NavigationView nav = activity.findViewById(R.id.navigation_view);
        // The NavigationView's first child holds the drawer rows, and every row whose text is the
        // About title is clicked.
        ViewGroup rows = (ViewGroup) nav.getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i)).getText().toString().equals(activity.getString(R.string.mnu_about)))
                rows.getChildAt(i).performClick();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View about = window.getContentView();
        assertTrue(about instanceof AboutPopup);
        assertEquals("Version " + AppInfo.appVersion, text(about, R.id.txtVersion));
        // The licence line shows the refusal.
        assertEquals("Not licensed", text(about, R.id.txtLicense));
        // a vGPS trial started in another test stays on (Util's state outlives a test)
        String vgps = text(about, R.id.txtVgps);
        assertTrue(vgps, vgps.equals("vGPS not active") || vgps.startsWith("vGPS trial until"));
        about.findViewById(R.id.btnBack).performClick();
        // Back dismisses the whole popup window.
        assertFalse(window.isShowing());

        activity.findViewById(R.id.btnCamSettings).performClick();
        window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View cam = window.getContentView();
        assertTrue(cam instanceof CamSettingsPopup);
        assertEquals("Exposure: auto", text(cam, R.id.txtExposure));
        ((ValueSliderView) cam.findViewById(R.id.sliderExposure)).setSelectedIndex(12);
        assertEquals("Exposure: 1.0", text(cam, R.id.txtExposure));
        ((ValueSliderView) cam.findViewById(R.id.sliderBitrate)).setSelectedIndex(2);
        // The bitrate index is saved as soon as it is selected.
        assertEquals(2, AppPrefs.getBitrate());
        // Sending is asynchronous, so the test waits until the drone has recorded both payloads
        // with the chosen indexes.
        waitFor("exposure and bitrate at the drone", () -> standIn.received(0x34) != null && standIn.received(0x34)[0] == 12
                && standIn.received(0x20) != null && standIn.received(0x20)[0] == 2);
        assertEquals(12, TelloApp.getInstance().getDrone().getExposureLevel());
    }
}
