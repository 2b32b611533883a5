/*
 * Lists every action a user can bind to a control, each with a label string resource and three
 * flags that describe when and how it applies. The flags are passed in the order requireFlight,
 * autopilot, stickControl, which differs from the order the fields are declared, so new entries
 * must follow the constructor. Entries are grouped: general and camera actions, stick-control
 * actions, flight-only autopilot actions, and TOGGLE_CINE at the end.
 * ActionController.handleAction acts on only some of these values.
 */
package com.aldero.tellofpv.control;

import com.aldero.tellofpv.R;
import com.aldero.tellofpv.util.Countable;

public enum TelloAction implements Countable {
    /**
     * The first block holds general and camera actions; START_MOTORS through TOGGLE_CAM_CONTINUOUS
     * are marked as needing flight while the rest are not.
     */
    TOGGLE_SPEEDMODE(R.string.telloaction_TOGGLE_SPEEDMODE, false, false, false),
    START_MOTORS(R.string.telloaction_START_MOTORS, true, false, false),
    TAKEOFF_LAND(R.string.telloaction_TAKEOFF_LAND, true, false, false),
    THROW_TAKEOFF_HAND_LAND(R.string.telloaction_THROW_TAKEOFF_HAND_LAND, true, false, false),
    SHUTTER(R.string.telloaction_SHUTTER, true, false, false),
    SELF_TIMER(R.string.telloaction_SELF_TIMER, true, false, false),
    TOGGLE_CAM_CONTINUOUS(R.string.telloaction_TOGGLE_CAM_CONTINUOUS, true, false, false),
    TOGGLE_CAM_MODE(R.string.telloaction_TOGGLE_CAM_MODE, false, false, false),
    CAM_MODE_PHOTO(R.string.telloaction_CAM_MODE_PHOTO, false, false, false),
    CAM_MODE_VIDEO(R.string.telloaction_CAM_MODE_VIDEO, false, false, false),
    INC_EXPOSURE(R.string.telloaction_INC_EXPOSURE, false, false, false),
    DEC_EXPOSURE(R.string.telloaction_DEC_EXPOSURE, false, false, false),
    INC_BITRATE(R.string.telloaction_INC_BITRATE, false, false, false),
    DEC_BITRATE(R.string.telloaction_DEC_BITRATE, false, false, false),
    TOGGLE_SCREEN_REC(R.string.telloaction_TOGGLE_SCREEN_REC, false, false, false),

    /**
     * Stick-control actions: only these have the last flag set, and none need flight or the
     * autopilot.
     */
    RATE_LIMIT(R.string.telloaction_RATE_LIMIT, false, false, true),
    RATE_BOOST(R.string.telloaction_RATE_BOOST, false, false, true),
    YAW_LEFT(R.string.telloaction_YAW_LEFT, false, false, true),
    YAW_RIGHT(R.string.telloaction_YAW_RIGHT, false, false, true),
    THROTTLE_UP(R.string.telloaction_THROTTLE_UP, false, false, true),
    THROTTLE_DOWN(R.string.telloaction_THROTTLE_DOWN, false, false, true),
    ROLL_LEFT(R.string.telloaction_ROLL_LEFT, false, false, true),
    ROLL_RIGHT(R.string.telloaction_ROLL_RIGHT, false, false, true),
    PITCH_FWD(R.string.telloaction_PITCH_FWD, false, false, true),
    PITCH_BACK(R.string.telloaction_PITCH_BCK, false, false, true),
    PANIC(R.string.telloaction_PANIC, false, false, true),

    /**
     * From here to TOGGLE_HEADCONTROL every entry both needs flight and is marked as autopilot,
     * flips included.
     */
    RTH(R.string.telloaction_RTH, true, true, false),
    SET_NEW_HOME(R.string.telloaction_SET_NEW_HOME, true, true, false),

    AP_SET_POI_DIALOG(R.string.telloaction_SET_POI_DIALOG, true, true, false),
    AP_SET_POI(R.string.telloaction_SET_POI, true, true, false),
    AP_PANO_360(R.string.telloaction_PANO360, true, true, false),
    AP_POI_CIRCLE(R.string.telloaction_AP_POI_CIRCLE, true, true, false),
    AP_POI_LOCK(R.string.telloaction_AP_POI_LOCK, true, true, false),
    AP_DRONIE(R.string.telloaction_AP_DRONIE, true, true, false),
    AP_BOOMERANG(R.string.telloaction_AP_BOOMERANG, true, true, false),
    FLIP_FWD(R.string.telloaction_FLIP_FWD, true, true, false),
    FLIP_BACK(R.string.telloaction_FLIP_BACK, true, true, false),
    FLIP_L(R.string.telloaction_FLIP_L, true, true, false),
    FLIP_R(R.string.telloaction_FLIP_R, true, true, false),
    FLIP_FL(R.string.telloaction_FLIP_FL, true, true, false),
    FLIP_BL(R.string.telloaction_FLIP_BL, true, true, false),
    FLIP_FR(R.string.telloaction_FLIP_FR, true, true, false),
    FLIP_BR(R.string.telloaction_FLIP_BR, true, true, false),
    TOGGLE_HEADLESS(R.string.telloaction_TOGGLE_HEADLESS, true, true, false),
    TOGGLE_FOLLOW_TERRAIN(R.string.telloaction_FOLLOWTERRAIN, true, true, false),
    TOGGLE_HEADCONTROL(R.string.telloaction_TOGGLE_HEADCONTROL, true, true, false),

    /**
     * The last entry sets none of the three flags.
     */
    TOGGLE_CINE(R.string.telloaction_TOGGLE_CINE, false, false, false);

    /**
     * Set once per constant by the constructor and read through the accessors below.
     */
    private final boolean stickControl;
    private final boolean autopilot;
    private final boolean requiresFlight;
    private int labelRes;

    /**
     * Maps the parameters to fields by name, not by position, so the second argument becomes
     * requiresFlight and the last one stickControl.
     */
    TelloAction(int textResourceId, boolean requireFlight, boolean autopilot, boolean stickControl) {
        this.labelRes = textResourceId;
        this.stickControl = stickControl;
        this.autopilot = autopilot;
        this.requiresFlight = requireFlight;
    }

    public boolean isStickControl() {
        return stickControl;
    }

    public boolean isAutopilot() {
        return autopilot;
    }

    /**
     * Reports the requireFlight constructor flag under a different name.
     */
    public boolean isFlightAction() {
        return requiresFlight;
    }

    /**
     * Returns the label string resource id.
     */
    @Override
    public int getLabelRes() {
        return labelRes;
    }
}
