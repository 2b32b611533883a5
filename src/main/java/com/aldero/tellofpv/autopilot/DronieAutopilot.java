/*
 * Flies a dronie or, when built with boomerang set, a boomerang. The drone backs away from the
 * home position along a chosen climb slope, brakes, may yaw round, and in boomerang mode flies
 * back down a slope computed from where it stopped. isConfigFinished turns the static settings
 * into maxSpeed, targetDistance, rotationStep and tiltAngle, and startStep launches the speed ramp
 * in accelerate. Each runStep tick calls updateSpeed to derive throttle from horizontal speed and
 * slope, then advances the DronieState machine, writing pitch, throttle and yaw into the
 * StickControl from getStatus. Background threads ramp and brake pitchDemand, throttleDemand and
 * yawAngle, and one of them moves dronieState on, so these fields are shared between threads.
 */
package com.aldero.tellofpv.autopilot;

import android.util.Log;

import com.aldero.tellofpv.R;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.control.PositionTracker;
import com.aldero.tellofpv.control.StickControl;
import com.aldero.tellofpv.util.LabeledValue;
import com.aldero.tellofpv.util.Util;

public class DronieAutopilot extends PoiAutopilot {

    /**
     * Five slope choices, indexed by the value in settings[2]; each value is climb per unit of
     * horizontal distance, since updateSpeed adds slope times distance to the target height.
     */
    private static final LabeledValue<Double>[] angleOptions = new LabeledValue[]{
            new LabeledValue<>(Util.getStringRes(R.string.ap_dronie_flat), 0.),
            new LabeledValue<>(Util.getStringRes(R.string.ap_dronie_low), 0.11),
            new LabeledValue<>(Util.getStringRes(R.string.ap_dronie_default), 0.22),
            new LabeledValue<>(Util.getStringRes(R.string.ap_dronie_high), 0.33),
            new LabeledValue<>(Util.getStringRes(R.string.ap_dronie_max), 0.44)};

    /**
     * Static, so the values are shared by every instance and persist between flights; slot 0 is
     * distance, 1 speed percent, 2 the angleOptions index and 3 the signed rotation percent.
     */
    private static StatusItem[] settings = null;
    /**
     * Forward stick command: negative while flying out and positive once returning; accelerate,
     * applyStatus and the brake threads all change it.
     */
    private float pitchDemand;
    /**
     * Return slope, set in RETURNING_START to height above target divided by the current distance.
     */
    double returnScale = 0.;
    /**
     * Turns false after one pitch adjustment and back to true only when a StickControl without
     * pitch arrives, so holding the stick counts as one press.
     */
    private boolean inputArmed = true;
    /**
     * The throttle actually sent; each updateSpeed call moves it halfway toward throttleDemand.
     */
    private double smoothedSpeed;
    private double throttleDemand = 0.;
    /**
     * Speed fraction from the speed setting, e.g. 30 percent gives 0.3.
     */
    private float maxSpeed;
    /**
     * Yaw value sent during ROTATE, built up to rotationStep by the ROTATE_START thread.
     */
    private float yawAngle = 0;
    private DronieState dronieState = DronieState.OUT_RUN;
    private boolean returning = false;
    private boolean boomerang;
    /**
     * 1 outbound and -1 on return; it flips the sign of the vertical target and of the climb-line
     * correction.
     */
    private int direction = 1;
    private int targetDistance;
    private boolean finished = false;
    /**
     * Rotation setting divided by 100, e.g. 30 gives 0.3 and -20 gives -0.2; zero skips the turn.
     */
    private float rotationStep = 0;
    /**
     * Latches once the heading error passes 90 degrees on the yaw side, which ends ROTATE.
     */
    private boolean halfTurnDone;
    private double tiltAngle = 0.22;
    /**
     * Captured on every OUT_STOPPING tick, so it holds the last bearing before braking ends;
     * ROTATE, ROTATE_STOP and the return steer against it.
     */
    private double startHeading;

    static {
        settings = new StatusItem[4];
        settings[0] = new StatusItem(Util.getStringRes(R.string.ap_distance));
        settings[0].setDistance(6);
        settings[1] = new StatusItem(Util.getStringRes(R.string.ap_speed));
        settings[1].setPercentage(30);
        // Index 3 is filled before index 2; the slot number, not the order here, decides what
        // incrementField and decrementField change.
        settings[3] = new StatusItem(Util.getStringRes(R.string.ap_include360));
        settings[3].setTextAndValue(Util.getStringRes(R.string.no), 0);
        settings[2] = new StatusItem(Util.getStringRes(R.string.ap_angle));
        settings[2].setTextAndValue(angleOptions[2].getLabel().toString(), 2);
    }

    public DronieAutopilot(boolean boomerang) {
        this.boomerang = boomerang;
    }

    private enum DronieState {
        OUT_RUN, OUT_STOP, OUT_STOPPING, ROTATE_START, ROTATE, ROTATE_STOP, RETURNING_START, RETURNING_STARTING, RETURNING_RUN
    }

    /**
     * Ramps pitchDemand toward maxSpeed over 1 or 2 seconds on a background thread: 20 steps of
     * 100 ms above the threshold, else 10. With maxSpeed 0.3 the ramp takes 10 steps of 0.03 each.
     */
    private void accelerate() {
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                int steps;
                if (maxSpeed > (getStatus().isEnabled() ? 0.3f : 0.5f)) {
                    steps = 20;
                } else {
                    steps = 10;
                }
                for (int step = 0; step < steps; step++) {
                    // Outbound the sign is negative and on return positive, so pitchDemand ends
                    // near -maxSpeed or +maxSpeed, added to whatever value it held before.
                    pitchDemand += (returning ? maxSpeed : -maxSpeed) / (float) steps;
                    // With pitch -0.3 outbound and status not enabled, throttle becomes 0.15, a
                    // climb in proportion to speed until updateSpeed refines it.
                    throttleDemand = -pitchDemand / (getStatus().isEnabled() ? 4 : 2);
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * Derives a vertical speed target as horizontal speed times slope times direction, scales it
     * toward the climb line, and moves throttleDemand by a tenth (a fifteenth when status is
     * enabled) of the error. Example: hSpeed 2, slope 0.22 and direction 1 give 0.44; at distance
     * 10, altitude 1.8 and target height 0 the factor is (2.2 - 1.8) / 10 + 1 = 1.04, so the
     * target becomes about 0.458.
     */
    private void updateSpeed() {
        double currentSpeed = getDrone().getVSpeed();
        double targetHorizontal = getDrone().getHSpeed() * currentSlope() * direction;
        double adjust;
        // Close to the start point no correction is applied, so the division by distance cannot
        // blow up.
        if (getDistance() > 0.2) {
            // correct toward the intended climb line, limited to +-10%
            double tAdjust = direction * (getTargetHeight() + currentSlope() * getDistance() - getDrone().getRelativeAltitude()) / getDistance() + 1;
            if (tAdjust > 1.1) {
                tAdjust = 1.1;
            } else if (tAdjust < 0.9) {
                tAdjust = 0.9;
            }
            adjust = tAdjust;
        } else {
            adjust = 1;
        }
        targetHorizontal *= adjust;
        double diff;
        // Inside a 5% band nothing changes. With a flat slope the target is 0, so the ratio is
        // infinite or NaN, neither below 0.05, and diff becomes -currentSpeed / 10, steering
        // vertical speed toward zero.
        if (Math.abs(1 - currentSpeed / targetHorizontal) < 0.05f) {
            diff = 0;
        } else {
            diff = (targetHorizontal - currentSpeed) / (getStatus().isEnabled() ? 15 : 10);
        }
        throttleDemand = clamp(throttleDemand + diff);
        // Averages the new value with the last one, so each call moves smoothedSpeed halfway
        // toward throttleDemand.
        smoothedSpeed = (smoothedSpeed * 1.0 + throttleDemand) / 2;
    }

    /**
     * Outbound this uses the configured tiltAngle; on return it uses returnScale, which fits the
     * position where the drone actually stopped.
     */
    protected double currentSlope() {
        return (returning ? returnScale : tiltAngle);
    }

    @Override
    public StatusItem[] getStatusFields() {
        return settings;
    }

    @Override
    public void applyStatus(StickControl status) {
        // Yaw, throttle or roll input ends the autopilot with the user-input reason; pitch alone
        // is taken as a speed adjustment.
        if (status.hasYaw() || status.hasThrottle() || status.hasRoll()) {
            deactivate(R.string.ap_user_input);
        }
        if (status.hasPitch()) {
            if (inputArmed) {
                // A forward push (positive pitch) adds 0.1 to the speed magnitude in either
                // direction, because the sign factor follows returning; e.g. -0.3 outbound becomes
                // -0.4, and maxSpeed becomes 0.4.
                pitchDemand += Math.signum(status.getPitch()) * (returning ? 0.1f : -0.1f);
                // The magnitude is held between 0.1 and 1; only an unclamped change also shifts
                // throttleDemand, by 0.05, or 0.025 when status is enabled.
                if (Math.abs(pitchDemand) < 0.1f) {
                    pitchDemand = (returning ? 0.1f : -0.1f);
                } else if (Math.abs(pitchDemand) > 1f) {
                    pitchDemand = (returning ? 1 : -1);
                } else {
                    throttleDemand += Math.signum(status.getPitch()) * 0.1f / (getStatus().isEnabled() ? 4 : 2);
                }
                // Later ramps in accelerate use this new magnitude.
                maxSpeed = Math.abs(pitchDemand);
                inputArmed = false;
            }
        } else {
            inputArmed = true;
        }
        // Copies the incoming enabled flag to this autopilot's status through setToggled.
        getStatus().setToggled(status.isEnabled());
    }

    @Override
    public void incrementField(int control) {
        switch (control) {
            case 0:
                int distance = (int) settings[0].getValue();
                distance += distance >= 20 ? 5 : 1;
                settings[0].setDistance(distance);
                break;
            case 1:
                int speed = (int) settings[1].getValue();
                if (speed != 100) {
                    speed += 10;
                }
                settings[1].setPercentage(speed);
                break;
            case 2:
                int angle2 = (int) settings[2].getValue();
                if (angle2 < angleOptions.length - 1) {
                    angle2++;
                }
                settings[2].setTextAndValue(angleOptions[angle2].getLabel().toString(), angle2);
                break;
            case 3:
                int angle = (int) settings[3].getValue();
                if (angle != 70) {
                    angle += 10;
                }
                if (angle == 0) {
                    settings[3].setTextAndValue(Util.getStringRes(R.string.xx), 0);
                } else {
                    settings[3].setPercentage(angle);
                }
                break;
        }
    }

    @Override
    public void decrementField(int control) {
        switch (control) {
            case 0:
                int distance = (int) settings[0].getValue();
                distance -= distance > 20 ? 5 : 1;
                if (distance < 2) {
                    distance = 2;
                }
                settings[0].setDistance(distance);
                break;
            case 1:
                int speed = (int) settings[1].getValue();
                if (speed != 10) {
                    speed -= 10;
                }
                settings[1].setPercentage(speed);
                break;
            case 2:
                int angle2 = (int) settings[2].getValue();
                if (angle2 > 0) {
                    angle2--;
                }
                settings[2].setTextAndValue(angleOptions[angle2].getLabel().toString(), angle2);
                break;
            case 3:
                int angle = (int) settings[3].getValue();
                if (angle != -70) {
                    angle -= 10;
                }
                if (angle == 0) {
                    settings[3].setTextAndValue(Util.getStringRes(R.string.xx), 0);
                } else {
                    settings[3].setPercentage(angle);
                }
                break;
        }
    }

    @Override
    public String getRunningLabel() {
        String status = "";
        switch (dronieState) {
            case ROTATE_START:
            case ROTATE:
            case ROTATE_STOP:
                status = Util.getStringRes(R.string.ap_boomerang_rotate);
                break;
            case OUT_RUN:
            case OUT_STOP:
            case OUT_STOPPING:
            case RETURNING_START:
            case RETURNING_RUN:
                status = Util.formatResource(R.string.ap_dronie_run,
                        Util.formatDistance(returning ? getDistance() : targetDistance - getDistance()),
                        (int) (Math.abs(pitchDemand) * 100));
                break;
        }
        return status;
    }

    @Override
    public int getLabelRes() {
        return boomerang ? R.string.ap_name_boomerang : R.string.ap_name_dronie;
    }

    @Override
    public boolean needsConfiguration() {
        return true;
    }

    @Override
    protected boolean isConfigFinished() {
        setPoi(new PositionTracker("DroniePOI", TelloApp.getInstance().getDrone().getHomePos(), false));
        maxSpeed = ((int) settings[1].getValue()) / 100f;
        targetDistance = (int) settings[0].getValue();
        rotationStep = ((int) settings[3].getValue()) == 0 ? 0 : ((int) settings[3].getValue()) / 100f;
        tiltAngle = angleOptions[((int) settings[2].getValue())].getValue();
        return true;
    }

    @Override
    protected boolean stopStep() {
        return finished;
    }

    @Override
    protected boolean runStep() {
        final StickControl stick = getStatus();
        DronieState nextState = dronieState;
        updateSpeed();
        switch (dronieState) {
            case OUT_RUN:
                // Stops short by the current horizontal speed, which leaves room for the brake
                // ramp; e.g. a target of 6 at speed 1 starts braking once the distance passes 5.
                if (getDistance() < targetDistance - getDrone().getHSpeed()) {
                    stick.setPitch(pitchDemand);
                    stick.setThrottle((float) smoothedSpeed);
                } else {
                    nextState = DronieState.OUT_STOP;
                }
                break;
            case OUT_STOP:
                // Braking runs in the background: 10 steps of 100 ms, each multiplying by 0.8
                // (about 0.11 of the start remains), then zero. That thread sets dronieState to
                // ROTATE_START; meanwhile OUT_STOPPING keeps feeding the decaying values.
                Util.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        for (int step = 0; step < 10; step++) {
                            pitchDemand *= 0.8f;
                            throttleDemand *= 0.8f;
                            try {
                                Thread.sleep(100);
                            } catch (Exception ignored) {
                            }
                        }
                        pitchDemand = 0;
                        smoothedSpeed = 0;
                        stick.setPitch(0);
                        stick.setThrottle(0);
                        dronieState = DronieState.ROTATE_START;
                    }
                });
                dronieState = DronieState.OUT_STOPPING;
                return false;
            case OUT_STOPPING:
                stick.setPitch(pitchDemand);
                stick.setThrottle((float) smoothedSpeed);
                startHeading = getBearing();
                return false;
            case ROTATE_START:
                // Ramps yawAngle to rotationStep over ten 100 ms steps in the background, while
                // ROTATE already sends the growing value.
                if (rotationStep != 0) {
                    Util.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            for (int step = 0; step < 10; step++) {
                                yawAngle += (rotationStep / 10);
                                try {
                                    Thread.sleep(100);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    });
                    nextState = DronieState.ROTATE;
                } else {
                    nextState = DronieState.RETURNING_START;
                }
                break;
            case ROTATE:
                double diff = headingError(startHeading);
                // The turn counts as half done once the heading error lies between 90 and 160
                // degrees on the side the yaw points to; ROTATE_STOP then finishes it.
                if (!halfTurnDone && (yawAngle > 0 && diff > 90 && diff < 160 || yawAngle < 0 && diff < -90 && diff > -160)) {
                    halfTurnDone = true;
                    Log.d("DronieAutopilot", "doRun: first part done");
                }
                if (!halfTurnDone) {
                    stick.setYaw(yawAngle);
                } else {
                    nextState = DronieState.ROTATE_STOP;
                }
                break;
            case ROTATE_STOP:
                // Stays in ROTATE_STOP until applyHeadingCorrection reports done, then clears
                // every stick value before the return.
                if (applyHeadingCorrection(startHeading, yawAngle)) {
                    stick.reset();
                    dronieState = DronieState.RETURNING_START;
                    return false;
                }
                break;
            case RETURNING_START:
                if (boomerang) {
                    // The return slope is height above target divided by distance, e.g. 2.2 above
                    // at 10 away gives 0.22. With direction -1 the vertical target then descends
                    // to the target height at the POI.
                    returnScale = (getDrone().getRelativeAltitude() - getTargetHeight()) / getDistance();
                    returning = true;
                    pitchDemand = 0;
                    smoothedSpeed = 0;
                    throttleDemand = 0;
                    direction = -1;
                    accelerate();
                    dronieState = DronieState.RETURNING_RUN;
                    return false;
                } else {
                    // Without boomerang the flight ends here, after the turn if one was set.
                    finished = true;
                    return true;
                }
            case RETURNING_RUN:
                // Holds the heading on startHeading during the whole return.
                applyHeadingCorrection(startHeading, yawAngle);
                stick.setPitch(pitchDemand);
                stick.setThrottle((float) smoothedSpeed);
                // The extra braking margin grows with distance: 30 gives 3, 18 gives 2, 10 gives
                // 1, and 7 or less gives 0.
                int distanceBreakFactor = targetDistance > 20 ? (int) (targetDistance / 10) : targetDistance > 15 ? 2 : targetDistance > 7 ? 1 : 0;
                // e.g. with a target of 30 and speed 1, braking starts once the drone is nearer
                // than 4.
                if (getDistance() - distanceBreakFactor < getDrone().getHSpeed()) {
                    Util.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            for (int step = 0; step < 10; step++) {
                                pitchDemand *= 0.8f;
                                throttleDemand *= 0.8f;
                                getStatus().setPitch(pitchDemand);
                                getStatus().setThrottle((float) smoothedSpeed);
                                try {
                                    Thread.sleep(100);
                                } catch (Exception ignored) {
                                }
                            }
                            finished = true;
                        }
                    });
                    // Returns true as soon as braking begins; finished, which stopStep reports,
                    // turns true only after the ten brake steps, about a second later.
                    return true;
                }
                break;
        }
        if (nextState != dronieState) {
            dronieState = nextState;
            // Runs the new state in the same call so a transition takes no extra tick, and
            // returns its result, so a transition into the end finishes at once.
            return runStep();
        }
        return false;
    }

    @Override
    protected boolean startStep() {
        // Starts the outbound ramp; the ramp sign comes from returning, which is still false here.
        accelerate();
        return true;
    }

    @Override
    protected boolean initStep() {
        // Resets the speed slot to 20 percent when status is enabled, else to 30.
        settings[1].setPercentage(getStatus().isEnabled() ? 20 : 30);
        return true;
    }
}
