/*
 * Base for autopilots that fly relative to a point of interest. configure shows, and
 * isConfigFinished applies, a POI choice taken from status field 0. The value -2 means the phone,
 * -1 the home point, 0 the stored POI, and any other value a spot that distance away. setPoi
 * stores the starting geometry. processState refreshes distance, bearing and the bearing change
 * before the base class runs each tick. Subclasses then steer with controlYaw, applyAltitude and
 * applyThrottle, and getName builds a debug line from the same state.
 */
package com.aldero.tellofpv.autopilot;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.R;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.control.PositionTracker;
import com.aldero.tellofpv.control.StickControl;
import com.aldero.tellofpv.util.Util;

/**
 * Action on point of interest. Base class.
 */
public abstract class PoiAutopilot extends BaseAutopilot {
    // position of interest
    private PositionTracker poi;
    // initial distance and bearing from poi
    private double initialDistance, initialBearing, distance, bearing, lastBearing, bearingDelta, rotateRate = 0;
    private long lastRotateTime;
    private double avgRotateSpeed = 0;

    // target altitude
    private float altitude;
    private float rate;
    private double targetHeight;
    // smoothed rate
    private float smoothedRate;
    // last yaw control rate
    private float lastYawRate = 0;
    // by default, hold altitude
    private boolean holdAltitude = true;

    // converts degrees into rate
    private float smoothValue(double value) {
        // Example: a 40-degree heading error gives 0.5 while the stick is enabled and 1.0 while it
        // is not; controlYaw later clamps the result.
        return ((float)value / (getStatus().isEnabled() ? 80 : 40));
    }

    ////////////////////////////////////////////////// getters

    public PositionTracker getPoi() {
        return poi;
    }
    double getInitialDistance() {
        return initialDistance;
    }
    double getInitialBearing() {
        return initialBearing;
    }
    double getDistance() {
        return distance;
    }
    double getBearing() {
        return bearing;
    }

    double getTargetHeight() {
        return targetHeight;
    }

    ////////////////////////////////////////////////// application of settings

    // turns the drone to face the poi
    protected void controlYaw() {
        if (distance > 0.2f) {
            StickControl stick = getStatus();
            // Bearing change per second since the last call; e.g. 2 degrees over 100 ms gives 20.
            // On the first call lastRotateTime is 0, so the rate is near zero.
            rotateRate = bearingDelta * 1000 / (System.currentTimeMillis() - lastRotateTime) ;
            avgRotateSpeed += normalize(rotateRate, stick.isEnabled());
            // Averaging the old and new values halves the weight of each older sample.
            avgRotateSpeed /= 2.0;
            lastRotateTime = System.currentTimeMillis();
            // The heading error turns the nose toward the POI, and the average rotation speed adds
            // a lead for the drone's motion around it.
            rate = (float) (smoothValue(headingError(bearing)) + avgRotateSpeed);
            rate = clampSymmetricFloat(rate, stick.isEnabled() ? 0.6f : 0.9f);
            // Low-pass filter: with smoothedRate at 0 and rate at 0.5, the output goes 0.1, then
            // 0.18, and so on.
            smoothedRate += (rate - smoothedRate) * 0.2f;
            stick.setYaw(smoothedRate);
        } else {
            // Within 0.2 m the bearing is not refreshed, so the yaw is stopped.
            getStatus().setYaw(0);
        }
    }

    // if altitude is locked, move up/down
    protected void applyAltitude() {
        if (holdAltitude) {
            // Only runs while altitude hold is on; applyThrottle sets the held altitude.
            applyCorrection(altitude);
        }
    }

    @Override
    public void processState() {
        lastBearing = bearing;

        // compute bearing and distance; when too close, the bearing is left as is
        distance = PositionTracker.drone.distanceTo(poi);
        if (distance > 0.2f) {
            bearing = PositionTracker.drone.bearingTo(poi);
            bearingDelta = bearing - lastBearing;
            // Wraps the change into ±180; e.g. 350 to 10 gives -340, which becomes +20.
            if (bearingDelta > 180) bearingDelta -= 360;
            else if (bearingDelta < -180) bearingDelta += 360;
        }

        super.processState();
    }

    // sets the poi and takes the initial distance, bearing and altitude
    public void setPoi(PositionTracker poi) {
        this.poi = poi;
        initialDistance = distance = PositionTracker.drone.distanceTo(poi);
        lastBearing = initialBearing = bearing = PositionTracker.drone.bearingTo(poi);
        altitude = getDrone().getAltitude();
        // Example: 10 m relative altitude at 20 m distance gives a target height of 10 - 4.4 = 5.6
        // m.
        targetHeight = getDrone().getRelativeAltitude() - getDistance() * 0.22;
    }

    @Override
    protected void configure() {
        updateStatusText();
    }

    protected void updateStatusText() {
        final Object value = getStatusFields()[0].getValue();
        // Field value -2 is the phone, -1 home, 0 the stored POI, and any other value a distance
        // in the spot ahead.
        switch ((Integer) value) {
            case -2:
                // distance to phone
                getDrone().getDistanceTo(PositionTracker.phone);
                getStatusFields()[0].setTextAndValue(
                        Util.getStringRes(
                            TelloApp.getInstance().getApiClient().isReliable() ? R.string.ap_poi_vgps_pos : R.string.ap_poi_vgps_nopos
                        ), -2);
                break;

            case -1:
                // distance to home point
                double dist = getDrone().getDistanceToHome();
                getStatusFields()[0].setTextAndValue(
                        dist > 1 ?
                                (AppPrefs.getImperialUnits() ? Util.formatResource(R.string.ap_poi_home_dist_imperial, Util.metersToFeet(dist)) :
                                Util.formatResource(R.string.ap_poi_home_dist_metric, dist)) : Util.getStringRes(R.string.ap_poi_home_dist_close)
                        , -1);
                break;

            case 0:
                // distance to POI
                dist = getDrone().getDistanceTo(getDrone().getPoi());
                getStatusFields()[0].setTextAndValue(
                        getDrone().hasPoi() ? (dist > 1 ?
                                AppPrefs.getImperialUnits() ? Util.formatResource(R.string.ap_poi_poi_dist_imperial, Util.metersToFeet(dist)) : Util.formatResource(R.string.ap_poi_poi_dist_metric, dist) :
                                Util.getStringRes(R.string.ap_poi_poi_dist_close)) : Util.getStringRes(R.string.ap_poi_poi_notset)
                        , 0);
                break;

            default:
                //  configurable distance
                int distance = (Integer) getStatusFields()[0].getValue();
                getStatusFields()[0].setDistance(distance);
        }
    }

    @Override
    protected boolean isConfigFinished() {
        // check if given POI is ok and set as base
        final Object value = getStatusFields()[0].getValue();
        // Each case either sets the POI and returns true, or shows a toast and falls through to
        // deactivate(0).
        switch ((Integer) value) {
            case -2:
                if (TelloApp.getInstance().getApiClient().isReliable()) {
                    setPoi(PositionTracker.phone);
                    return true;
                } else {
                    Util.toastResource(R.string.gps_nofix);
                }
                break;

            case -1:
                // At least 1 m is required; a closer POI makes bearing and orbit geometry
                // unusable.
                if (getDrone().getDistanceToHome() >= 1) {
                    setPoi(getDrone().getHomePos());
                    return true;
                } else Util.toastResource(R.string.ap_poi_too_close_msg);
                break;

            case 0:
                if (getDrone().hasPoi()) {
                    if (getDrone().getDistanceTo(getDrone().getPoi()) >= 1) {
                        setPoi(getDrone().getPoi());
                        return true;
                    } else Util.toastResource(R.string.ap_poi_too_close_msg);
                } else Util.toastResource(R.string.ap_poi_poi_notset_msg);
                break;

            default:
                // configurable distance
                moveAroundPoi((Integer) getStatusFields()[0].getValue());
                return true;
        }

        deactivate(0);
        return false;
    }

    /**
     * Uses the same 0.22 factor per metre as the target height in setPoi.
     */
    public void moveAroundPoi(int distance) {
        // translate our position around poi
        setPoi(getDrone().getCurrentPos().withOffset("POI-AP", distance, getDrone().getYawDeg(), -distance * 0.22));
    }

    @Override
    public boolean deactivate(int message) {
        return super.deactivate(message);
    }

    // apply throttle. Steady altitude unless holdAltitude is set to false
    void applyThrottle(StickControl stick) {
        boolean newHoldAltitude;

        // Pilot throttle passes straight through and releases the altitude hold.
        if (stick.getThrottle() != 0) {
            getStatus().setThrottle(stick.getThrottle());
            newHoldAltitude = false;
        } else {
            // On release, the current altitude is captured once as the new hold target, so the
            // drone stays where the pilot let go.
            if (holdAltitude) return;
            newHoldAltitude = true;
            altitude = getDrone().getAltitude();
            getStatus().setThrottle(0);
        }

        holdAltitude = newHoldAltitude;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + getName();
    }

    ///////////////////////////////////////////////////////////// text updates

    @Override
    public String getName() {
        double h = headingError(bearing);
        float cur = getStatus().getYaw();
        float yawCorrection = smoothValue(h);
        // getName has a side effect: it updates lastYawRate, so the "x" mark compares against the
        // previous call, not the previous tick.
        boolean changedRate = Math.abs(lastYawRate - cur) > 0.05f;
        lastYawRate = cur;
        String text = Util.formatString("\n Dist %.1fm Dir %.1f TT: %.2f ROT: %.2f Y:%.2f (YTT %.2f ROTF %.2f %s)", distance, bearing, h, rotateRate, cur, yawCorrection, avgRotateSpeed, changedRate ? "x":"");

        return "AP " + Util.getStringRes(getLabelRes()) +
                " " + poi +
                text;
    }
}
