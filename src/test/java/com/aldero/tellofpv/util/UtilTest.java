/*
 * Robolectric tests of Util: one opens the text-input dialog, types past its length filter and
 * presses OK, checking that the StringBuffer holds the filtered text by the time the OK callback
 * reads it; the other switches the unit setting and checks the distance and speed strings. The
 * units test puts metric back in a finally block, because the setting is changed through a static
 * call and would otherwise carry into later tests.
 */
package com.aldero.tellofpv.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.InputFilter;
import android.widget.EditText;

import com.aldero.tellofpv.EulaActivity;
import com.aldero.tellofpv.R;
import com.aldero.tellofpv.TelloApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    // Stops the app's watchdog and link, as the app does after its screens pause, so that they
    // don't run on into the next test.
    @After
    public void tearDown() {
        TelloApp.getInstance().shutdown();
    }

    @Test
    public void showInputResWritesTheFilteredTextBackBeforeOnOk() {
        // showInputRes is given no context, so an activity is set up first to host the dialog,
        // which is then fetched as the latest one shown.
        Robolectric.buildActivity(EulaActivity.class).setup();
        final StringBuffer value = new StringBuffer("old");
        // A one-element array lets the anonymous Runnable record what it saw, for the assert
        // afterwards.
        final String[] seenByOnOk = {null};
        Util.showInputRes(R.string.title_config_wifi, R.string.text_ssid, value, new InputFilter.LengthFilter(4), new Runnable() {
            @Override
            public void run() {
                seenByOnOk[0] = value.toString();
            }
        }, null);
        // Runs the queued main-looper tasks so that the dialog is really shown before it is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        assertEquals("old", input.getText().toString());
        // Seven characters against LengthFilter(4): the asserts expect only the first four, abcd,
        // to reach the buffer.
        input.setText("abcdefg");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("abcd", value.toString());
        // The callback saw abcd too, so the buffer was written before onOk ran.
        assertEquals("abcd", seenByOnOk[0]);
    }

    @Test
    public void distancesAndSpeedsFollowTheUnits() {
        try {
            Util.setUnits(false);
            assertEquals("100.0 m", Util.formatDistance(100));
            assertEquals("5.0 m/s", Util.formatSpeed(5));

            Util.setUnits(true);
            // 100 m × 3.28084 = 328.08, shown whole as 328 ft; 5 m/s × 3.28084 = 16.40, shown as
            // 16.4 ft/s.
            assertEquals("328 ft", Util.formatDistance(100));
            assertEquals("16.4 ft/s", Util.formatSpeed(5));
        } finally {
            // Restores metric even when an assert above fails.
            Util.setUnits(false);
        }
    }
}
