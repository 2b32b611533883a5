/*
 * Plain record of one flight sample holding position, battery, speeds, wifi, VPS flag and heading.
 * getPosition builds a new GeoSample from the stored position and timestamp on each call, and
 * toString lists every field for logging.
 */
package com.aldero.tellofpv.flightlog;

import com.aldero.tellofpv.control.PositionTracker;

public class FlightTuple {
    public long flightId, tupleId, timestamp;
    public double positionN, positionE, positionAlt;
    public double heading;
    public int battery, wifi;
    public PositionTracker.GeoSample getPosition() {
        return new PositionTracker.GeoSample(positionN, positionE, positionAlt, timestamp);
    }
    public float speedH, speedV;
    public boolean vpsOn;
    public FlightTuple() {
    }
    public String toString(){
        return "FlightTuple{"+
                "flightId="+flightId+
                ", tupleId="+tupleId+
                ", ts="+timestamp+
                ", positionN="+positionN+
                ", positionE="+positionE+
                ", positionAlt="+positionAlt+
                ", batt="+battery+
                ", speedH="+ speedH+
                ", speedV="+ speedV+
                ", wifi="+wifi+
                ", vpsOn="+vpsOn+
                ", heading="+heading+
                "}" ;
    }
}
