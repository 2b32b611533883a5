/*
 * Collects statistics for one flight from drone state callbacks and saves them when the flight
 * ends. onModeChanged marks takeoff by storing the start battery, time and heading. It ends the
 * flight when the drone lands or the link drops while it is airborne. While flying with a usable
 * position, onPositionUpdate raises the maxima and, at most about once a second, appends a
 * FlightTuple and adds path distance. finishFlight copies the fields into a Flight and resets
 * them. It then posts the Flight to Util.postBackground, where persistFlight folds it into the
 * AppPrefs totals and passes it to the flight logger.
 */
package com.aldero.tellofpv.flightlog;

import android.util.Log;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.control.ActionController;
import com.aldero.tellofpv.control.DroneState;
import com.aldero.tellofpv.control.PositionTracker;
import com.aldero.tellofpv.util.ErrorLogger;
import com.aldero.tellofpv.util.Util;

import java.util.ArrayList;
import java.util.List;

public class FlightRecorder implements ActionController.StateListener {
    long startTime, endTime;
    /**
     * minBattery starts at 100 and is lowered only in finishFlight, so it ends up holding the
     * battery reading at the end of the flight.
     */
    int startBattery = 0, minBattery = 100;
    int flightSeconds;
    /**
     * distanceBase holds the path length from before the last NEW_HOMEPOS event, and
     * distanceTravelled holds the length since then. Their sum is the flight's distance.
     */
    private float maxSpeed, maxAltitude, maxDistance, distanceTravelled, distanceBase;
    private double heading;
    /**
     * The point from which travelled distance is measured. It stays null until the first sample
     * and is cleared when a flight finishes.
     */
    private PositionTracker.GeoSample positionRef = null;
    private PositionTracker positionTracker = PositionTracker.drone;
    /**
     * Wall-clock time in milliseconds before which no new sample is taken. The value 0 lets the
     * first qualifying update sample at once.
     */
    private long nextSampleTime = 0;
    private List<FlightTuple> tuples = new ArrayList<>();


    public FlightRecorder() {
        Log.i("FlightRecorder", "FlightRecorder: constructor");
    }

    /**
     * Each pref is read, combined with the flight and written back: maxima through Math.max,
     * totals by addition, and the count by one. For example, a stored total of 120.5 plus a flight
     * of 30 becomes 150.5. Any failure, including in saveFlight, goes to ErrorLogger rather than
     * propagating.
     */
    private void persistFlight(final Flight flight) {
        try {
            AppPrefs.setFloat(AppPrefs.PrefKey.ALL_FLIGHTS_DISTANCE_COVERED_MAX, Math.max(AppPrefs.getFloat(AppPrefs.PrefKey.ALL_FLIGHTS_DISTANCE_COVERED_MAX, 0), flight.distanceCovered));
            AppPrefs.setFloat(AppPrefs.PrefKey.ALL_FLIGHTS_DISTANCE_COVERED_TOTAL, AppPrefs.getFloat(AppPrefs.PrefKey.ALL_FLIGHTS_DISTANCE_COVERED_TOTAL, 0) + flight.distanceCovered);
            AppPrefs.setFloat(AppPrefs.PrefKey.ALL_FLIGHTS_MAXSPEED, Math.max(flight.maxSpeed, AppPrefs.getFloat(AppPrefs.PrefKey.ALL_FLIGHTS_MAXSPEED, 0)));
            AppPrefs.setFloat(AppPrefs.PrefKey.ALL_FLIGHTS_MAXDISTANCE, Math.max(flight.maxDistance, AppPrefs.getFloat(AppPrefs.PrefKey.ALL_FLIGHTS_MAXDISTANCE, 0)));
            AppPrefs.setInt(AppPrefs.PrefKey.ALL_FLIGHTS_FLIGHT_TIME_MAX, Math.max(AppPrefs.getIntPref(AppPrefs.PrefKey.ALL_FLIGHTS_FLIGHT_TIME_MAX, 0), flight.duration));
            AppPrefs.setInt(AppPrefs.PrefKey.ALL_FLIGHTS_FLIGHT_TIME_TOTAL, AppPrefs.getIntPref(AppPrefs.PrefKey.ALL_FLIGHTS_FLIGHT_TIME_TOTAL, 0) + flight.duration);
            AppPrefs.setInt(AppPrefs.PrefKey.ALL_FLIGHTS_FLIGHT_COUNT, AppPrefs.getIntPref(AppPrefs.PrefKey.ALL_FLIGHTS_FLIGHT_COUNT, 0) + 1);
            AppPrefs.setInt(AppPrefs.PrefKey.ALL_FLIGHTS_VPS_OFF_SECONDS, AppPrefs.getIntPref(AppPrefs.PrefKey.ALL_FLIGHTS_VPS_OFF_SECONDS, 0) + flight.vpsOffDuration);
            TelloApp.getInstance().getFlightLogger().saveFlight(flight);
        } catch (Throwable th) {
            ErrorLogger.reportError(th);
        }
    }

    /**
     * startTime, heading and positionRef are not cleared here. startTime and heading are set again
     * at the next takeoff, and finishFlight nulls positionRef itself. tuples gets a fresh list
     * instead of clear(), because the old list now belongs to the Flight waiting to be saved.
     */
    private void reset() {
        maxSpeed = 0;
        maxAltitude = 0;
        maxDistance = 0;
        distanceTravelled = 0;
        distanceBase = 0;
        endTime = 0;
        minBattery = 100;
        startBattery = 0;
        flightSeconds = 0;
        nextSampleTime = 0;
        tuples = new ArrayList<>();
    }

    /**
     * Returns only the distance since the last home reset, without distanceBase.
     */
    public float getDistance() {
        return distanceTravelled;
    }

    @Override
    public void onStatusUpdate(ActionController actionController) {
    }

    /**
     * Does nothing unless at least one sample was recorded, so a flight that never produced a
     * usable position sample is not saved. The callers pass 0 for a landing and 1 for a lost link.
     */
    public void finishFlight(final ActionController controller, int result) {
        if (tuples.size() > 0) {
            try {
                minBattery = Math.min(minBattery, controller.getBatteryPercent());
                endTime = System.currentTimeMillis();
                flightSeconds = (int) (controller.getFlightTimeMs() / 1000);
                this.positionRef = null;
                final Flight flight = new Flight();
                flight.battEnd = minBattery;
                flight.battStart = startBattery;
                flight.maxAlt = maxAltitude;
                flight.distanceCovered = distanceBase + distanceTravelled;
                // The elapsed milliseconds are divided by 1000, e.g. 125400 ms gives 125 s.
                flight.duration = (int) (endTime - startTime) / 1000;
                flight.maxDistance = maxDistance;
                flight.ts = startTime;
                flight.maxSpeed = maxSpeed;
                // The controller's flight time in whole seconds is stored as the flight's
                // vpsOffDuration.
                flight.vpsOffDuration = flightSeconds;
                flight.headingTakeoff = heading;
                flight.result = result;
                // phone position is only stored when a reference location is known
                if (PositionTracker.hasReference()) {
                    flight.phoneLat = PositionTracker.referenceLocation.getLatitude();
                    flight.phoneLng = PositionTracker.referenceLocation.getLongitude();
                    flight.phoneAlt = PositionTracker.referenceLocation.getAltitude();
                    flight.trueHeadingOffset = PositionTracker.referenceHeading;
                    flight.phoneN = PositionTracker.reference.getLatitude();
                    flight.phoneE = PositionTracker.reference.getLongitude();
                }
                // The sample list is handed to the Flight, and reset() replaces the field, so
                // later samples cannot land in this flight.
                flight.tuples = tuples;
                reset();
                // Persisting is posted after reset(), so the recorder's fields are already clear
                // for the next flight while the save is pending.
                Util.postBackground(new Runnable() {
                    @Override
                    public void run() {
                        persistFlight(flight);
                    }
                });
            } catch (Throwable th) {
                ErrorLogger.reportError(th);
            }
        }
    }

    @Override
    public void onModeChanged(ActionController controller, DroneState.Event evt) {
        switch (evt) {
            // Folds the current leg into the base, so the total distance still counts everything
            // flown before the home position changed.
            case NEW_HOMEPOS:
                distanceBase += distanceTravelled;
                distanceTravelled = 0;
                break;
            case FLYING:
                // FLYING arrives for both takeoff and landing, and isFlying() tells them apart.
                if (controller.isFlying()) {
                    startBattery = controller.getBatteryPercent();
                    startTime = System.currentTimeMillis();
                    heading = controller.getHeadingDeg();
                } else {
                    finishFlight(controller, 0);
                }
                break;
            case CONNECTION:
                // A lost link while airborne ends the flight with result 1. If a FLYING event
                // later reports landing, finishFlight finds the list emptied by reset() and saves
                // nothing a second time.
                if (!controller.isLinkReady() && controller.isFlying()) {
                    finishFlight(controller, 1);
                }
        }
    }

    @Override
    public void onAttitudeUpdate(ActionController actionController) {
    }

    @Override
    public void onPositionUpdate(ActionController controller) {
        // Samples and maxima are taken only in steady flight with a usable position, and not
        // during takeoff or hand landing.
        if (controller.isFlying() && controller.isPositionUsable() && !controller.isHandLanding() && !controller.isTakingOff()) {
            controller.poll();
            maxSpeed = Math.max(maxSpeed, controller.getHSpeed());
            maxAltitude = Math.max(maxAltitude, controller.getAltitude());
            maxDistance = (float) Math.max(maxDistance, controller.getDistanceToHome());
            // Throttles samples to roughly one per second, since nextSampleTime is set one second
            // ahead after each sample.
            if (System.currentTimeMillis() > nextSampleTime) {
                if (positionRef == null) {
                    positionRef = positionTracker.getPosition();
                }
                // Distance is added only once the drone is more than 1 from the reference point,
                // and the reference then moves to the current position. Slow drift still adds up:
                // at 0.4 per sample, the third sample is 1.2 away and adds 1.2.
                if (positionTracker.distanceTo(positionRef) > 1) {
                    distanceTravelled += positionTracker.distanceTo(positionRef);
                    positionRef = positionTracker.getPosition();
                }
                FlightTuple tuple = new FlightTuple();
                tuple.timestamp = System.currentTimeMillis();
                tuple.positionN = positionTracker.getLatitude();
                tuple.positionE = positionTracker.getLongitude();
                tuple.positionAlt = positionTracker.getAltitude();
                tuple.battery = controller.getBatteryPercent();
                tuple.speedH = controller.getHSpeed();
                tuple.speedV = controller.getVSpeed();
                tuple.wifi = controller.getWifiStrength();
                // The gate above requires a usable position, so every stored sample has vpsOn set
                // to true.
                tuple.vpsOn = controller.isPositionUsable();
                tuple.heading = controller.getHeadingDeg();
                tuples.add(tuple);
                nextSampleTime = System.currentTimeMillis() + 1000;
            }
        }
    }
}
