/*
 * Shapes a raw stick value for one drone axis: applyExpo removes a deadzone, stretches the rest
 * back to the full range, bends it with an exponential curve, then scales it by a percentage and
 * inverts it if set. Normal and rate modes each keep their own expo, deadzone and scale; the alt
 * path uses its own curve and a per-axis speed taken from static settings that loadSettings reads
 * from AppPrefs. Setters mark the axis dirty so callers can detect changed settings, and
 * clearDirty resets the flag. Equality, hashing and ordering go by the axis alone.
 */
package com.aldero.tellofpv.controller;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.R;
import com.aldero.tellofpv.util.Countable;

import java.util.Objects;

public class StickAxis implements Comparable {

    /**
     * Shared by all axes and recomputed by each loadSettings call.
     */
    private static float baseFactor = 0.015f;
    private static int yawSpeed;
    private static int rollPitchSpeed;
    private static int throttleSpeed;
    private Axis axis;
    private int index;

    private int normalExpo = 40;
    /**
     * The curve is expo × 3 / 100 and the factor is 1 / e^curve, so a full deflection of 1 stays
     * exactly 1 before scaling. Example: expo 40 gives curve 1.2 and factor about 0.301.
     */
    private double normalCurve = normalExpo * 3f / 100f;
    private double normalFactor = 1 / Math.exp(normalCurve);
    private int altExpo = 40;
    private int rateExpo = 50;
    private double rateCurve = rateExpo * 3f / 100f;
    private double rateFactor = 1 / Math.exp(rateCurve);
    private boolean inverted = false;
    private int normalDeadzone = 0;
    private int rateDeadzone = 0;
    private int normalScale = 100;
    private int rateScale = 100;
    private double altCurve = altExpo * 3f / 100f;
    private double altFactor = 1 / Math.exp(altCurve);
    private boolean dirty;

    StickAxis(Axis axis, int index){
        this.axis = axis;
        this.index = index;

        // Each new axis reloads the static settings, which changes the shared speeds for every
        // axis.
        loadSettings();
    }

    public static void loadSettings(){
        // Example: a yaw setting of 2 gives speed 40, used as a percentage in the alt path; a
        // filter setting of 1 gives a base factor of 0.010.
        yawSpeed = (AppPrefs.getCineAdjustYaw() * 5) + 30;
        rollPitchSpeed = (AppPrefs.getCineAdjustSpeed() * 5) + 41;
        throttleSpeed = (AppPrefs.getCineAdjustSpeed() * 5) + 55;

        baseFactor = 0.015f - ((AppPrefs.getCineAdjustFilter() * .005f));
    }

    public static float getBaseFactor(){
        return baseFactor;
    }

    public static StickAxis createDefault(){
        StickAxis stick = new StickAxis(Axis.ROLL, 0);
        stick.setExpo(false, 35);
        stick.setDeadzone(false, 20);
        return stick;
    }

    private int getSpeed(){
        switch(axis){
            case YAW: return(yawSpeed);
            case ROLL: return(rollPitchSpeed);
            case PITCH: return(rollPitchSpeed);
            case THROTTLE: return(throttleSpeed);
            default: return(100);
        }
    }

    public float applyExpo(float val, boolean rateMode, boolean altExpoRate){
        // apply deadzone
        float deadzone = rateMode ? rateDeadzone : normalDeadzone;
        if (deadzone > 0){
            float deadzoneScale = (deadzone / 100f);
            // Example with deadzone 20: 0.6 becomes (0.6 − 0.2) / 0.8 = 0.5, −0.6 becomes −0.5,
            // and anything between −0.2 and 0.2 becomes 0; exactly 0 goes to the else branch and
            // stays 0.
            if (val > 0f){
                if (val < deadzoneScale){
                    val = 0f;
                } else {
                    val -= deadzoneScale;
                    val = (val / (1.0f - deadzoneScale)); // remap to the full range
                }
            } else {
                if (val > -deadzoneScale){
                    val = 0f;
                } else {
                    val += deadzoneScale;
                    val = (val / (1.0f - deadzoneScale)); // remap to the full range
                }
            }
        }

        // calc expo
        float result;
        int scalePerc;
        if (rateMode) {
            // Math.abs makes the curve symmetric: a negative input gives the mirrored negative
            // output. Example with expo 40: 0.5 × e^0.6 × 0.301 ≈ 0.274.
            result = (float) ((double) val * Math.exp(Math.abs(rateCurve * (double) val)) *  rateFactor);
            scalePerc = rateScale;
        } else if (altExpoRate) {
            result = (float) ((double) val * Math.exp(Math.abs(altCurve * (double) val)) *  altFactor);
            scalePerc = getSpeed();
        } else {
            result = (float) ((double) val * Math.exp(Math.abs(normalCurve * (double) val)) *  normalFactor);
            scalePerc = normalScale;
        }

        // Example: 0.274 with scale 80 gives about 0.219.
        result = result * scalePerc / 100f;
        return(result * (inverted ? -1 : 1));
    }

    public int compareByAxis(StickAxis that) {
        return(this.getAxis().compareTo(that.getAxis()));
    }

    public int getScale(boolean rateMode){
        return(rateMode ? rateScale : normalScale);
    }

    public void setIndex(int index) {
        this.index = index;
        markDirty();
    }

    public void setScale(boolean rateMode,int scale) {
        if (rateMode) {
            rateScale = scale;
        } else {
            normalScale = scale;
        }
        markDirty();
    }
    public void setInverted(boolean inverted) {
        this.inverted = inverted;
        markDirty();
    }

    /**
     * The curve and factor are recomputed at once, since applyExpo reads only those, not the expo
     * value itself.
     */
    public void setExpo(boolean rateMode, int expo) {
        if (rateMode) {
            rateExpo = expo;
            rateCurve = rateExpo * 3f/100f;
            rateFactor = 1/Math.exp(rateCurve);
        } else {
            normalExpo = expo;
            normalCurve = normalExpo * 3f/100f;
            normalFactor = 1/Math.exp(normalCurve);
        }

        markDirty();
    }

    public int getExpo(boolean rateMode) {
        return(rateMode ? rateExpo : normalExpo);
    }

    public void setDeadzone(boolean rateMode, int deadzone) {
        if (rateMode) {
            rateDeadzone = deadzone;
        } else {
            normalDeadzone = deadzone;
        }
        markDirty();
    }

    public int getDeadzone(boolean rateMode){
        return(rateMode ? rateDeadzone : normalDeadzone);
    }

    @Override
    public int compareTo(Object that) {
        return(this.compareByAxis((StickAxis)that));
    }

    public boolean isDirty(){
        return dirty;
    }

    public void markDirty(){
        dirty = true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StickAxis stickAxis = (StickAxis) o;
        // Two sticks are equal when they drive the same axis, whatever their index or settings.
        return axis == stickAxis.axis;
    }

    public void clearDirty() {
        this.dirty = false;
    }

    public boolean isInverted() {
        return inverted;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public int hashCode() {
        return Objects.hash(axis);
    }

    public Axis getAxis() {
        return axis;
    }

    public boolean isPitchOrThrottle(){
        return(axis == Axis.PITCH || axis == Axis.THROTTLE);
    }

    /**
     * Bit values are distinct powers of two so axes can be combined as flags.
     */
    public enum Axis implements Countable{
        YAW(R.string.droneaxis_YAW, 0x0001),
        THROTTLE(R.string.droneaxis_THROTTLE, 0x0002),
        ROLL(R.string.droneaxis_ROLL, 0x0004),
        PITCH(R.string.droneaxis_PITCH, 0x0008);

        int labelRes;
        private final int bit;

        Axis(int labelRes, int bit) {
            this.labelRes = labelRes;
            this.bit = bit;
        }

        @Override
        public int getLabelRes() {
            return(labelRes);
        }
    }
}
