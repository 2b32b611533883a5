/*
 * Computes a clamped PID control output from a setpoint and a measured value. Each updateAt call
 * also counts calls per second into rate, which gates the integral and derivative terms and scales
 * the derivative. The integral is limited so that its term alone stays within the output limits.
 */
package com.aldero.tellofpv.autopilot;

/**
 * Simple PID controller.
 */

public class PidController {
    private float setpoint;
    private float kp, ki, kd;
    private float minLimit = Float.NaN, maxLimit = Float.NaN;

    private long lastTime = 0;
    private float lastError = 0;

    private float pTerm, iTerm, dTerm;
    private float output;
    private float rate = 1.0f;
    private long rateWindowStart;
    private int frameCount;
    private float integral = 0;

    public PidController(float setPoint, float maxRate, float p, float i, float d) {
        kp = p;
        ki = i;
        kd = d;

        setSetpoint(setPoint);
        setLimits(-maxRate, maxRate);
    }

    private float clamp(float val) {
        float ret = val;
        if (!Float.isNaN(minLimit) && val < minLimit) ret = minLimit;
        if (!Float.isNaN(maxLimit) && val > maxLimit) ret = maxLimit;
        return ret;
    }

    public float update(float measured) {
        return updateAt(System.currentTimeMillis(), measured);
    }

    public float updateAt(long time, float measured) {
        if (System.currentTimeMillis() - rateWindowStart > 1000) {
            rate = frameCount * 1000 / (System.currentTimeMillis() - rateWindowStart);
            frameCount = 0;
            rateWindowStart = System.currentTimeMillis();
        } else {
            frameCount++;
        }

        // error
        float error = setpoint - measured;

        // dt
        long dt = lastTime == 0 ? 0 : time - lastTime;

        // integral
        if (ki != 0 && rate != 0) {
            // dt is in ms, so the integral grows by the error per second, however often update
            // is called. The integral is skipped while rate is still 0.
            integral += error * dt / 1000f;
            // Anti-windup: with limits ±1, ki 0.5 and integral 3, the term 1.5 is clamped to 1, so
            // the integral becomes 2.
            integral = clamp(integral * ki) / ki;
            iTerm = ki * integral;
        } else {
            integral = 0;
            iTerm = 0;
        }

        // derivative
        if (dt != 0 && rate != 0) {
            // Error change per millisecond times calls per second; dt is 0 on the first call after
            // reset, which skips this branch.
            float derivative = dt == 0 ? 0 : (error - lastError) / dt * rate;
            dTerm = kd * derivative;
        } else {
            dTerm = 0;
        }

        // proportional
        pTerm = kp * error;

        // store values for next iteration
        lastTime = time;
        lastError = error;

        // output
        output = clamp(pTerm + iTerm + dTerm);

        return output;
    }

    public void reset() {
        lastTime = 0;
        lastError = 0;
        integral = 0;
    }

    public void setLimits(float min, float max) {
        // Swaps reversed bounds, so a negative maxRate in the constructor still gives a valid
        // range.
        if (min < max) {
            minLimit = min;
            maxLimit = max;
        } else {
            minLimit = max;
            maxLimit = min;
        }
    }

    public void setSetpoint(float set) {
        // A new setpoint clears the integral and error history, so old errors do not kick the
        // output.
        reset();
        setpoint = set;
    }
}
