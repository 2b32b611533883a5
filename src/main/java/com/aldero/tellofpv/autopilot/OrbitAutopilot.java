/*
 * Flies out from the home position along a chosen climb slope, in the same way as the dronie, then
 * hands the flight to a PoiCircleAutopilot that circles the same POI. isConfigFinished turns the
 * static settings into maxSpeed, targetDistance and tiltAngle and builds the circling autopilot,
 * and startStep launches the speed ramp in accelerate. runStep moves OrbitState from OUT_RUN
 * through OUT_STOP to OUT_STOPPING. A background brake thread then zeroes the sticks, starts the
 * circle with settings[3] as its speed, clears active, marks FINISHED and asks the input handler
 * to start the circle. pitchDemand, throttleDemand and orbitState are shared with the background
 * threads.
 */
package com.aldero.tellofpv.autopilot;

import com.aldero.tellofpv.R;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.control.PositionTracker;
import com.aldero.tellofpv.control.StickControl;
import com.aldero.tellofpv.util.LabeledValue;
import com.aldero.tellofpv.util.Util;

public class OrbitAutopilot extends PoiAutopilot {

    /**
     * The same five slope choices as the dronie, indexed by the value in settings[2].
     */
    private static final LabeledValue<Double>[] angleOptions = new LabeledValue[]{
            new LabeledValue<>(Util.getStringRes(R.string.ap_dronie_flat), 0.),
            new LabeledValue<>(Util.getStringRes(R.string.ap_dronie_low), 0.11),
            new LabeledValue<>(Util.getStringRes(R.string.ap_dronie_default), 0.22),
            new LabeledValue<>(Util.getStringRes(R.string.ap_dronie_high), 0.33),
            new LabeledValue<>(Util.getStringRes(R.string.ap_dronie_max), 0.44)};

    /**
     * Static and shared by all instances; slot 3 holds the signed orbit speed percent, which is
     * passed to startCircle.
     */
    private static StatusItem[] settings = null;
    private float pitchDemand;
    /**
     * currentSlope uses orbitScale only while returning is true, and nothing here sets it true,
     * so outbound the slope comes from tiltAngle.
     */
    double orbitScale = 0.;
    private boolean inputArmed = true;
    private double smoothedSpeed;
    private double throttleDemand = 0.;
    private float maxSpeed;
    private float rotation = 0;
    private OrbitState orbitState = OrbitState.OUT_RUN;
    private int targetDistance;
    private boolean finished = false;
    private float rotationStep = 0;
    private double tiltAngle = 0.22;
    private double startHeading;
    /**
     * Built fresh by each isConfigFinished call and started once outbound braking ends.
     */
    private PoiCircleAutopilot path;

    static {
        settings = new StatusItem[4];
        settings[0] = new StatusItem(Util.getStringRes(R.string.ap_distance));
        settings[0].setDistance(6);
        settings[1] = new StatusItem(Util.getStringRes(R.string.ap_speed));
        settings[1].setPercentage(30);
        settings[3] = new StatusItem(Util.getStringRes(R.string.ap_speed_orbit));
        settings[3].setPercentage(10);
        settings[2] = new StatusItem(Util.getStringRes(R.string.ap_angle));
        settings[2].setTextAndValue(angleOptions[2].getLabel().toString(), 2);
    }

    private boolean returning = false;
    /**
     * Stays 1 in this class, so the vertical target always climbs with horizontal speed.
     */
    private int direction = 1;
    private boolean reverse;

    public OrbitAutopilot(boolean reverse) {
        this.reverse = reverse;
    }

    private enum OrbitState {
        OUT_RUN, OUT_STOP, OUT_STOPPING, RETURNING_START, RETURNING_STARTING, RETURNING_RUN, FINISHED
    }

    /**
     * The same ramp as the dronie; with returning false, pitchDemand ramps negative, e.g. 0.3 in
     * 10 steps to -0.3, and throttleDemand follows at -pitch / 2, or -pitch / 4 when status is
     * enabled.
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
                    pitchDemand += (returning ? maxSpeed : -maxSpeed) / (float) steps;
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
     * The vertical target is horizontal speed times tiltAngle, scaled by up to 10% toward the
     * climb line. Outside a 5% band it is applied as a tenth, or a fifteenth when status is
     * enabled, of the error, and smoothedSpeed moves halfway to throttleDemand on each call.
     */
    private void updateSpeed() {
        double currentSpeed = getDrone().getVSpeed();
        double targetHorizontal = getDrone().getHSpeed() * currentSlope() * direction;
        double adjust;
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
        if (Math.abs(1 - currentSpeed / targetHorizontal) < 0.05f) {
            diff = 0;
        } else {
            diff = (targetHorizontal - currentSpeed) / (getStatus().isEnabled() ? 15 : 10);
        }
        throttleDemand = clamp(throttleDemand + diff);
        smoothedSpeed = (smoothedSpeed * 1.0 + throttleDemand) / 2;
    }

    protected double currentSlope() {
        return (returning ? orbitScale : tiltAngle);
    }

    @Override
    public StatusItem[] getStatusFields() {
        return settings;
    }

    @Override
    public void applyStatus(StickControl status) {
        // Yaw, throttle or roll input ends the autopilot; pitch only steps the speed, once per
        // press, by 0.1 in magnitude, kept within 0.1 to 1.
        if (status.hasYaw() || status.hasThrottle() || status.hasRoll()) {
            deactivate(R.string.ap_user_input);
        }
        if (status.hasPitch()) {
            if (inputArmed) {
                pitchDemand += Math.signum(status.getPitch()) * (returning ? 0.1f : -0.1f);
                if (Math.abs(pitchDemand) < 0.1f) {
                    pitchDemand = (returning ? 0.1f : -0.1f);
                } else if (Math.abs(pitchDemand) > 1f) {
                    pitchDemand = (returning ? 1 : -1);
                } else {
                    throttleDemand += Math.signum(status.getPitch()) * 0.1f / (getStatus().isEnabled() ? 4 : 2);
                }
                maxSpeed = Math.abs(pitchDemand);
                inputArmed = false;
            }
        } else {
            inputArmed = true;
        }
        getStatus().setToggled(status.isEnabled());
    }

    /**
     * Slots 0 to 2 behave as in the dronie; slot 3 steps the orbit speed by 10 and jumps over
     * zero, so -10 goes to 10.
     */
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
                // Values at or above 100 are pinned to 100.
                if (angle < 100) {
                    angle += 10;
                } else {
                    angle = 100;
                }
                if (angle == 0) {
                    angle = 10;
                }
                settings[3].setPercentage(angle);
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
                if (angle > -100) {
                    angle -= 10;
                } else {
                    angle = -100;
                }
                if (angle == 0) {
                    angle = -10;
                }
                settings[3].setPercentage(angle);
                break;
        }
    }

    @Override
    public String getRunningLabel() {
        switch (orbitState) {
            case OUT_RUN:
            case OUT_STOP:
            case OUT_STOPPING:
            case RETURNING_START:
            case RETURNING_RUN:
                return Util.formatResource(R.string.ap_dronie_run,
                        Util.formatDistance(returning ? getDistance() : targetDistance - getDistance()),
                        (int) (Math.abs(pitchDemand) * 100));
        }
        return "";
    }

    @Override
    public int getLabelRes() {
        return R.string.mnu_ap_orbit;
    }

    @Override
    public boolean needsConfiguration() {
        return true;
    }

    @Override
    protected boolean isConfigFinished() {
        // Anchors the circle's POI at the home position; settings[3] is not read here but when
        // braking ends.
        setPoi(new PositionTracker("OrbitPOI", TelloApp.getInstance().getDrone().getHomePos(), false));
        maxSpeed = ((int) settings[1].getValue()) / 100f;
        targetDistance = (int) settings[0].getValue();
        tiltAngle = angleOptions[((int) settings[2].getValue())].getValue();
        path = new PoiCircleAutopilot();
        return true;
    }

    @Override
    protected boolean stopStep() {
        return finished;
    }

    @Override
    protected boolean runStep() {
        final StickControl stick = getStatus();
        switch (orbitState) {
            case OUT_RUN:
                updateSpeed();
                // The same stop margin as the dronie: braking starts within the current horizontal
                // speed of targetDistance.
                if (getDistance() < targetDistance - getDrone().getHSpeed()) {
                    stick.setPitch(pitchDemand);
                    stick.setThrottle((float) smoothedSpeed);
                } else {
                    orbitState = OrbitState.OUT_STOP;
                    // Recursing starts the brake thread in this same tick instead of waiting for
                    // the next one.
                    runStep();
                }
                break;
            case OUT_STOP:
                updateSpeed();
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
                        // The signed orbit speed percent is read at this point, so a change made
                        // during the outbound leg takes effect.
                        path.startCircle(getPoi(), (int) settings[3].getValue(), recordingStarted);
                        // active and orbitState are set before the input handler is asked to start
                        // path.
                        active = false;
                        orbitState = OrbitState.FINISHED;
                        TelloApp.getInstance().getInputHandler().startAutopilot(path);
                    }
                });
                orbitState = OrbitState.OUT_STOPPING;
                break;
            case OUT_STOPPING:
                updateSpeed();
                stick.setPitch(pitchDemand);
                stick.setThrottle((float) smoothedSpeed);
                startHeading = getBearing();
                break;
        }
        return false;
    }

    @Override
    protected boolean startStep() {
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
