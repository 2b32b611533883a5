package com.aldero.tellofpv.controller;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.MainActivity;
import com.aldero.tellofpv.R;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.WatchDogThread;
import com.aldero.tellofpv.autopilot.BaseAutopilot;
import com.aldero.tellofpv.autopilot.DronieAutopilot;
import com.aldero.tellofpv.autopilot.Pano360Autopilot;
import com.aldero.tellofpv.autopilot.Pano360VideoAutopilot;
import com.aldero.tellofpv.autopilot.PoiCircleAutopilot;
import com.aldero.tellofpv.autopilot.PoiLockAutopilot;
import com.aldero.tellofpv.autopilot.RthAutopilot;
import com.aldero.tellofpv.autopilot.SetPoiAutopilot;
import com.aldero.tellofpv.control.ActionController;
import com.aldero.tellofpv.control.PositionTracker;
import com.aldero.tellofpv.control.StickControl;
import com.aldero.tellofpv.control.TelloAction;
import com.aldero.tellofpv.util.Util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Merges the on-screen controls and the master and student controllers into the one stick
 * command the link flies, turns their buttons into actions, and holds the current mission.
 * The watchdog runs it every 50 ms: a moving master beats the student, who beats the master at
 * rest, and the on-screen controls fly when no other controller is active.
 */
public class InputMuxer implements WatchDogThread.WatchDogTask, Controller.Listener {

    /**
     * Concurrent because input callbacks add entries while toggles iterate the values.
     */
    private final Map<Controller, StickControl> sticks = new ConcurrentHashMap<>();
    private final StickControl output = new StickControl(this);
    /**
     * Starts out as output, so getControls(true) is never null before the first tick.
     */
    private volatile StickControl input = output;
    private Controller master;
    private Controller student;
    private volatile boolean studentActive;
    private ActionController drone;
    private BaseAutopilot mission;
    private boolean headless;
    private double headingOffset;
    private boolean speedMode;
    private boolean cine;
    // set while a controller settings page takes the input
    private boolean settingsInput;
    private int ticks;

    public void setDrone(ActionController drone) {
        this.drone = drone;
    }

    @Override
    public long getDelay() {
        return 50;
    }

    @Override
    public void run() {
        // once a second the chosen controllers are connected again if they dropped
        if (++ticks % 20 == 0) {
            for (Controller c : new Controller[]{master, student}) {
                if (c != null) {
                    c.connect();
                }
            }
        }
        StickControl masterSticks = activeSticks(master);
        StickControl studentSticks = activeSticks(student);
        // The student flies while the master is inactive or has every stick at rest. Any master
        // stick movement takes over at once.
        studentActive = studentSticks != null && (masterSticks == null || !isMoving(masterSticks));
        // With neither controller active, the on-screen controls fly, provided they are active.
        StickControl source = studentActive ? studentSticks : masterSticks != null ? masterSticks
                : activeSticks(TelloApp.getInstance().getControllerSource());
        // nothing to fly before the main screen has made its controls
        if (source == null) {
            return;
        }
        input = source;
        // Moving the throttle during a hand landing cancels it, but only while the setting is on.
        if (AppPrefs.getAutocancelLanding() && drone.isHandLanding() && source.isThrottleMoved()) {
            drone.cancelLanding();
        }
        // Example: with offset 0 and yaw 90, the sticks turn by -90 degrees, so forward stays the
        // take-off heading.
        StickControl flown = headless ? source.rotate((float) (headingOffset - drone.getYawDeg())) : source;
        BaseAutopilot ap = getMission();
        boolean missionFlies = false;
        if (ap != null) {
            // The mission sees the pilot's command every tick. While it runs, its own command
            // replaces the pilot's.
            ap.updateStatus(flown);
            missionFlies = ap.isRunning();
            if (missionFlies) {
                flown = ap.getStatus();
            }
        }
        output.copyFrom(flown);
        output.setToggled(flown.isEnabled());
        // A running mission picks the mirrored flag itself; otherwise cine mode sets it.
        output.setMirrored(missionFlies ? flown.isMirrored() : cine);
    }

    private StickControl activeSticks(Controller c) {
        return c != null && c.isActive() ? stickOf(c) : null;
    }

    private static boolean isMoving(StickControl s) {
        return s.hasYaw() || s.hasThrottle() || s.hasPitch() || s.hasRoll();
    }

    private StickControl stickOf(Controller c) {
        StickControl s = sticks.get(c);
        if (s == null) {
            s = new StickControl(c);
            // A newly seen controller takes on the current speed and cine modes.
            s.setToggled(speedMode);
            s.setMirrored(cine);
            sticks.put(c, s);
        }
        return s;
    }

    // Android and the joysticks count Y downwards, so pitch and throttle are turned over.
    @Override
    public void onAxisChanged(Controller controller, int axisCode, float value) {
        StickAxis axis = ControllerManager.findAxis(controller, axisCode);
        if (axis != null && !settingsInput) {
            // Example: an axis value of -1 reaching this method becomes +1 on pitch or throttle.
            stickOf(controller).applyInput(axis, axis.isPitchOrThrottle() ? -value : value);
        }
    }

    /**
     * Stick actions last while the button is held. Other actions fire on a short release or,
     * bound to a long press, once the press turns long.
     */
    @Override
    public void onButtonEvent(Controller controller, int buttonCode, Controller.ButtonEvent eventType) {
        ButtonBinding binding = ControllerManager.findBinding(controller, buttonCode, eventType);
        // While a settings page has the input, no controller acts.
        if (binding == null || settingsInput) {
            return;
        }
        TelloAction action = binding.getCommand();
        StickControl s = stickOf(controller);
        boolean down = eventType.isDown();
        // The stick actions return here on press and on release alike, so they last exactly as
        // long as the hold.
        switch (action) {
            case RATE_BOOST: s.setBoost(down); return;
            case RATE_LIMIT: s.setLimit(down); return;
            case PANIC:
                // PANIC zeroes the sticks while held, and stops the mission on press.
                s.setZeroed(down);
                if (down) {
                    stopMission(R.string.ap_user_input);
                }
                return;
            case YAW_LEFT: s.setYaw(down ? -1 : 0); return;
            case YAW_RIGHT: s.setYaw(down ? 1 : 0); return;
            case THROTTLE_UP: s.setThrottle(down ? 1 : 0); return;
            case THROTTLE_DOWN: s.setThrottle(down ? -1 : 0); return;
            case ROLL_LEFT: s.setRoll(down ? -1 : 0); return;
            case ROLL_RIGHT: s.setRoll(down ? 1 : 0); return;
            case PITCH_FWD: s.setPitch(down ? 1 : 0); return;
            case PITCH_BACK: s.setPitch(down ? -1 : 0); return;
            case START_MOTORS:
                // the arm gesture, held with the button
                if (down) {
                    s.setAllNegative();
                } else {
                    s.reset();
                }
                return;
        }
        // The other actions respond only to a short release or a long press, so each press fires
        // once.
        if (eventType != Controller.ButtonEvent.RELEASE_SHORT && eventType != Controller.ButtonEvent.PRESS_LONG) {
            return;
        }
        // Autopilot actions are refused on the ground, with a message.
        if (action.isAutopilot() && !drone.isFlying()) {
            Util.toastResource(R.string.menu_only_inflight);
            return;
        }
        switch (action) {
            case TOGGLE_SPEEDMODE:
                speedMode = !speedMode;
                // The toggles apply to every known controller's sticks, so switching pads keeps
                // the mode.
                for (StickControl c : sticks.values()) {
                    c.setToggled(speedMode);
                }
                break;
            case TOGGLE_CINE:
                cine = !cine;
                for (StickControl c : sticks.values()) {
                    c.setMirrored(cine);
                }
                break;
            case TOGGLE_HEADLESS: setHeadless(!headless); break;
            case TOGGLE_FOLLOW_TERRAIN: drone.setFollowTerrain(!drone.isFollowTerrain()); break;
            case AP_SET_POI: drone.setPoi(drone.getCurrentPos()); break;
            case RTH: setMission(new RthAutopilot(PositionTracker.home)); break;
            case AP_SET_POI_DIALOG: setMission(new SetPoiAutopilot()); break;
            case AP_PANO_360: setMission(drone.isCamMode() ? new Pano360VideoAutopilot() : new Pano360Autopilot()); break;
            case AP_POI_CIRCLE: setMission(new PoiCircleAutopilot()); break;
            case AP_POI_LOCK: setMission(new PoiLockAutopilot()); break;
            case AP_DRONIE: setMission(new DronieAutopilot(false)); break;
            case AP_BOOMERANG: setMission(new DronieAutopilot(true)); break;
            case TOGGLE_SCREEN_REC:
                // as the drawer's Screen recording item: stop the recording, else ask to capture
                Util.postMain(new Runnable() {
                    @Override
                    public void run() {
                        if (!TelloApp.getInstance().stopRecording() && TelloApp.getInstance().getCurrentActivity() instanceof MainActivity) {
                            ((MainActivity) TelloApp.getInstance().getCurrentActivity()).requestScreenCapture();
                        }
                    }
                });
                break;
            default: drone.handleAction(action);
        }
    }

    @Override
    public void onStateChanged(Controller controller, Controller.ConnectionState previousState, Controller.ConnectionState newState) {
    }

    // Reads the chosen master (the on-screen controls when none) and student and their mappings.
    public void reload() {
        Controller onscreen = TelloApp.getInstance().getControllerSource();
        onscreen.addListener(this);
        onscreen.setPriority(Controller.Priority.ONSCREEN);
        setMaster(ControllerManager.getMaster());
        setStudent(ControllerManager.getStudent());
        StickAxis.loadSettings();
        ControllerManager.clearCaches();
    }

    public synchronized void setMaster(Controller master) {
        // A null master falls back to the on-screen controls.
        this.master = choose(this.master, master != null ? master : TelloApp.getInstance().getControllerSource(), Controller.Priority.MASTER);
    }

    public synchronized void setStudent(Controller student) {
        this.student = choose(this.student, student, Controller.Priority.STUDENT);
    }

    private Controller choose(Controller old, Controller c, Controller.Priority priority) {
        // The on-screen controller keeps this listener: reload adds it there anyway, and the
        // controller flies as the fallback.
        if (old != null && old != c && !(old instanceof OnscreenController)) {
            old.removeListener(this);
        }
        if (c != null) {
            c.addListener(this);
            c.setPriority(priority);
            c.setMapAxesToButtons(ControllerManager.hasExtendedButton(c));
            c.connect();
        }
        return c;
    }

    // Releases the hardware controllers when the app shuts down.
    public void disconnectControllers() {
        for (Controller c : new Controller[]{master, student}) {
            if (c != null && !(c instanceof OnscreenController)) {
                c.disconnect();
            }
        }
    }

    private Controller activeHardware() {
        for (Controller c : new Controller[]{master, student}) {
            if (c != null && !(c instanceof OnscreenController) && c.isActive()) {
                return c;
            }
        }
        return null;
    }

    public boolean hasActiveController() {
        return activeHardware() != null;
    }

    // The pad's battery as it reports it; 101 and above mean it reports none.
    public int getBatteryLevel() {
        Controller c = activeHardware();
        // 101 means no active hardware pad.
        return c != null ? c.getBatteryLevel() : 101;
    }

    public boolean isStudentActive() {
        return studentActive;
    }

    // A controller settings page takes the input while shown: no controller flies or acts then.
    public void setSettingsInput(boolean enabled) {
        settingsInput = enabled;
    }

    public void resetInput() {
        for (StickControl s : sticks.values()) {
            s.reset();
        }
        reload();
    }

    /**
     * The flown command, or with true the pilot's own sticks. Never null.
     */
    public StickControl getControls(boolean pilotInput) {
        return pilotInput ? input : output;
    }

    public StickControl getStatus(boolean pilotInput) {
        return getControls(pilotInput);
    }

    public StickControl currentState() {
        return getControls(true);
    }

    /**
     * Headless mode flies pitch and roll in a fixed frame: the heading when it was turned on if
     * the relative setting is on, else the take-off heading.
     */
    public void setHeadless(boolean headless) {
        this.headless = headless;
        // 0 is the take-off heading frame.
        headingOffset = headless && AppPrefs.getHeadlessRelative() ? drone.getYawDeg() : 0;
    }

    public boolean isHeadless() {
        return headless;
    }

    public boolean isHeadingSet() {
        return isHeadless();
    }

    public double getHeadingOffset() {
        return headingOffset;
    }

    // Stops the current mission and starts the new one where it stands.
    public synchronized void setMission(BaseAutopilot mission) {
        // Stops the old mission with no message.
        stopMission(0);
        this.mission = mission;
        // mission must not be null, because activate is called on it.
        mission.activate();
    }

    public void startAutopilot(BaseAutopilot mission) {
        setMission(mission);
    }

    // The current mission while it is active, else null.
    public synchronized BaseAutopilot getMission() {
        // A mission that has disabled itself is dropped here, so later calls see none.
        if (mission != null && !mission.isEnabled()) {
            mission = null;
        }
        return mission;
    }

    public BaseAutopilot getAutopilot() {
        return getMission();
    }

    public boolean hasMission() {
        return getMission() != null;
    }

    public boolean isFlightActive() {
        return hasMission();
    }

    // Returns true when an active mission was stopped; 0 shows no message.
    public synchronized boolean stopMission(int msgRes) {
        // The field is cleared before deactivating, so getMission never returns a mission being
        // stopped.
        BaseAutopilot stopped = mission;
        mission = null;
        // Gives false with no mission, or when deactivate gives false.
        return stopped != null && stopped.deactivate(msgRes);
    }

    public boolean setAutopilotMode(int msgRes) {
        return stopMission(msgRes);
    }
}
