/*
 * Checks EulaActivity on its own and as MainActivity's start-up request. Agree finishes with
 * RESULT_OK and the checkbox state as "showonstartup". Cancel finishes with RESULT_CANCELED and no
 * such extra, after which MainActivity finishes and the process is reported killed.
 */
package com.aldero.tellofpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class EulaActivityTest {

    // Stops the app's watchdog and link, as the app does after its screens pause, so that they
    // don't run on into the next test.
    @After
    public void tearDown() {
        TelloApp.getInstance().shutdown();
    }

    @Test
    public void agreeReturnsOkWithTheCheckboxAsShowOnStartup() {
        // Each checkbox state gets a fresh screen. The default passed to getBooleanExtra is the
        // opposite of the state, so a missing extra fails the check.
        for (boolean show : new boolean[]{true, false}) {
            EulaActivity eula = Robolectric.buildActivity(EulaActivity.class).setup().get();
            ((CheckBox) eula.findViewById(R.id.checkEula)).setChecked(show);
            eula.findViewById(R.id.btnEulaAgree).performClick();

            assertTrue(eula.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(eula).getResultCode());
            assertEquals(show, shadowOf(eula).getResultIntent().getBooleanExtra("showonstartup", !show));
        }
    }

    @Test
    public void cancelFromTheMainScreensStartUpEndsTheApp() {
        // Forces the EULA on, so the first activity MainActivity starts is the EULA screen.
        AppPrefs.setShowEula(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, asked.intent).setup().get();
        eula.findViewById(R.id.btnEulaCancel).performClick();

        assertTrue(eula.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(eula).getResultCode());
        assertFalse(shadowOf(eula).getResultIntent().hasExtra("showonstartup"));
        // Hands the cancel back to main with the intent it started.
        shadowOf(main).receiveResult(asked.intent, shadowOf(eula).getResultCode(), shadowOf(eula).getResultIntent());
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
