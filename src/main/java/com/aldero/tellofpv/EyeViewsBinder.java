/*
 * Mirrors drone status onto a left and a right EyeView so both eyes always show the same values.
 * updateFromDrone pushes live attitude and the bearing error to home. onRefresh copies the text
 * readouts and mode flags kept in the base class, plus the input handler's autopilot. Timer state
 * changes go straight to both eyes.
 */
package com.aldero.tellofpv;

import com.aldero.tellofpv.control.ActionController;
import com.aldero.tellofpv.views.EyeView;

public class EyeViewsBinder extends DroneStatusBase {
    private EyeView leftEye;
    private EyeView rightEye;

    public EyeViewsBinder(EyeView left, EyeView right) {
        this.leftEye = left;
        this.rightEye = right;
    }

    /**
     * Copies the inherited status texts and flags into one eye. onRefresh calls it for each eye,
     * so the two never diverge.
     */
    private void updateEyeView(EyeView eye) {
        eye.setAltitude(heightText);
        eye.setDistance(this.distanceText);
        eye.setSpeed(this.speedText);
        eye.setBattery(this.batteryText);
        eye.setWifi(this.wifiText);
        eye.setNotification(this.notificationText);
        eye.setFlightTime(this.timeText);
        eye.setTerrain(this.followTerrain);
        eye.setCameraMode(this.inTimerMode, this.timerRunning, this.infoText);
        eye.setSpeedMode(this.sticksEnabled, this.mirroredMode, this.limitedMode, this.boostMode);
    }

    @Override
    void onTimerStateChanged(int timerState) {
        this.leftEye.setTimer(timerState);
        this.rightEye.setTimer(timerState);
    }

    @Override
    protected void updateFromDrone(ActionController drone) {
        this.leftEye.setAttitude(drone.getRollDeg(), drone.getPitchDeg());
        this.rightEye.setAttitude(drone.getRollDeg(), drone.getPitchDeg());
        this.leftEye.setHeadingToHome(drone.getBearingError());
        this.rightEye.setHeadingToHome(drone.getBearingError());
    }

    @Override
    void onStatusChanged() {
    }

    @Override
    protected void onRefresh() {
        updateEyeView(this.leftEye);
        updateEyeView(this.rightEye);
        // The autopilot state is read from inputHandler on each refresh rather than cached in the
        // eye.
        this.leftEye.setAutopilot(this.inputHandler.getAutopilot());
        this.rightEye.setAutopilot(this.inputHandler.getAutopilot());
    }
}
