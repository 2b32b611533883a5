/*
 * Places a POI ahead of the drone as a one-shot action. When started, it offsets the drone's
 * current position by the configured distance along its current yaw and stores that as the drone's
 * POI; runStep then returns at once. The static distance option defaults to 5, steps by 1 below 20
 * and by 5 from 20 up, and never goes below 1.
 */
package com.aldero.tellofpv.autopilot;

import com.aldero.tellofpv.R;
import com.aldero.tellofpv.control.StickControl;
import com.aldero.tellofpv.util.Util;

public class SetPoiAutopilot extends BaseAutopilot {
    private static StatusItem[] options = new StatusItem[1];

    static {
        options[0] = new StatusItem(Util.getStringRes(R.string.ap_distance));
        options[0].setDistance(5);
    }

    public SetPoiAutopilot() {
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
        // The distance option's value is read here, when the step starts, so later edits affect
        // only the next activation.
        int distance = (Integer)options[0].getValue();
        getDrone().setPoi(getDrone().getCurrentPos().withOffset("POI", distance, getDrone().getYawDeg(), 0d));
        return true;
    }

    @Override
    protected boolean runStep() {
        // Nothing runs continuously; the POI was already set in startStep.
        return true;
    }



    @Override
    public String getName() {
        return "SetPoi-AP";
    }

    @Override
    public int getLabelRes() {
        return R.string.ap_name_poi_set;
    }

    @Override
    protected boolean stopStep() {
        return true;
    }

    @Override
    void onFinished() {
        deactivate(0);
    }

    @Override
    public StatusItem[] getStatusFields() {
        return options;
    }

    @Override
    public void applyStatus(StickControl status) {
    }

    @Override
    public void incrementField(int statusLine) {
        if(statusLine == 0) { // distance to POI
            int oldDistance = (Integer)options[0].getValue();
            int newDistance = oldDistance  + (oldDistance < 20 ? 1 : 5);
            options[0].setDistance(newDistance);
        }
    }

    @Override
    public void decrementField(int statusLine) {
        if(statusLine == 0) { // distance to POI
            int oldDistance = (Integer)options[0].getValue();
            int newDistance = oldDistance - (oldDistance > 20 ? 5 : 1) ;
            // Floor of 1 keeps the POI from being placed on or behind the drone.
            options[0].setDistance(newDistance < 1 ? 1 : newDistance);
        }
    }

    @Override
    public String getRunningLabel() {
        return "";
    }

    @Override
    public boolean hasTimer() {
        return false;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " " + getName();
    }

}
