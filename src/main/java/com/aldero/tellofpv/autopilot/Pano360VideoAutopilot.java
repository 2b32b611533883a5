/*
 * Films a 360-degree video by yawing the drone at a chosen speed until it has turned back near its
 * start heading. The speed setting is a static percentage field stepped by incrementField and
 * decrementField. startStep ramps the yaw rate up on a background thread, and runStep passes that
 * rate to the status stick until the heading error shows the turn is done. stopStep then returns
 * the drone to the start heading.
 */
package com.aldero.tellofpv.autopilot;

import android.util.Log;

import com.aldero.tellofpv.R;
import com.aldero.tellofpv.control.StickControl;
import com.aldero.tellofpv.util.Util;

public class Pano360VideoAutopilot extends BaseAutopilot {
    /**
     * Static, so the speed setting is shared by all instances and kept between runs.
     */
    private static StatusItem[] settings = new StatusItem[1];
    static {
        settings[0] = new StatusItem(Util.getStringRes(R.string.ap_speed));
        settings[0].setPercentage(20);
    }
    private double startYaw;
    /**
     * Volatile because the ramp thread writes it while runStep and getName read it on other
     * threads.
     */
    private volatile float yaw;
    private boolean finished = false;

    @Override
    public StatusItem[] getStatusFields() {
        return settings;
    }

    @Override
    public void applyStatus(StickControl stickControl) {
        if ( stickControl.hasYaw() || stickControl.hasPitch() || stickControl.hasThrottle() || stickControl.hasRoll()) {
            deactivate(R.string.ap_user_input);
        }

        getStatus().setToggled(stickControl.isEnabled());
    }

    @Override
    public void incrementField(int index) {
        if (index == 0) {
            int cSpeed = (Integer) settings[0].getValue();
            // The speed steps by 10 and stays between 10 and 70 percent, starting from 20.
            if (cSpeed != 70) cSpeed += 10;
            settings[0].setPercentage(cSpeed);
        }
    }

    @Override
    public void decrementField(int index) {
        if (index == 0) {
            int cSpeed = (Integer) settings[0].getValue();
            if (cSpeed != 10) cSpeed -= 10;
            settings[0].setPercentage(cSpeed);
        }
    }

    @Override
    public String getRunningLabel() {
        return Util.getStringRes(R.string.ap_video_360);
    }

    @Override
    public String getName() {
        return Util.formatString("yaw "+yaw);
    }

    @Override
    public int getLabelRes() {
        return R.string.ap_name_video360;
    }

    @Override
    public boolean needsConfiguration() {
        return true;
    }

    @Override
    protected boolean stopStep() {
        // When stopping, steers back to the start heading, passing the current yaw rate.
        return applyHeadingCorrection(startYaw, yaw);
    }

    @Override
    protected boolean runStep() {
        double error = headingError(startYaw);
        // && binds tighter than ||, so each direction is checked against its own error window;
        // once set, finished stays true.
        if (!finished && (
            yaw > 0 && (error > 90 && error < 160) ||
                    yaw < 0 && (error < -90 && error > -160))) {
            finished = true;
        }
        if (!finished) {
            getStatus().setYaw(yaw);
            return false;
        }

        return true;
    }

    @Override
    protected boolean startStep() {
        // Example: 20 percent gives speed 0.2, so yaw grows by 0.02 every 100 ms and reaches 0.2
        // after about one second, a soft start.
        final float speed = (Integer) settings[0].getValue() / 100.0f;
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                int tick = 0;
                while (tick < 10) {
                    yaw += speed/10;
                    tick++;
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {}
                }
            }
        });
        return true;
    }

    @Override
    protected boolean initStep() {
        startYaw = getHeading();
        Log.d("Pano360VideoAutopilot", "doInit: " + startYaw);
        return true;
    }
}
