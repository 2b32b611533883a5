/*
 * Keeps yaw and altitude under autopilot control around a point of interest, while pitch, roll and
 * throttle stay with the pilot. The single static distance option is edited through incrementField
 * and decrementField. isConfigFinished records the POI as the reference, and the constructor
 * resets the option to 0 when the drone's POI has moved away from that reference. startStep waits
 * for the heading correction toward the current bearing. runStep never ends the run, so
 * deactivation through yaw input is what stops it.
 */
package com.aldero.tellofpv.autopilot;

import com.aldero.tellofpv.R;
import com.aldero.tellofpv.control.PositionTracker;
import com.aldero.tellofpv.control.StickControl;
import com.aldero.tellofpv.util.Util;

public class PoiLockAutopilot extends PoiAutopilot {
    private static PositionTracker referenceState = null;

    protected static StatusItem[] options = new StatusItem[1];
    static {
        options[0] = new StatusItem(Util.getStringRes(R.string.ap_poi_lock_what));
        // -1 is the lowest value normally allowed by decrementField; -2 only when a pending
        // state and a position reference both exist.
        options[0].setDistance(-1);
    }

    public PoiLockAutopilot() {
        // reset POI
        if (this.getDrone().getPoi() == null || getDrone().getPoi().isAt(referenceState)) {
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
    public boolean hasTimer() {
        return false;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    protected boolean initStep() {

        return true;
    }

    @Override
    protected boolean startStep() {
        // Done once the scaled correction toward the current bearing reports completion; until
        // then startStep returns false.
        return applyScaledCorrection(getBearing());
    }

    @Override
    protected boolean runStep() {
        controlYaw();
        applyAltitude();
        // Always returns false, so the lock holds until something deactivates it.
        return false;
    }

    @Override
    protected boolean isConfigFinished() {
        boolean ok = super.isConfigFinished();
        if (ok) referenceState = getPoi();
        return ok;
    }

    @Override
    public int getLabelRes() {
        return R.string.ap_name_poi_lock;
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
        // Only yaw input ends the lock. Pitch, roll, toggle, mirror and throttle are copied from
        // the pilot's sticks so the pilot can fly around the POI.
        if(status.hasYaw()) {
            deactivate(R.string.ap_user_input);
        }
        getStatus().setPitch(status.getPitch());
        getStatus().setRoll(status.getRoll());
        getStatus().setToggled(status.isEnabled());
        getStatus().setMirrored(status.isMirrored());
        applyThrottle(status);
    }

    @Override
    public void incrementField(int statusLine) {
        if(statusLine == 0) { // distance to POI
            int oldDistance = (Integer)options[0].getValue();
            int newDistance = oldDistance  + (oldDistance < 20 ? 1 : 5);
            options[0].setDistance(newDistance);
            updateStatusText();
        }
    }

    @Override
    public void decrementField(int statusLine) {
        if(statusLine == 0) { // distance to POI
            int oldDistance = (Integer)options[0].getValue();
            int min = Util.hasPendingState() && PositionTracker.hasReference() ? -2 : -1;
            if(oldDistance > min) {
                // Steps by 5 above 20 and by 1 otherwise; the floor depends on min above.
                int newDistance = oldDistance - (oldDistance > 20 ? 5 : 1);
                options[0].setDistance(newDistance);
                updateStatusText();
            }
        }
    }

    @Override
    public String getRunningLabel() {
        return Util.formatResource(R.string.ap_lock_poi, Util.formatDistance(getDistance()));
    }
}
