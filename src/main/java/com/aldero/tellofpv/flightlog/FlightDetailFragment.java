/*
 * Shows one stored flight. onCreate loads the flight and its tuples from the app's flight logger
 * using the "item_id" argument, and onCreateView fills the layout with a plot, summary text and
 * the offset from first to last sample. When trueHeadingOffset is nonzero, tuple positions are
 * projected to geographic locations through flightPositionFrom and shown as distance, bearing and
 * compass point; otherwise the direction is given relative to the takeoff heading. Buttons delete
 * the flight after confirmation, open the last position in maps, or share the flight, and any
 * failure in either lifecycle callback is reported to ErrorLogger.
 */
package com.aldero.tellofpv.flightlog;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.aldero.tellofpv.R;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.control.PositionTracker;
import com.aldero.tellofpv.util.ErrorLogger;
import com.aldero.tellofpv.util.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A fragment showing the details of a single logged flight.
 */
public class FlightDetailFragment extends Fragment
{
    /**
     * Formats flight.ts for the toolbar title; the pattern is read from a string resource when the
     * fragment is instantiated.
     */
    DateFormat dateFormat = new SimpleDateFormat(Util.getStringRes(R.string.sdf_date_time_long));

    /**
     * Null until onCreate finds a matching flight; onCreateView checks for null before filling the
     * plot and the text.
     */
    private Flight flight;

    /**
     * Turns a tuple's local position into a geographic Location by combining the phone's takeoff
     * N/E anchor, its takeoff latitude and longitude, the true heading offset and the sample in
     * PositionTracker.projectLocation. Callers use it only when trueHeadingOffset is nonzero.
     */
    private Location flightPositionFrom(Flight f, PositionTracker.GeoSample sample) {
        // Create a PositionTracker representing actual path of the flight (as saved in the database)
        PositionTracker ptHistory = new PositionTracker("fl_ref", f.phoneN, f.phoneE, 0, false);
        // Initialize starting position from the flight log header and copy the rest from the input
        Location l = new Location("flightlog");
        l.setLatitude(f.phoneLat);
        l.setLongitude(f.phoneLng);
        return PositionTracker.projectLocation(l, ptHistory, f.trueHeadingOffset, sample);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the returned view is added to the container by the
        // fragment's host.
        View rootView = inflater.inflate(R.layout.flightlog_flight, container, false);

        try {
            MapPlotView viewFlightGps = rootView.findViewById(R.id.viewPlotFlight);

            if(flight != null) {
                viewFlightGps.setFlight(flight);
                // enables KML view if GPS is supported
                viewFlightGps.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A zero offset means there is no true heading, so the click does nothing.
                        if(flight.trueHeadingOffset != 0) {
                            Util.openKmlInEarth(flight);
                        }
                    }
                });
            }

            ImageButton btnDelete = rootView.findViewById(R.id.btnDeleteFlight);
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Util.showConfirmRes(R.string.flightlog_delete_title, R.string.flightlog_delete_quest, new Runnable() {
                        @Override
                        public void run() {
                            // Deletes through the app's flight logger; this fragment's flight
                            // object is left unchanged. The flight log's list is reloaded; in
                            // FlightDetailActivity there is no list.
                            TelloApp.getInstance().getFlightLogger().deleteFlight(flight.flightId);

                            if (getActivity() instanceof FlightLogActivity)
                                ((FlightLogActivity)getActivity()).reloadFlights();
                        }
                    }, null);
                }
            });

            ImageButton btnShowMap = rootView.findViewById(R.id.btnShowMaps);
            btnShowMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Needs a true heading and at least one tuple; the last tuple, in ts order, is
                    // taken as the point where the flight ended.
                    if(flight != null && flight.trueHeadingOffset != 0 && flight.tuples != null && flight.tuples.size() > 0) {
                        int last = flight.tuples.size() - 1;

                        PositionTracker.GeoSample gsEnd = flight.tuples.get(last).getPosition();
                        Location locEnd = flightPositionFrom(flight, gsEnd);

                        Util.openInMaps(locEnd.getLatitude(), locEnd.getLongitude());
                    } else {
                        Util.toastResource(R.string.gps_notused);
                    }
                }
            });

            ImageButton btnShareKml = rootView.findViewById(R.id.btnShareFlight);
            btnShareKml.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same condition as the maps button, with the same toast when it fails.
                    if(flight != null && flight.trueHeadingOffset != 0 && flight.tuples != null && flight.tuples.size() > 0) {
                        Util.shareFlight(flight);
                    } else {
                        Util.toastResource(R.string.gps_notused);
                    }
                }
            });

            // When Util.hasPendingState() is false, both buttons are hidden, but the listeners set
            // above stay attached.
            if(!Util.hasPendingState()) {
                btnShareKml.setVisibility(View.GONE);
                btnShowMap.setVisibility(View.GONE);
            }

            if(flight != null) {
                // Stays empty when there are no tuples, so the last-position text is cleared.
                String lastPos = "";
                if(flight.tuples != null && flight.tuples.size() > 0) {
                    int last = flight.tuples.size() - 1;

                    PositionTracker.GeoSample gsStart = flight.tuples.get(0).getPosition();
                    PositionTracker.GeoSample gsEnd = flight.tuples.get(last).getPosition();

                    if(flight.trueHeadingOffset != 0) { // true heading known
                        // Both endpoints are projected so that bearing and distance are computed
                        // on geographic coordinates.
                        Location locStart = flightPositionFrom(flight, gsStart);
                        // final so the click listener below can capture it.
                        final Location locEnd = flightPositionFrom(flight, gsEnd);

                        TextView flightPos = rootView.findViewById(R.id.flight_lastpos);
                        flightPos.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Util.openInMaps(locEnd.getLatitude(), locEnd.getLongitude());
                            }
                        });

                        // bearingTo can return negative degrees; adding 360 to those maps them
                        // into 0..360, e.g. -90 becomes 270, which is west.
                        double bearing = locStart.bearingTo(locEnd);
                        if(bearing < 0) {
                            bearing += 360.0;
                        }

                        // Straight-line distance in metres between the projected start and end.
                        double dist = locStart.distanceTo(locEnd);
                        String compass = Util.toCompassPoint(bearing);

                        lastPos = Util.formatResource(R.string.flightlog_lastpos_true, Util.formatDistance(dist), bearing, compass);
                        TextView lblPlotUp = rootView.findViewById(R.id.lblFlightPlotUp);
                        // A known true heading means the plot is labelled as north-up.
                        lblPlotUp.setText(R.string.flight_log_label_upnorth);
                    } else {
                        // Direction is given relative to the takeoff heading and wrapped into
                        // -180..180. For example, bearingTo 350 with takeoff 10 gives 340, which
                        // becomes -20.
                        double heading = gsStart.bearingTo(gsEnd) - flight.headingTakeoff;

                        if(heading < -180) {
                            heading += 360.0;
                        } else if (heading > 180) {
                            heading -= 360.0;
                        }

                        // Here distance comes straight from the GeoSamples, with no geographic
                        // projection.
                        lastPos = Util.formatResource(R.string.flightlog_lastpos_rel, Util.formatDistance(gsStart.distanceTo(gsEnd)), heading);
                        TextView lblPlotUp = rootView.findViewById(R.id.lblFlightPlotUp);
                        // Without true heading, the plot is labelled as oriented to the takeoff
                        // heading.
                        lblPlotUp.setText(R.string.flight_log_label_upheading);
                    }
                }

                TextView flightText = rootView.findViewById(R.id.flight_detail_1);
                // Durations are whole seconds split into minutes and seconds, e.g. 125 gives 2 and
                // 5; the ten arguments must match the placeholder order of the
                // flightlog_lastflight resource.
                flightText.setText(Util.formatResource(R.string.flightlog_lastflight, flight.duration / 60, flight.duration % 60,
                        flight.battStart, flight.battEnd, flight.vpsOffDuration / 60, flight.vpsOffDuration % 60,
                        Util.formatSpeed(flight.maxSpeed), Util.formatDistance(flight.maxAlt), Util.formatDistance(flight.maxDistance), Util.formatDistance(flight.distanceCovered)));

                TextView lastPosText = rootView.findViewById(R.id.flight_lastpos);
                lastPosText.setText(lastPos);
            }

        }
        catch (Throwable e) {
            // The error is reported and the partly filled view is still returned.
            ErrorLogger.reportError(e);
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an item_id argument, flight stays null and onCreateView fills in no flight data.
        if(getArguments().containsKey("item_id")) {
            try {
                flight = TelloApp.getInstance().getFlightLogger().findFlight(getArguments().getLong("item_id"));
                if(flight != null) {
                    // findFlight does not load tuples, so they are fetched separately, ascending
                    // by ts.
                    flight.tuples = TelloApp.getInstance().getFlightLogger().getTuples(flight.flightId);
                }

                Activity activity = getActivity();
                // Only hosts whose layout contains toolbar_layout get a title; in other hosts the
                // lookup yields null and the title is skipped.
                CollapsingToolbarLayout appBarLayout = activity.findViewById(R.id.toolbar_layout);
                if (appBarLayout != null) {
                    // ts is passed to Date as milliseconds since the epoch.
                    appBarLayout.setTitle(dateFormat.format(new Date(flight.ts)));
                }
            }
            catch (Throwable e) {
                ErrorLogger.reportError(e);
            }
        }
    }

}
