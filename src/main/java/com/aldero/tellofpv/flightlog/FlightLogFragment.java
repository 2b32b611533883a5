/*
 * Builds the flight statistics screen from totals and records that FlightRecorder keeps in
 * AppPrefs. Two text views are filled when the view is created: one with lifetime totals (flight
 * count, summed flight time, distance, and the seconds stored under the VPS-off key) and one with
 * single-flight bests. Values are read once, so the screen shows whatever has been persisted up to
 * that moment. Times are stored as whole seconds and split by the three helpers below.
 */
package com.aldero.tellofpv.flightlog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.R;
import com.aldero.tellofpv.util.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class FlightLogFragment extends Fragment {
    DateFormat dateFormat = new SimpleDateFormat(Util.getStringRes(R.string.sdf_date_time_long));

    /**
     * Seconds within the minute, e.g. 3725 s gives 5.
     */
    private int seconds(int time) {
        return time % 60;
    }

    /**
     * Minutes within the hour: 3725 % 3600 = 125, then 125 / 60 = 2.
     */
    private int minutes(int time) {
        return time % (60 * 60) / 60;
    }

    /**
     * Whole hours, not wrapped at 24: 3725 / 3600 = 1.
     */
    private int hours(int time) {
        return time / 3600;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vg = inflater.inflate(R.layout.flightlog_records, container, false);

        TextView txtAll = vg.findViewById(R.id.txtAllFlights);
        TextView txtRecords = vg.findViewById(R.id.txtRecords);

        // Each read defaults to 0, so before any flight has been saved the screen shows zeros.
        float distTotal = AppPrefs.getFloat(AppPrefs.PrefKey.ALL_FLIGHTS_DISTANCE_COVERED_TOTAL, 0);
        int timeTotal = AppPrefs.getIntPref(AppPrefs.PrefKey.ALL_FLIGHTS_FLIGHT_TIME_TOTAL, 0);
        int countTotal = AppPrefs.getIntPref(AppPrefs.PrefKey.ALL_FLIGHTS_FLIGHT_COUNT, 0);
        int vpsOffTotal = AppPrefs.getIntPref(AppPrefs.PrefKey.ALL_FLIGHTS_VPS_OFF_SECONDS, 0);

        // The argument order must match the placeholders in the log_all string resource.
        txtAll.setText(Util.formatString(getContext().getString(R.string.log_all), countTotal, hours(timeTotal), minutes(timeTotal), seconds(timeTotal), Util.formatDistance(distTotal), hours(vpsOffTotal), minutes(vpsOffTotal), seconds(vpsOffTotal)));

        float distMax = AppPrefs.getFloat(AppPrefs.PrefKey.ALL_FLIGHTS_DISTANCE_COVERED_MAX, 0);
        float speedMax = AppPrefs.getFloat(AppPrefs.PrefKey.ALL_FLIGHTS_MAXSPEED, 0);
        float distanceMax = AppPrefs.getFloat(AppPrefs.PrefKey.ALL_FLIGHTS_MAXDISTANCE, 0);
        int timeMax = AppPrefs.getIntPref(AppPrefs.PrefKey.ALL_FLIGHTS_FLIGHT_TIME_MAX, 0);
        // The argument order must match log_records, which takes only minutes and seconds for the
        // longest flight.
        txtRecords.setText(Util.formatString(getContext().getString(R.string.log_records), minutes(timeMax), seconds(timeMax), Util.formatSpeed(speedMax), Util.formatDistance(distanceMax), Util.formatDistance(distMax)));
        return vg;
    }
}
