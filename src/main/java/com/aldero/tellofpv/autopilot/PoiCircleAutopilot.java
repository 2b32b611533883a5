/*
 * Flies the drone around a point of interest for a set number of passes, optionally spiralling
 * outward as it goes. Settings live in a static StatusItem array that incrementField and
 * decrementField edit. isConfigFinished turns those settings into targetSpeed, progressRate and
 * totalPasses; startCircle sets the same values directly and skips configuration. startStep waits
 * for the heading correction, then ramps rotationSpeed up on a background thread. Each runStep
 * tick calls controlYaw and applyAltitude, holds a distance that grows with elapsed time, and
 * sends rotationSpeed as roll until enough passes are counted.
 */
package com.aldero.tellofpv.autopilot;

import android.util.Log;

import com.aldero.tellofpv.R;
import com.aldero.tellofpv.control.PositionTracker;
import com.aldero.tellofpv.control.StickControl;
import com.aldero.tellofpv.util.LabeledValue;
import com.aldero.tellofpv.util.Util;

public class PoiCircleAutopilot extends PoiAutopilot {
    /**
     * Labelled multipliers applied to the base rate when computing progressRate; options[2] stores
     * an index into this array, which the field handlers keep between 0 and 4.
     */
    private static final LabeledValue<Double>[] spiralOptions = new LabeledValue[]{
            new LabeledValue(Util.getStringRes(R.string.no),  0.),
            new LabeledValue(Util.getStringRes(R.string.ap_spiral_narrow), 0.25),
            new LabeledValue(Util.getStringRes(R.string.ap_spiral_medium),  0.5),
            new LabeledValue(Util.getStringRes(R.string.ap_spiral_wide), 0.75),
            new LabeledValue(Util.getStringRes(R.string.ap_spiral_extrawide), 1.)
    };
    /**
     * POI saved when configuration finishes or startCircle runs; the constructor compares the
     * drone's current POI against it to decide whether the distance option is kept.
     */
    private static PositionTracker referenceState = null;

    /**
     * Shared by all instances, so settings persist between activations; index order is the
     * status-line number used by incrementField and decrementField.
     */
    protected static StatusItem[] options = null;
    /**
     * Upper bound on the magnitude of rotationSpeed; it is 1 until updateSpeedLimit recomputes it
     * from the initial distance.
     */
    private float speedLimit = 1.f;

    private float desiredRate;
    /**
     * Distance units added to the held distance per second of running; 0 gives a plain circle with
     * no spiral.
     */
    private double progressRate;
    /**
     * Filtered pitch output of holdDistance, carried from one tick to the next.
     */
    private float smoothedPitch;
    /**
     * Set once the heading has moved more than 30° away from the initial bearing in the current
     * pass, and cleared when the pass closes.
     */
    private boolean turnedAround = false;
    private int passCount;
    private int totalPasses;
    private float rotationSpeed;
    /**
     * Signed roll target, taken from a percentage divided by 100; its sign sets the direction and
     * its magnitude is capped at speedLimit.
     */
    float targetSpeed ;
    static {
        options = new StatusItem[4];
        // distance to POI
        options[0] = new StatusItem(Util.getStringRes(R.string.ap_poi_circle_what));
        options[0].setDistance(2);
        // speed
        options[1] = new StatusItem(Util.getStringRes(R.string.ap_speed));
        // Default speed of -30% becomes a targetSpeed of -0.3.
        options[1].setPercentage(-30);
        //spiral mode
        options[2] = new StatusItem(Util.getStringRes(R.string.ap_spiral_speed));
        // Spiral index 0 selects the first entry, whose multiplier is 0, so there is no spiral.
        options[2].setTextAndValue(spiralOptions[0].getLabel().toString(), 0);
        // turnArounds
        options[3] = new StatusItem(Util.getStringRes(R.string.ap_circles));
        options[3].setValue(1);
    }

    public PoiCircleAutopilot() {
        // reset POI
        if(this.getDrone().getPoi() == null || getDrone().getPoi().isAt(referenceState)) {
        } else {
            options[0].setDistance(0);
        }

        updateStatusText();
    }

    @Override
    public boolean needsConfiguration() {
        return true;
    }

    @Override
    protected boolean initStep() {

        return true;
    }

    @Override
    protected boolean startStep() {
        applyAltitude();
        // Only proceeds once the scaled correction toward the initial bearing reports it is done;
        // until then startStep returns false.
        if(applyScaledCorrection(getInitialBearing())) {
            getStatus().setYaw(0);
            Log.d("PoiCircleAutopilot", "doStart: limit "+speedLimit);
            // Ramps up in 10 steps of 100 ms, or 15 steps when the magnitude of targetSpeed is
            // above 0.5. Each step adds targetSpeed/steps; for example, -0.3 goes -0.03, -0.06 …
            // -0.3 over 1 s. This runs while runStep is already reading rotationSpeed.
            Util.runInBackground(new Runnable() {
                @Override
                public void run() {
                    float currentSpeed = 0f;
                    int steps = 10;
                    if(Math.abs(targetSpeed)>0.5f) {
                        steps = 15;
                    }
                    for(int i = 0;i < steps; ++i) {
                        currentSpeed += targetSpeed / steps;
                        setRotationSpeed(currentSpeed);
                        try {
                            Thread.sleep(100);
                        } catch (Exception ex) {
                        }
                    }
                }
            });
            return true;
        }
        return false;
    }

    private void setRotationSpeed(float speed) {
        // Takes the speed only when it is strictly below the limit. Because targetSpeed can equal
        // speedLimit, the last ramp step can land in the else branch, which shows the toast.
        if (Math.abs(speed) <speedLimit) {
            rotationSpeed = speed;
        } else {
            rotationSpeed = Math.signum(rotationSpeed)*speedLimit;
            Util.toastResource(R.string.ap_speed_limit);
        }
    }

    @Override
    protected boolean runStep() {
        controlYaw();
        applyAltitude();
        // Target is the initial distance plus progressRate × elapsed seconds; with progressRate
        // 0.18, the target has grown by 1.8 after 10 s.
        holdDistance(getInitialDistance() + progressRate*((System.currentTimeMillis() - getStartTime())/1000f));
        // A pass closes when the heading comes back within 5° of the initial bearing after having
        // left it. The run ends when passCount has reached totalPasses; otherwise turnedAround
        // clears and a new pass begins.
        if (turnedAround && Math.abs(headingError(getInitialBearing())) < 5) {
            if(passCount < totalPasses) {
                turnedAround = false;
                return false;
            } else {
                return true;
            }
        } else {
            getStatus().setRoll(rotationSpeed);
            Log.d("PoiCircleAutopilot", "doRun: " + headingError(getInitialBearing()));
            // The 30° threshold keeps the <5° check from closing a pass right at the start, while
            // the heading is still near the initial bearing.
            if(!turnedAround && Math.abs(headingError(getInitialBearing())) > 30) {
                turnedAround = true;
                ++passCount;
            }
            return false;
        }
    }

    @Override
    protected boolean isConfigFinished() {
        boolean ok = super.isConfigFinished();
        // The reference POI is stored only on success, but the speed values below are recomputed
        // either way.
        if (ok) referenceState = getPoi();
        updateSpeedLimit();
        // For example, -30 becomes -0.3, then the magnitude is capped at speedLimit while the sign
        // is kept.
        targetSpeed = (Integer)options[1].getValue()/100f;
        targetSpeed = Math.min(speedLimit, Math.abs(targetSpeed))*Math.signum(targetSpeed);
        double rate;
        LabeledValue<Double> spiralMode;
        // Base rate depends on the toggle: 1.2 × |targetSpeed| when enabled, 0.4 × otherwise. For
        // example, enabled at -0.3 with the medium spiral (0.5) gives rate 0.36 and progressRate
        // 0.18.
        if(getStatus().isEnabled()) {
            rate=Math.abs(targetSpeed)*1.2f ;
            spiralMode = spiralOptions[(Integer)options[2].getValue()];
        } else {
            rate=Math.abs(targetSpeed)*0.4f ;
            spiralMode = spiralOptions[(Integer)options[2].getValue()];
        }
        progressRate = rate*spiralMode.getValue();
        // Can be 0, because decrementField stops there; then the first completed pass ends the
        // run.
        totalPasses = (Integer)options[3].getValue();

        return ok;
    }

    /**
     * Starts directly without configuration: one pass, no spiral, speed given in percent, capped
     * by whatever speedLimit is currently held.
     */
    public void startCircle(PositionTracker poi, int speed, boolean continuePreviousPlot) {
        setPoi(poi);
        targetSpeed = speed/100f;
        targetSpeed = Math.min(speedLimit, Math.abs(targetSpeed))*Math.signum(targetSpeed);
        totalPasses = 1;
        progressRate = 0;
        recordingStarted = continuePreviousPlot;
        referenceState = getPoi();
        setState(AutopilotState.START);
    }

    /**
     * Proportional control with a 0.02 dead band. desiredRate is clamp((distance - target) × 0.4),
     * and smoothedPitch moves 80% of the way toward it on each call; 1 unit too far gives 0.4, so
     * pitch runs 0.32, then 0.384.
     */
    private void holdDistance(double target) {
        if(Math.abs(target - getDistance()) > 0.02) {
            desiredRate = clamp((float)((getDistance() - target) * 0.4));
        } else {
            desiredRate = 0f;
        }
        smoothedPitch += 0.8f*(desiredRate - smoothedPitch);
        getStatus().setPitch(smoothedPitch);
    }

    /**
     * Steps the limit by initial distance. With the toggle enabled it runs from 0.2 below 2 up to
     * 0.9 at 8 or more; otherwise from 0.4 below 2 up to 0.9 at 6 or more. For example, 3.5 gives
     * 0.4 or 0.6.
     */
    public void updateSpeedLimit() {
        double height = getInitialDistance();
        if(this.getStatus().isEnabled()) {
            if(height < 2) {
                speedLimit = 0.20f;
            } else if(height < 3) {
                speedLimit = 0.30f;
            } else if(height < 4) {
                speedLimit = 0.40f;
            } else if(height < 5) {
                speedLimit = 0.50f;
            } else if(height < 6) {
                speedLimit = 0.60f;
            } else if(height < 7) {
                speedLimit = 0.70f;
            } else if(height < 8) {
                speedLimit = 0.80f;
            } else {
                speedLimit = 0.90f;
            }
        } else {
            if(height < 2) {
                speedLimit = 0.40f;
            } else if(height < 3) {
                speedLimit = 0.50f;
            } else if(height < 4) {
                speedLimit = 0.60f;
            } else if(height < 5) {
                speedLimit = 0.70f;
            } else if(height < 6) {
                speedLimit = 0.80f;
            } else {
                speedLimit = 0.90f;
            }
        }
    }

    @Override
    public int getLabelRes() {
        return R.string.ap_name_poi_circle;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " " + getName();
    }


    @Override
    protected boolean stopStep() {
        return true;
    }

    @Override
    public StatusItem[] getStatusFields() {
        return options;
    }

    @Override
    public void applyStatus(StickControl status) {
        // Yaw, pitch or roll stick input ends the autopilot. Throttle passes through, and the
        // toggle state feeds the rate and limit choices.
        if(status.hasYaw() || status.hasPitch() || status.hasRoll()) {
            deactivate(R.string.ap_user_input);
        }
        applyThrottle(status);
        getStatus().setToggled(status.isEnabled());
    }

    @Override
    public void incrementField(int statusLine) {
        switch (statusLine) {
            case 0: { // distance to POI
                int oldDistance = (Integer)options[0].getValue();
                // Steps by 1 below 20 and by 5 from 20 up, with no upper bound; for example, 20
                // goes to 25.
                int newDistance = oldDistance  + (oldDistance < 20 ? 1 : 5);
                options[0].setDistance(newDistance);
                updateStatusText();
                break;
            }
            case 1: { // speed
                int oldSpeed = (Integer)options[1].getValue();
                // Steps of 10, capped at 100. Zero is skipped, so the value flips from -10
                // straight to 10 and reverses direction.
                int newSpeed = oldSpeed < 100 ? oldSpeed + 10 : oldSpeed;
                if(newSpeed == 0) {
                    newSpeed = 10;
                }
                options[1].setPercentage(newSpeed);
                break;
            }
            case 2: { // spiral mode
                int oldStep = (Integer)options[2].getValue();
                int newStep = oldStep < spiralOptions.length - 1 ? oldStep + 1 : oldStep;
                options[2].setTextAndValue(spiralOptions[newStep].getLabel().toString(), newStep);
                break;
            }
            case 3: { // round
                int turns = (Integer)options[3].getValue();
                ++turns;
                options[3].setValue(turns);
                break;
            }
        }
    }

    @Override
    public void decrementField(int statusLine) {
        switch (statusLine) {
            case 0: { // distance to POI
                int oldDistance = (Integer)options[0].getValue();
                // Stops at -1: from 0 it goes to -1 and no further. Above 20 it steps by 5, so 25
                // goes to 20 and then 20 goes to 19.
                if(oldDistance > -1) {
                    int newDistance = oldDistance - (oldDistance > 20 ? 5 : 1);
                    options[0].setDistance(newDistance);
                    updateStatusText();
                }
                break;
            }
            case 1: { // speed
                int oldSpeed = (Integer)options[1].getValue();
                int newSpeed = oldSpeed > -100 ? oldSpeed - 10 : oldSpeed;
                if(newSpeed == 0) {
                    newSpeed = -10;
                }
                options[1].setPercentage(newSpeed);
                break;
            }
            case 2: { // spiral mode
                int oldStep = (Integer)options[2].getValue();
                int newStep = oldStep > 0 ? oldStep - 1 : oldStep;
                options[2].setTextAndValue(spiralOptions[newStep].getLabel().toString(), newStep);
                break;
            }
            case 3: { // round
                int turns = (Integer)options[3].getValue();
                // Passes stop at 0.
                turns = turns > 0 ? turns - 1 : turns;
                options[3].setValue(turns);
                break;
            }
        }
    }

    @Override
    public String getRunningLabel() {
        // Shows a "passCount/totalPasses" progress only when more than one pass is set, and the
        // speed as the rounded percentage of |rotationSpeed|.
        return Util.formatResource(R.string.ap_circle_poi_run, totalPasses == 1 ? "" : passCount +"/" + totalPasses, Math.round(Math.abs(rotationSpeed)*100));
    }
}
