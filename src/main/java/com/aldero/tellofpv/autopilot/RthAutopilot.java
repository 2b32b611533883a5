/*
 * Flies back to a home position, set as the POI, and can optionally land there. initStep reads the
 * preferences and fixes the target altitude. startStep turns toward home and climbs or descends at
 * the same time. runStep keeps correcting bearing and altitude and drives forward pitch through
 * applyCommand and updateRamp, until it is within 0.2 of home. stopStep then brings the drone to
 * 1.5 and, if set, sends the land action. Any non-neutral stick input deactivates it.
 */
package com.aldero.tellofpv.autopilot;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.R;
import com.aldero.tellofpv.control.PositionTracker;
import com.aldero.tellofpv.control.StickControl;
import com.aldero.tellofpv.control.TelloAction;
import com.aldero.tellofpv.util.Util;

public class RthAutopilot extends PoiAutopilot {
    private int rthHeight;
    private int maxSpeed;
    private boolean holdAtHome;
    private float rampSpeed;
    float lastSpeed = 0f;
    double targetAltitude;
    private final PositionTracker home;
    private boolean autoLand = false;

    public RthAutopilot(PositionTracker home) {
        this.home = home;
    }

    @Override
    protected boolean initStep() {
        setPoi(home);
        // Minimum return altitude from the preferences, capped by the altitude limit.
        rthHeight = Math.min(AppPrefs.getRthMinAltitude(), AppPrefs.getAltLimit());
        maxSpeed = AppPrefs.getRthMaxSpeed();
        holdAtHome = AppPrefs.getRthSpeedmode();
        autoLand = AppPrefs.getRthLand();
        getStatus().setToggled(getStatus().isEnabled()||holdAtHome);
        // When rthHeight is above 0, the drone climbs to it but never descends to it; otherwise it
        // keeps its current altitude.
        targetAltitude = rthHeight > 0 ? Math.max(rthHeight, PositionTracker.drone.getAltitude()) : PositionTracker.drone.getAltitude();
        // Already within 0.2 of home: finishes at once with the arrival message instead of
        // starting.
        if(getDistance() < 0.2f) {
            onFinished();
            return false;
        }
        return true;
    }

    @Override
    protected boolean startStep() {
        // The single & evaluates both corrections on every call, so altitude changes while the
        // heading is still turning; && would hold altitude until the heading was done.
        return applyScaledCorrection(getBearing()) & applyCorrection(targetAltitude);
    }

    @Override
    protected boolean runStep() {
        StickControl control = getStatus();
        if(getDistance() > 0.2f) {
            applyScaledCorrection(getBearing());
            applyCorrection(targetAltitude);
            applyCommand(control, getDistance());
            return false;
        } else {
            control.setPitch(0);
            control.setYaw(0);
            control.setThrottle(0);
            return true;
        }
    }

    /**
     * Chooses a speed tier by distance: above 15 uses maxSpeed, above 5 uses min(2, maxSpeed),
     * above 2 uses 1, above 1 uses 0.6, above 0.2 uses 0.3. After updateRamp, it nudges rampSpeed
     * by +0.003 while the measured speed is below the tier, or by -0.002 while above.
     */
    private void applyCommand(StickControl control, double distance) {
        float speed;
        if(distance > 15) {
            speed = maxSpeed;
        } else if(distance > 5) {
            speed = Math.min(2, maxSpeed);
        } else if(distance > 2) {
            speed = 1f;
        } else if(distance > 1) {
            speed = 0.6f;
        } else if(distance > 0.2) {
            speed = 0.3f;
        } else {
            speed = lastSpeed;
        }
        updateRamp(speed, distance);
        if(getSpeed() < lastSpeed) {
            rampSpeed += 0.003f;
        } else if(getSpeed() > lastSpeed) {
            rampSpeed -= 0.002f;
        }
        control.setPitch(rampSpeed);
    }

    /**
     * Speed 0 zeroes the ramp. A lower tier scales rampSpeed by the ratio, so 1 → 0.6 multiplies
     * it by 0.6. A higher tier picks a distance-based starting value when there is no previous
     * ramp; otherwise it multiplies by the mean of 1 and the ratio, so 1 → 2 multiplies by 1.5.
     */
    private void updateRamp(float speed, double distance) {
        if(speed == 0) {
            rampSpeed = 0f;
        } else if(lastSpeed > speed) {
            rampSpeed *= speed/lastSpeed;
        } else if(lastSpeed < speed) {
            if(lastSpeed == 0 || rampSpeed == 0) {
                if(distance > 10) {
                    rampSpeed = 0.5f;
                } else if(distance > 5) {
                    rampSpeed = 0.4f;
                } else if(distance > 2) {
                    rampSpeed = 0.3f;
                } else if(distance > 1) {
                    rampSpeed = 0.2f;
                } else {
                    rampSpeed = 0.1f;
                }
            } else {
                rampSpeed *= 0.5f*(1 + speed/lastSpeed);
            }
        }
        lastSpeed = speed;
    }

    @Override
    protected boolean stopStep() {
        // Above 1.5, stopStep returns false until the altitude correction to 1.5 completes, so
        // landing waits for the descent.
        if(PositionTracker.drone.getAltitude() > 1.5) {
            if(!applyCorrection(1.5)) {
                return false;
            }
        }
        if(autoLand) {
            // Sends the take-off/land toggle after a 500 ms delay, so it lands when autoLand is
            // set.
            Util.postBackgroundDelayed(new Runnable() {
                @Override
                public void run() {
                    getDrone().handleAction(TelloAction.TAKEOFF_LAND);
                }
            }, 500);
        }
        return true;
    }

    @Override
    public StatusItem[] getStatusFields() {
        // There are no editable fields.
        return null;
    }

    @Override
    public void applyStatus(StickControl status) {
        if(!status.isNeutral()) {
            deactivate(R.string.ap_user_input);
        }
        // Stays toggled while hold-at-home is set, whatever the pilot's switch says.
        getStatus().setToggled(status.isEnabled() || holdAtHome);
    }

    @Override
    public String getRunningLabel() {
        return Util.formatResource(R.string.ap_state_rth,  Util.formatDistance(getDistance()));
    }

    @Override
    public int getLabelRes() {
        return R.string.ap_name_rth;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " " + getName();
    }

    @Override
    void onFinished() {
        deactivate(R.string.ap_deact_arrival);
    }
}
