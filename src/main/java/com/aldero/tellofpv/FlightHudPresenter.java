/*
 * Pushes drone and controller state into a MainView. Its overrides of DroneStatusBase callbacks
 * use fields inherited from that class: mainHandler, inputHandler, droneState, the stick axes, and
 * the display texts and flags. updateFromDrone sets attitude, heading and the home and
 * point-of-interest bearings. onStatusChanged derives the flight-mode flags and the optional debug
 * text, and forwards the stick axes to the controller source. onRefresh then copies the texts and
 * flags into the view, so rthActive and flightDebugText reflect the latest onStatusChanged call.
 */
package com.aldero.tellofpv;

import com.aldero.tellofpv.autopilot.BaseAutopilot;
import com.aldero.tellofpv.autopilot.Pano360Autopilot;
import com.aldero.tellofpv.autopilot.PoiAutopilot;
import com.aldero.tellofpv.autopilot.RthAutopilot;
import com.aldero.tellofpv.control.ActionController;
import com.aldero.tellofpv.control.DroneState;
import com.aldero.tellofpv.control.PositionTracker;
import com.aldero.tellofpv.control.StickControl;
import com.aldero.tellofpv.phone.PhonePosTracker;
import com.aldero.tellofpv.util.ErrorLogger;
import com.aldero.tellofpv.util.Util;
import com.aldero.tellofpv.views.MainView;

/**
 * Provides a dynamically updated flight information HUD
 */
public class FlightHudPresenter extends DroneStatusBase {
    MainView view;

    private boolean rthActive;
    private boolean followModeActive;
    private boolean manualModeActive;
    /**
     * This stays null when debugging is off, and onRefresh then passes null to setFlightData.
     */
    private String flightDebugText;
    /**
     * EXPB_SHOW_DEBUG is read only once, in the constructor, so changing the preference has no
     * effect on an existing presenter.
     */
    private boolean debugEnabled;
    private PhonePosTracker phoneTracker;

    FlightHudPresenter(MainView view) {
        super();
        this.view = view;
        // The API client is held as a PhonePosTracker. onRefresh asks it whether GPS is usable.
        phoneTracker = TelloApp.getInstance().getApiClient();
        debugEnabled = AppPrefs.getBooleanPref(AppPrefs.PrefKey.EXPB_SHOW_DEBUG);
    }

    @Override
    void onTimerStateChanged(int remaining) {
        view.setTimer(remaining);
    }

    @Override
    public void onModeChanged(final ActionController c, final DroneState.Event what) {
        super.onModeChanged(c, what);
        // The view update is posted to mainHandler rather than made on the calling thread. Any
        // exception is reported inside the Runnable. Only the CAM_MODE event changes the view; all
        // other events fall through the switch.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                switch (what) {
                    case CAM_MODE:
                        view.setCamMode(c.isCamMode());
                        break;
                }
                } catch (Exception x) {
                    ErrorLogger.reportError(x);
                }
            }
        });
    }

    @Override
    protected void updateFromDrone(ActionController c) {
        view.setAttitude(c.getRollDeg(), c.getPitchDeg());
        view.setDirToHome(c.getBearingError());
        view.setHeading(c.getHeadingDeg());
        boolean headingSet = inputHandler.isHeadingSet();
        // The home heading is yaw minus the stored heading offset; for example, yaw 90 with an
        // offset of 30 gives 60. When no heading is set, 0 is passed together with false.
        view.setHomeHeading(headingSet, !headingSet ? 0 : c.getYawDeg() - inputHandler.getHeadingOffset());

        // There are four cases. A running PoiAutopilot whose target is the phone position, checked
        // by reference, drives the phone arrow. Any other target drives the POI arrow. Failing
        // that, the controller's own POI is used if it has one. Otherwise both indicators receive
        // NaN. In each case the indicator not in use gets NaN.
        BaseAutopilot ap = inputHandler.getAutopilot();
        if (ap != null && ap.isRunning() && ap instanceof PoiAutopilot) {
            PoiAutopilot ppoi = (PoiAutopilot) ap;
            if (ppoi.getPoi() == PositionTracker.phone) {
                view.setDirToPhonePos(c.getBearingDiffTo(ppoi.getPoi()));
                view.setDirToPoi(Double.NaN);
            } else {
                view.setDirToPhonePos(Double.NaN);
                view.setDirToPoi(c.getBearingDiffTo(ppoi.getPoi()));
            }
        } else if (c.getPoi() != null) {
            view.setDirToPoi(c.getPoiBearing());
            view.setDirToPhonePos(Double.NaN);
        } else {
            view.setDirToPoi(Double.NaN);
            view.setDirToPhonePos(Double.NaN);
        }

    }

    @Override
    protected void onStatusChanged() {
        if (inputHandler.isFlightActive()) {
            BaseAutopilot ap = inputHandler.getAutopilot();
            // A null autopilot fails both instanceof tests, so an active flight without an
            // autopilot counts as manual mode.
            followModeActive = ap instanceof Pano360Autopilot;
            rthActive = ap instanceof RthAutopilot;
            manualModeActive = !followModeActive && !rthActive;
        } else {
            rthActive = false;
            followModeActive = false;
            manualModeActive = false;
        }

        // The current stick axes are forwarded on every status change, whether or not debugging is
        // enabled.
        TelloApp.getInstance().getControllerSource().setAxes(stickYaw, stickThrottle, stickRoll, stickPitch);

        if (debugEnabled) {
            StringBuffer s = new StringBuffer();

            // The first debug line shows link bitrate, frame rate and corrupt frame count. Further
            // lines add the drone status, the phone position, the autopilot name during flight,
            // the stick control with its parent, and copilots when any are present.
            s.append(Util.formatString("\n%d kbps %d fps corrupt frames: %d ",
                    droneState.getLink().getBitrateKbps(),
                    droneState.getLink().getFrameRate(),
                    droneState.getLink().getCorruptFrameCount()));

            s.append("\n");
            droneState.appendStatus(s);
            s.append("\n");
            s.append(PositionTracker.phone);
            if (inputHandler.isFlightActive()) {
            	s.append("\n");
                s.append(inputHandler.getAutopilot().getName());
            }
            StickControl ctrl = inputHandler.getStatus(false);
            s.append("\n");
            s.append(ctrl.toString());
            if (ctrl.getParent() != null) {
                s.append("\n ");
                s.append(ctrl.getParent().toString());
            }
            if (droneState.getLink().hasCopilots()) {
                s.append("\n");
                s.append(droneState.getLink().describeCopilots());
            }

            flightDebugText = s.toString();
        } else {
            flightDebugText = null;
        }
    }

    /**
     * This method only reads fields already computed, by onStatusChanged and by DroneStatusBase,
     * and writes them into the view; it changes no state.
     */
    @Override
    protected void onRefresh() {
        view.setAltitude(heightText);
        view.setDistance(distanceText);
        view.setSpeed(speedText);
        view.setBitrate(throughputText);
        view.setDroneBattery(batteryText, droneBatteryLow);
        view.setPhoneBattery(phoneBatteryText, phoneBatteryLow);
        view.setControllerBattery(controllerBatteryText, controllerBatteryLow);
        view.setWifi(wifiText, signalWeak);
        view.setNotification(notificationText);
        view.setFlightTime(timeText);
        view.setPanic(sticksZeroed);
        view.setTerrain(followTerrain);
        view.setSpeedMode(sticksEnabled, mirroredMode, limitedMode, boostMode);
        view.setRthActive(rthActive);
        view.setRecordState(inTimerMode, blinkPhase, timerRunning, infoText);
        view.setFlightData(flightDebugText);
        view.setStudentActive(studentActive);
        view.setUseColorScheme(newColorscheme);
        view.setScreenRecording(TelloApp.getInstance().isRecording());
        view.setSatellites(phoneTracker.isGpsUsable(), satsText);
        view.setAutopilot(inputHandler.getAutopilot());
    }
}
