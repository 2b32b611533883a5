/*
 * Base for the app's full-screen activities: it keeps the system bars hidden and applies the
 * user's locale. It gives UsbController first claim on key and motion events, and ties the
 * keep-screen-on window flag to the drone link. onCreate sets up immersive mode and the
 * display-cutout mode, and registers a drone state listener whose CONNECTION events call
 * keepScreenOn. onDestroy removes that listener. keepScreenOn and applyImmersiveMode schedule
 * checks through Util's background poster and hop back to the UI thread for every window change.
 */
package com.aldero.tellofpv;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.aldero.tellofpv.control.ActionController;
import com.aldero.tellofpv.control.DroneState;
import com.aldero.tellofpv.controller.UsbController;
import com.aldero.tellofpv.util.ErrorLogger;
import com.aldero.tellofpv.util.Util;

public abstract class BaseActivity extends AppCompatActivity {

    private Toast toast;
    /**
     * The exact flag set that hideSystemUi applies. applyImmersiveMode compares the decor view's
     * reported visibility against it to detect that the system did not take the flags.
     */
    private int uiVisibilityFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE;
    /**
     * Deadline in epoch milliseconds after which keep-screen-on may be dropped. 0 means the screen
     * should stay on, and any pending clear task then does nothing.
     */
    private long keepScreenOnUntil;
    private ActionController.StateListener linkListener;

    /**
     * Posts to the UI thread because callers include background work, such as the delayed recheck
     * in applyImmersiveMode.
     */
    private void hideSystemUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BaseActivity.this.getWindow().getDecorView().setSystemUiVisibility(uiVisibilityFlags);
            }
        });
    }

    /**
     * Cancels the previous toast first, so a new message replaces the old one instead of queueing
     * behind it. A null text only cancels. A new toast is built only while Util.isContextAlive
     * reports this activity alive.
     */
    public void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toast != null)
                    toast.cancel();
                if (text != null && Util.isContextAlive(BaseActivity.this)) {
                    toast = Toast.makeText(BaseActivity.this, text, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
                    // Relies on the default toast view containing a TextView with id
                    // android.R.id.message.
                    TextView tv = toast.getView().findViewById(android.R.id.message);
                    tv.setTextSize(15);
                    tv.setPadding(5,5,5,5);
                    toast.show();
                }
            }
        });
    }

    /**
     * keep=true sets the flag at once. keep=false schedules clearing it two minutes later: a link
     * lost at time t clears the flag at t+120000 ms, unless the link returns first.
     */
    public void keepScreenOn(final boolean keep) {

        if (keep) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
            // Zeroing the deadline makes any clear task already scheduled skip its work at the
            // check below.
            keepScreenOnUntil = 0;
        } else {
            keepScreenOnUntil = System.currentTimeMillis() + 2 * 60000;

            Util.postBackgroundDelayed(new Runnable() {
                @Override
                public void run() {
                    // The time check also stops an older task from clearing early. Example: false
                    // at 0 sets the deadline to 120000, then false at 60000 moves it to 180000.
                    // The first task fires at 120000, finds the deadline not yet reached and does
                    // nothing; the second clears the flag at 180000.
                    if (keepScreenOnUntil != 0 && System.currentTimeMillis() >= keepScreenOnUntil) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            }
                        });
                    }
                }
            }, keepScreenOnUntil - System.currentTimeMillis());
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context makes resources of this activity resolve in the locale the
        // user chose.
        super.attachBaseContext(Util.applyUserLocale(newBase));
    }

    /**
     * Takes effect only on API 28 and later. SHORT_EDGES lets content extend into the display
     * cutout, while NEVER keeps it out. On older versions the method does nothing.
     */
    protected void setNotchMode(boolean notch) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.layoutInDisplayCutoutMode = notch ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
            getWindow().setAttributes(layoutParams);
        }

    }


    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {

        // UsbController sees every generic motion event first. Returning true consumes the event,
        // so views never receive it.
        if (UsbController.dispatchMotionEvent(ev))
            return true;
        return super.dispatchGenericMotionEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (UsbController.dispatchKeyEvent(event))
            return true;
        return super.dispatchKeyEvent(event);
    }

    protected TelloApp getTelloApp(){
        return (TelloApp)getApplication();
    }

    /**
     * Applies the flags now and checks again after 500 ms. If the decor view does not report
     * exactly uiVisibilityFlags, the flags are applied a second time and the mismatch is logged as
     * an error.
     */
    protected void applyImmersiveMode() {
        hideSystemUi();

        Util.postBackgroundDelayed(new Runnable() {
            @Override
            public void run() {
                if (getWindow().getDecorView().getSystemUiVisibility() != uiVisibilityFlags) {
                    hideSystemUi();
                    ErrorLogger.reportError(new IllegalStateException("window decorations need second pass"));
                }


            }
        }, 500);


    }

    /**
     * True when the Android ID equals a fixed value, or when Util reports either of its two build
     * checks. onCreate uses the result to set FLAG_SECURE.
     */
    protected boolean isTestDevice(){
        return "563087387a33635a".equalsIgnoreCase(getTelloApp().getAndroidId()) || Util.isKvBuild() || Util.isEvBuild();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyImmersiveMode();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setNotchMode(AppPrefs.getBooleanPref(AppPrefs.PrefKey.SCREEN_USE_NOTCH));
        // FLAG_SECURE keeps the window content out of screenshots and off non-secure displays.
        if (isTestDevice())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // The fullscreen bit clears when the system bars come back, for example after a
                // swipe from the edge, so the bars are hidden again.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    applyImmersiveMode();
                }
            }
        });

        // Each activity registers its own listener, so a change in link state on a CONNECTION
        // event toggles keep-screen-on for that activity. onDestroy removes it.
        getTelloApp().getDrone().addStateListener(linkListener = new ActionController.StateListener() {
            @Override
            public void onStatusUpdate(ActionController con) {
            }

            @Override
            public void onModeChanged(ActionController con, DroneState.Event reason) {
                switch (reason) {
                    case CONNECTION:
                        keepScreenOn(con.isLinkReady());
                        break;
                }
            }

            @Override
            public void onAttitudeUpdate(ActionController con) {

            }

            @Override
            public void onPositionUpdate(ActionController con) {

            }
        });
        // Applies the current link state right away, because the listener fires only on later
        // CONNECTION changes.
        keepScreenOn(getTelloApp().getDrone().isLinkReady());

    }


    @Override
    protected void onDestroy() {
        // Removes the same listener instance that onCreate stored in linkListener.
        getTelloApp().getDrone().removeStateListener(linkListener);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (focus)
            applyImmersiveMode();
    }
}
