/*
 * Holds one logged flight: its summary figures, the phone's position and heading reference at
 * takeoff, and its telemetry tuples. FlightLogDatabase.saveFlight writes every field, and
 * findFlight reads them all back. getAllFlights fills only flightId, ts, duration and
 * trueHeadingOffset, and tuples are loaded separately through getTuples.
 */
package com.aldero.tellofpv.flightlog;

import java.util.ArrayList;
import java.util.List;

public class Flight {
    public long flightId;
    public long ts;
    public float distanceCovered; // m
    public float maxSpeed;
    public float maxDistance; // m
    public float maxAlt; // m
    public int duration; // seconds
    public int vpsOffDuration; // seconds
    public int battStart;
    public int battEnd;
    public double phoneLat, phoneLng, phoneAlt; // positions when flight starts
    /**
     * FlightDetailFragment treats a trueHeadingOffset of exactly 0 as "true heading unknown",
     * which disables the map, KML and north-up display for the flight.
     */
    public double trueHeadingOffset, headingTakeoff; // deg
    public double phoneN, phoneE; // positions when flight starts
    public int result;

    /**
     * Starts empty; saveFlight stamps each entry with the new flight id before inserting it, and
     * FlightDetailFragment replaces the list with the result of getTuples.
     */
    public List<FlightTuple> tuples = new ArrayList<FlightTuple>();

    @Override
    public String toString() {
        return "Flight{" +
                "flightId=" + flightId +
                ", ts=" + ts +
                ", distanceCovered=" + distanceCovered +
                ", maxSpeed=" + maxSpeed +
                ", maxDistanceFromHome=" + maxDistance +
                ", maxAlt=" + maxAlt +
                ", duration=" + duration +
                ", vpsOffDuration=" + vpsOffDuration +
                ", battStart=" + battStart +
                ", battEnd=" + battEnd +
                ", phoneLat=" + phoneLat +
                ", phoneLng=" + phoneLng  +
                ", phoneAlt=" + phoneAlt +

                ", trueHeadingOffset=" + trueHeadingOffset +
                ", headingTakeoff=" + headingTakeoff +
                ", phoneN=" + phoneN +
                ", phoneE=" + phoneE +

                ", result='" + result + '\'' +

                '}';
    }
}
