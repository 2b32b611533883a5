/*
 * Abstract base for autopilot modes that fly the drone by writing throttle and yaw into a
 * StickControl. activate registers as a drone state listener and starts a background loop that
 * calls processState every 50 ms while active. processState walks the AutopilotState sequence, and
 * the subclass step methods return true to move to the next enum constant. Helpers turn altitude
 * and heading errors into ramped, smoothed and clamped stick values. deactivate is the common stop
 * path: it clears the flag, resets the sticks, stops recording this autopilot started, cancels its
 * timer and unregisters the listener.
 */
package com.aldero.tellofpv.autopilot;

import android.util.Log;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.R;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.control.ActionController;
import com.aldero.tellofpv.control.DroneState.Event;
import com.aldero.tellofpv.control.StickControl;
import com.aldero.tellofpv.control.TelloAction;
import com.aldero.tellofpv.control.PositionTracker;
import com.aldero.tellofpv.util.Countable;
import com.aldero.tellofpv.util.ErrorLogger;
import com.aldero.tellofpv.util.Util;

public abstract class BaseAutopilot implements ActionController.StateListener, Countable {

    /**
     * advanceState moves by ordinal, so the declaration order here is the order the states run in.
     */
    enum AutopilotState {
        INIT, CONFIGURE, FINISH_CONFIG, TIMER, START, RUN, STOP, FINISH
    }

    /**
     * Volatile because the background loop polls it, and deactivate on another thread must end
     * that loop.
     */
    protected volatile boolean active;
    private StickControl status = new StickControl(this);
    /**
     * Throttle from the previous applyCorrection call, used as the base of the next ramp step.
     */
    private float lastOutput = 0.0f;
    private AutopilotState state = AutopilotState.INIT;
    private double heading;
    private float velocityX;
    private float velocityY;
    private double speed;
    private int timerDelay;
    /**
     * Yaw filter memory for smoothValue, stored unclamped. Zero means "not seeded" to
     * applyHeadingCorrection.
     */
    private float smoothedOutput;
    protected boolean recordingStarted = false;
    private long startTime;
    private ActionController drone = TelloApp.getInstance().getDrone();

    public static class StatusItem {
        private Object value;
        private String text;
        private String label;

        public StatusItem(String label) {
            this.label = label;
        }

        public String getLabel() {
            return this.label;
        }

        /**
         * value keeps the meters even when the text is shown in feet, which are rounded to a whole
         * number.
         */
        public void setDistance(int meters) {
            this.value = Integer.valueOf(meters);
            int formatString;
            Object[] args;
            if (AppPrefs.getImperialUnits()) {
                formatString = R.string.format_dist_imperial;
                args = new Object[]{Float.valueOf(Math.round(Util.metersToFeet(meters)))};
            } else {
                formatString = R.string.format_dist_metric;
                args = new Object[]{Float.valueOf(meters)};
            }
            this.text = Util.formatResource(formatString, args);
        }

        public void setValue(Object v) {
            this.value = v;
            this.text = String.valueOf(v);
        }

        public void setTextAndValue(String text, Object v) {
            this.value = v;
            this.text = text;
        }

        public String getText() {
            return this.text;
        }

        public void setPercentage(int percent) {
            this.value = Integer.valueOf(percent);
            this.text = Util.formatResource(R.string.format_percentage, new Object[]{Integer.valueOf(percent)});
        }

        public Object getValue() {
            return this.value;
        }

        public void setSeconds(int seconds) {
            this.value = Integer.valueOf(seconds);
            this.text = Util.formatResource(R.string.format_seconds, new Object[]{Integer.valueOf(seconds)});
        }
    }

    public abstract void applyStatus(StickControl stickControl);

    protected abstract String getRunningLabel();

    public abstract StatusItem[] getStatusFields();

    protected abstract boolean initStep();

    protected abstract boolean runStep();

    protected abstract boolean startStep();

    protected abstract boolean stopStep();

    public abstract String getName();

    BaseAutopilot() {
    }

    public StickControl getStatus() {
        return this.status;
    }

    public boolean isRunning() {
        // TIMER counts as running, but CONFIGURE and FINISH_CONFIG do not.
        return this.state == AutopilotState.TIMER || this.state == AutopilotState.START || this.state == AutopilotState.RUN || this.state == AutopilotState.STOP;
    }

    private void startUpdateLoop() {
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                // An exception from processState skips that tick's sleep, but the loop keeps going
                // until active is false.
                while (BaseAutopilot.this.active) {
                    try {
                        BaseAutopilot.this.processState();
                        Thread.sleep(50);
                    } catch (Exception e) {
                        ErrorLogger.reportError(e);
                    }
                }
            }
        });
    }

    protected boolean applyScaledCorrection(double targetHeading) {
        double gain;
        if (getStatus().isEnabled()) {
            // A weaker yaw gain is used when the status reports enabled.
            gain = 0.6f;
        } else {
            gain = 1.0d;
        }
        return applyHeadingCorrection(targetHeading, gain);
    }

    public boolean isReady() {
        return false;
    }

    protected boolean isConfigFinished() {
        return true;
    }

    protected void configure() {
    }

    public void enterStart() {
        this.state = AutopilotState.START;
    }

    private void beginTimerOrStart() {
        // A timer delay of zero, or a subclass that has no timer, goes straight to START.
        if (hasTimer() && this.timerDelay != 0) {
            this.state = AutopilotState.TIMER;
            getDrone().startCountdown(Event.TIMER_AP, this.timerDelay, new Runnable() {
                @Override
                public void run() {
                    // The countdown may end after deactivation. isEnabled prevents a stopped
                    // autopilot from starting, and it also deactivates if VPS was lost.
                    if (BaseAutopilot.this.isEnabled()) {
                        BaseAutopilot.this.enterStart();
                    }
                }
            });
            return;
        }
        enterStart();
    }

    public boolean needsConfiguration() {
        return false;
    }

    // Throttle step towards the target altitude, stronger the farther away
    float computeSpeed(double targetAltitude) {
        double alt = PositionTracker.drone.getAltitude();
        // Example: with a target of 10 m and an altitude of 8.5 m, the first test fails (8.5 is
        // not below 8) and the second passes (8.5 is below 9), giving 0.4. Within ±0.1 m of the
        // target the result is 0.
        if (alt < targetAltitude - 2.0d) {
            return 1.0f;
        }
        if (alt < targetAltitude - 1.0d) {
            return 0.4f;
        }
        if (alt < targetAltitude - 0.3d) {
            return 0.3f;
        }
        if (alt < targetAltitude - 0.1d) {
            return 0.2f;
        }
        if (alt > targetAltitude + 2.0d) {
            return -1.0f;
        }
        if (alt > targetAltitude + 1.0d) {
            return -0.5f;
        }
        if (alt > targetAltitude + 0.3d) {
            return -0.3f;
        }
        if (alt > targetAltitude + 0.1d) {
            return -0.2f;
        }
        return 0.0f;
    }

    /**
     * Halves the distance to error/scale each call, so it settles at error/scale. Example: scale
     * 40, error 40, memory 0 gives (0+1)/2 = 0.5, then 0.75, and so on toward 1. Only the returned
     * value is clamped to ±1.
     */
    private float smoothValue(double error) {
        int scale;
        float f = (float) error;
        if (getStatus().isEnabled()) {
            scale = 80;
        } else {
            scale = 40;
        }
        this.smoothedOutput = ((1.0f * this.smoothedOutput) + (f / scale)) / 2.0f;
        return clamp(this.smoothedOutput);
    }

    protected boolean isConfiguring() {
        return this.state == AutopilotState.CONFIGURE;
    }

    /**
     * Example: base 30 with strongerScale gives min(0.8, 31/120) ≈ 0.258. Base -100 without it
     * gives 103/90 ≈ 1.14, capped to 0.8, so the result is -0.8. A base of 0 always gives 0
     * through signum.
     */
    public double normalize(double base, boolean strongerScale) {
        double mult = 0.800000011920929d;
        if (strongerScale) {
            return Math.signum(base) * Math.min(mult, (Math.abs(base) - -1.0d) / 120.0d);
        }
        return Math.signum(base) * Math.min(mult, (Math.abs(base) - -3.0d) / 90.0d);
    }

    public void processState() {
        switch (this.state) {
            case INIT:
                if (initStep()) {
                    // Recursing runs the next state in the same tick instead of waiting 50 ms.
                    this.state = needsConfiguration() ? AutopilotState.CONFIGURE : AutopilotState.START;
                    processState();
                    return;
                }
                return;
            case CONFIGURE:
                configure();
                return;
            case FINISH_CONFIG:
                if (isConfigFinished()) {
                    beginTimerOrStart();
                }
                return;
            case START:
                // Set on every tick spent in START, so it ends up as the time of the tick in which
                // startStep returned true.
                this.startTime = System.currentTimeMillis();
                // start recording automatically, except for the autopilots that do not film
                if (!(this instanceof Pano360Autopilot) && !(this instanceof RthAutopilot) && !(this instanceof SetPoiAutopilot) && !(this instanceof VrConfigAutopilot)) {
                    // In camera mode the shutter is pressed only if not already recording, so
                    // repeated START ticks don't toggle it. recordingStarted marks that this
                    // autopilot owns the recording.
                    if (getDrone().isCamMode()) {
                        if (!getDrone().isRecording()) {
                            getDrone().handleAction(TelloAction.SHUTTER);
                            this.recordingStarted = true;
                        }
                    } else if (AppPrefs.getContinuousAutostart() && !this.drone.isContinuousActive()) {
                        this.drone.setContinuousShooting(true);
                        this.recordingStarted = true;
                    }
                }
                if (startStep()) {
                    // advanceState recurses into processState, so the next state's step runs in
                    // the same tick.
                    advanceState();
                    return;
                }
                return;
            case RUN:
                if (runStep()) {
                    advanceState();
                    return;
                }
                return;
            case STOP:
                if (stopStep()) {
                    advanceState();
                    return;
                }
                return;
            case FINISH:
                // onFinished normally deactivates already, which makes this deactivate(0) return
                // false without showing a message.
                onFinished();
                deactivate(0);
                if (this.recordingStarted) {
                    getDrone().setRecording(false);
                    return;
                }
                return;
            default:
                return;
        }
    }

    long getStartTime() {
        return this.startTime;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + getName();
    }

    public void advanceState() {
        // Used after START, RUN and STOP, moving to RUN, STOP and FINISH respectively.
        this.state = AutopilotState.values()[this.state.ordinal() + 1];
        processState();
    }

    void onFinished() {
        deactivate(R.string.ap_deact_success);
    }

    float clamp(float n) {
        if (n > 1.0f) {
            return 1.0f;
        }
        if (n < -1.0f) {
            return -1.0f;
        }
        return n;
    }

    float clamp(double n) {
        return clamp((float) n);
    }

    float clampSymmetric(double n, double t) {
        return clampSymmetricFloat((float) n, (float) t);
    }

    float clampSymmetricFloat(float n, float t) {
        float t2 = Math.abs(t);
        if (n > t2) {
            return t2;
        }
        if (n < (-t2)) {
            return -t2;
        }
        return n;
    }

    public void setState(AutopilotState state) {
        this.state = state;
    }

    /**
     * Has a side effect: if VPS was lost while active, it deactivates before reporting.
     */
    public boolean isEnabled() {
        if (this.active && !getDrone().isVpsActive()) {
            deactivate(R.string.ap_deact_vps);
        }
        return this.active;
    }

    public final void updateStatus(StickControl ourStatus) {
        // The toggle is always mirrored, but subclass stick handling applies only in START, RUN
        // and STOP.
        getStatus().setToggled(ourStatus.isEnabled());
        if (this.state == AutopilotState.START || this.state == AutopilotState.RUN || this.state == AutopilotState.STOP) {
            applyStatus(ourStatus);
        }
    }

    public void setTimerDelay(int timerDelay) {
        this.timerDelay = timerDelay;
    }

    public void activate() {
        // Without VPS nothing changes except a toast.
        if (getDrone().isVpsActive()) {
            // Must be set before the update calls, because onPositionUpdate checks isEnabled and
            // would otherwise only log and skip seeding heading and velocity.
            this.active = true;
            onPositionUpdate(getDrone());
            onAttitudeUpdate(getDrone());
            getDrone().addStateListener(this);
            // Both filters start from zero, so the first throttle ramp and the first yaw seed
            // begin fresh.
            this.lastOutput = 0.0f;
            this.smoothedOutput = 0.0f;
            startUpdateLoop();
            return;
        }
        Util.toastResource(R.string.ap_activate_fail);
    }

    void setVelocity(float v, float w) {
        this.velocityX = v;
        this.velocityY = w;
        // Horizontal speed magnitude. Example: velocities 3 and 4 give 5.
        this.speed = Math.hypot(this.velocityY, this.velocityX);
    }

    @Override
    public void onStatusUpdate(ActionController drone) {
        if (!drone.isVpsActive()) {
            deactivate(R.string.ap_deact_vps);
        }
    }

    @Override
    public void onModeChanged(ActionController drone, Event event) {
        switch (event) {
            case CONNECTION:
                deactivate(R.string.ap_deact_disconnected);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPositionUpdate(ActionController drone) {
        if (isEnabled() && drone.isVpsActive()) {
            setVelocity(drone.getVelX(), drone.getVelY());
            setHeading(drone.getYawDeg());
        } else {
            Log.w("BaseAutopilot", "onPosChanged: inactive AP gets updates " + this);
        }
    }

    public void incrementField(int index) {
    }

    @Override
    public void onAttitudeUpdate(ActionController drone) {
        onPositionUpdate(drone);
    }

    public double getHeading() {
        return this.heading;
    }

    void setHeading(double heading) {
        this.heading = heading;
    }

    public void decrementField(int index) {
    }

    protected boolean applyCorrection(double targetAltitude) {
        float modifierDown;
        float modifierUp;
        float output = 0.0f;
        // Example ramp: from lastOutput 0 toward 0.4, the first output is 0.4/26 ≈ 0.015 and the
        // next is (0.4 + 0.015·25)/26 ≈ 0.030. Speeding up is eased over many ticks, while a
        // smaller target is approached with weights 4/5, which is faster.
        float newOutput = computeSpeed(targetAltitude);
        if (newOutput != 0.0f) {
            // ease in slowly when speeding up, faster when slowing down
            if (Math.abs(newOutput) > Math.abs(this.lastOutput)) {
                modifierUp = 25.0f;
                modifierDown = 26.0f;
            } else {
                modifierUp = 4.0f;
                modifierDown = 5.0f;
            }
            output = ((newOutput + (this.lastOutput * modifierUp)) / modifierDown);
        }
        this.lastOutput = output;
        getStatus().setThrottle(this.lastOutput);
        // True only when the altitude is within 0.1 m of the target.
        return newOutput == 0.0f;
    }

    protected boolean applyHeadingCorrection(double targetHeading, double power) {
        double error = headingError(targetHeading);
        // A zero memory is seeded with full power in the error's direction, so a fresh turn starts
        // strong instead of ramping up from nothing.
        if (this.smoothedOutput == 0.0d) {
            this.smoothedOutput = (float) (Math.signum(error) * power);
        }
        // Yaw above 0.1 either way counts as rotating; that blocks reporting the heading as
        // reached.
        boolean isRotating = Math.abs(getStatus().getYaw()) > 0.1f;
        float newOutput = clampSymmetric(smoothValue(error), power);
        if (getDrone().getDistanceToHome() > 500.0f) {
            // Far from home, yaw is capped at 0.3 regardless of power.
            newOutput = clampSymmetricFloat(newOutput, 0.3f);
        }
        getStatus().setYaw(newOutput);
        // Reached means within 5 degrees and not still turning from the last command.
        if (Math.abs(error) < 5.0d && !isRotating) {
            return true;
        }
        return false;
    }

    public boolean deactivate(int reasonId) {
        // A second call is a no-op, so the reason message and the teardown happen once.
        if (!this.active) {
            return false;
        }
        if (this.recordingStarted) {
            if (this.drone.isCamMode()) {
                getDrone().setRecording(false);
            } else {
                this.drone.setContinuousShooting(false);
            }
        }
        this.active = false;
        this.status.reset();
        getDrone().clearTimer(Event.TIMER_AP);
        getDrone().removeStateListener(this);
        // A reasonId of 0 deactivates silently.
        if (reasonId != 0) {
            Util.showMessage(Util.getStringRes(R.string.ap_deactivate) + Util.getStringRes(reasonId));
        }
        Util.stopTone();
        return true;
    }

    public ActionController getDrone() {
        return this.drone;
    }

    public boolean isReadyToRun() {
        // True only while active and still in CONFIGURE.
        if (!isEnabled() || !isConfiguring()) {
            return false;
        }
        return true;
    }

    public double getSpeed() {
        return this.speed;
    }

    public boolean hasTimer() {
        return true;
    }

    // Difference to the current heading, wrapped into -180..180 degrees
    public double headingError(double heading) {
        // Example: target 10 with heading 350 gives -340, and adding 360 gives 20. Only one ±360
        // step is applied, so the result lands in -180..180 only when the raw difference is within
        // -540..540.
        double delta = heading - this.heading;
        if (delta > 180.0d) {
            delta += -360.0d;
        } else if (delta < -180.0d) {
            delta += 360.0d;
        }
        return delta;
    }

    public final String getStatusText() {
        switch (this.state) {
            // In TIMER the countdown text is shown, in START, RUN and STOP the subclass label, and
            // in every other state an empty string.
            case TIMER:
                return Util.getStringRes(R.string.ap_timer);
            case START:
            case RUN:
            case STOP:
                return getRunningLabel();
            default:
                return "";
        }
    }
}
