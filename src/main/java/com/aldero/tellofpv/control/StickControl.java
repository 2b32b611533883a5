/*
 * Holds one set of four stick axes (throttle, yaw, roll, pitch) and the modes that shape how they
 * are read. Each input stores a clamped raw value, used for dead-zone and gesture tests, and a
 * clamped shaped value, and the setters report whether the shaped value changed. Getters apply the
 * modes in priority order: zeroed gives 0, else limited halves, else boost doubles and re-clamps.
 * rotate and copyFrom build derived instances that carry the values and modes, with copyFrom
 * recording its source as parent.
 */
package com.aldero.tellofpv.control;

import android.util.Log;

import com.aldero.tellofpv.controller.StickAxis;
import com.aldero.tellofpv.util.Util;

public class StickControl {
    /**
     * Shaped values in [-1, 1], which the getters read.
     */
    private float throttle;
    private float yaw;
    private float roll;
    private float pitch;

    /**
     * Unshaped inputs in [-1, 1], read only by the dead-zone, movement and arm-gesture checks.
     */
    private float throttleRaw;
    private float yawRaw;
    private float rollRaw;
    private float pitchRaw;

    private final String typeName;
    private boolean zeroed;
    private boolean toggled;
    private StickControl parent;
    /**
     * Raw magnitude an axis must exceed to count as active.
     */
    private static float DEAD_ZONE = 0.3f;
    private boolean mirrored;
    private boolean boost = false;
    private boolean limited = false;

    /**
     * Only the class name of o is kept, as the label in toString.
     */
    public StickControl(Object o) {
        this.typeName = o.getClass().getSimpleName();
    }

    /**
     * Clamps both values and returns true only when the shaped throttle changes, so repeated equal
     * input reports no change; the yaw, roll and pitch updaters follow the same rule.
     */
    private boolean updateThrottle(float v, float e) {
        throttleRaw = clamp(v);
        float newThrottle = clamp(e);
        if (throttle != newThrottle) {
            throttle = newThrottle;
            return true;
        }
        return false;
    }

    private boolean updateYaw(float v, float e) {
        yawRaw = clamp(v);
        float newYaw = clamp(e);
        if (yaw != newYaw) {
            yaw = newYaw;
            return true;
        }
        return false;
    }

    private boolean updateRoll(float v, float e) {
        rollRaw = clamp(v);
        float newRoll = clamp(e);
        if (roll != newRoll) {
            roll = newRoll;
            return true;
        }
        return false;
    }

    private boolean updatePitch(float v, float e) {
        pitchRaw = clamp(v);
        float newPitch = clamp(e);
        if (pitch != newPitch) {
            pitch = newPitch;
            return true;
        }
        return false;
    }

    /**
     * Copies the values and the zeroed, boost and limited modes, but not toggled or mirrored, and
     * keeps other as parent.
     */
    public void copyFrom(StickControl other) {
        pitch = other.pitch;
        roll = other.roll;
        yaw = other.yaw;
        throttle = other.throttle;
        pitchRaw = other.pitchRaw;
        rollRaw = other.rollRaw;
        yawRaw = other.yawRaw;
        throttleRaw = other.throttleRaw;
        zeroed = other.zeroed;
        boost = other.boost;
        limited = other.limited;
        parent = other;
    }

    public boolean isEnabled() {
        return zeroed || toggled;
    }

    public boolean setThrottle(float v) {
        return updateThrottle(v, v);
    }

    /**
     * Routes a controller reading to its axis: raw is stored unshaped, and the axis turns it into
     * the shaped value using the current toggled and mirrored states. Returns false for a null
     * axis or id, an unmatched id, or no change.
     */
    public boolean applyInput(StickAxis axis, float raw) {
        if (null != axis) {
            final StickAxis.Axis id = axis.getAxis();
            if (null != id) {
                final float value = axis.applyExpo(raw, toggled, mirrored);
                switch (id) {
                    case PITCH:
                        return updatePitch(raw, value);
                    case ROLL:
                        return updateRoll(raw, value);
                    case THROTTLE:
                        return updateThrottle(raw, value);
                    case YAW:
                        return updateYaw(raw, value);
                    default:
                        break;
                }
            }
        }
        return false;
    }

    public boolean setToggled(boolean enable) {
        if (toggled != enable) {
            this.toggled = enable;
            return true;
        }
        return false;
    }

    /**
     * Zeroed wins over limited, and limited over boost. For example, throttle 0.8 reads 0.4 when
     * limited, 1.0 when boosted since 1.6 clamps, and 0.4 with both set.
     */
    public float getThrottle() {
        if (zeroed) return 0.0f;
        if (limited) return throttle / 2.0f;
        if (boost) return clamp(throttle * 2.0f);
        return throttle;
    }

    public void setZeroed(boolean zeroed) {
        this.zeroed = zeroed;
    }

    public boolean setYaw(float v) {
        return updateYaw(v, v);
    }

    public float getYaw() {
        if (zeroed) return 0.0f;
        if (limited) return yaw / 2.0f;
        if (boost) return clamp(yaw * 2.0f);
        return yaw;
    }

    public void setBoost(boolean enabled) {
        boost = enabled;
        Log.d("DroneControls", "setBoost: " + enabled);
    }

    public boolean setRoll(float v) {
        return updateRoll(v, v);
    }

    public float getRoll() {
        if (zeroed) return 0.0f;
        if (limited) return roll / 2.0f;
        if (boost) return clamp(roll * 2.0f);
        return roll;
    }

    public void setLimit(boolean enabled) {
        limited = enabled;
        Log.d("DroneControls", "setLimit: " + enabled);
    }

    public boolean setPitch(float v) {
        return updatePitch(v, v);
    }

    public float getPitch() {
        if (zeroed) return 0.0f;
        if (limited) return pitch / 2.0f;
        if (boost) return clamp(pitch * 2.0f);
        return pitch;
    }

    /**
     * Package-visible clamp to [-1, 1], applied to every stored value.
     */
    float clamp(float v) {
        return Util.clamp(v, -1.0f, 1.0f);
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    // Returns a copy whose pitch/roll vector is rotated by the given angle in degrees.
    public StickControl rotate(float degrees) {
        StickControl main = new StickControl(this);
        // The copy keeps zeroed, limited and boost, so pitch and roll below are the unshaped
        // values and its getters shape the rotated vector once.
        main.copyFrom(this);

        // The copy counts as toggled whenever this one is zeroed or toggled.
        main.setToggled(isEnabled());
        final float roll = this.roll;
        final float pitch = this.pitch;

        // The angle is measured from the pitch axis toward roll, so pure forward pitch is 0
        // degrees.
        final float angle = (float) Math.toDegrees(Math.atan2(roll, pitch));

        // Length is the larger component, not the Euclidean norm. For example, pitch 0.5 and roll
        // 0.5 give angle 45 and limit 0.5; rotating by 45 yields pitch about 0 and roll 0.5.
        final float limit = Math.max(Math.abs(roll), Math.abs(pitch));

        final double newAngle = angle + degrees;

        float pit = (float)Math.cos(Math.toRadians(newAngle)) ;
        float rol = (float)Math.sin(Math.toRadians(newAngle)) ;

        main.setPitch(pit * limit);
        main.setRoll(rol * limit);
        return main;
    }

    public boolean hasRoll() {
        return Math.abs(rollRaw) > DEAD_ZONE;
    }

    public boolean hasPitch() {
        return Math.abs(pitchRaw) > DEAD_ZONE;
    }

    public boolean hasYaw() {
        return Math.abs(yawRaw) > DEAD_ZONE;
    }

    public boolean hasThrottle() {
        return Math.abs(throttleRaw) > DEAD_ZONE;
    }

    /**
     * Lower threshold than DEAD_ZONE, so a throttle at 0.25 counts as moved but not as active.
     */
    public boolean isThrottleMoved() {
        return Math.abs(throttleRaw) > 0.2f;
    }

    public boolean isZeroed() {
        return zeroed;
    }

    /**
     * Clears values only; modes and parent stay.
     */
    public void reset() {
        throttle = 0;
        throttleRaw = 0;
        yaw = yawRaw = 0;
        pitch = pitchRaw = 0;
        roll = rollRaw = 0;
    }

    /**
     * Drives every axis to the arm pattern that isArmGesture accepts: throttle, pitch and roll at
     * -1 and yaw at +1. Returns true if any shaped value changed, and |= keeps every update
     * running.
     */
    public boolean setAllNegative() {
        boolean result = false;
        result |= updateThrottle(-1.0f, -1.0f);
        result |= updateYaw(1.0f, 1.0f);
        result |= updatePitch(-1.0f, -1.0f);
        result |= updateRoll(-1.0f, -1.0f);
        return result;
    }

    public StickControl getParent() {
        return parent;
    }

    /**
     * Requires all four raw axes to be past 0.65 in the arm directions at once.
     */
    public boolean isArmGesture() {
        return yawRaw > 0.65f && throttleRaw < -0.65f && rollRaw < -0.65f && pitchRaw < -0.65f;
    }

    public void toggle() {
        toggled = !toggled;
    }

    public boolean isBoost() {
        return boost;
    }

    public boolean isLimited() {
        return limited;
    }

    /**
     * Tests the stored shaped values, not the getters, so a zeroed control with nonzero input is
     * not neutral.
     */
    public boolean isNeutral() {
        return throttle == 0 && yaw == 0 && roll == 0 && pitch == 0;
    }

    public boolean isMirrored() {
        return mirrored;
    }

    @Override
    public String toString() {
        // Shaped values appear as truncated percentages; S is toggled and P is zeroed.
        return Util.formatString(typeName + ": \nT: %d%% Y: %d%% P: %d%% R: %d%%  S: %d P: %d",
                (int) (getThrottle() * 100.0f), (int) (getYaw() * 100.0f), (int) (getPitch() * 100.0f),
                (int) (getRoll() * 100.0f),
                toggled ? 1 : 0, zeroed ? 1 : 0);
    }

    public void toggleMirrored() {
        mirrored = !mirrored;
    }
}
