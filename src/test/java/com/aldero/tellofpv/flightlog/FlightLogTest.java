/*
 * Flies a StandInDrone from MainActivity using the on-screen take-off button and the right
 * joystick. The tests then check what FlightLogActivity and FlightDetailActivity show for those
 * flights, that single rows and the whole log can be deleted, and that a flight cut off by a
 * silent link is still logged. The last test checks that FlightMapActivity builds its map. Every
 * flying test starts with flyFromMainScreen, which connects the drone and builds the main screen
 * that the other helpers search. fly() leaves two time bounds in fields for the duration check to
 * read afterwards, and tearDown disconnects the drone.
 */
package com.aldero.tellofpv.flightlog;

import static com.aldero.tellofpv.StandInLink.touch;
import static com.aldero.tellofpv.StandInLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.MainActivity;
import com.aldero.tellofpv.R;
import com.aldero.tellofpv.StandInLink;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.views.JoystickView;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tello.StandInDrone;

/**
 * The flight log: flights flown on the stand-in drone with MainActivity's on-screen controls are
 * recorded by TelloApp's FlightRecorder and shown by FlightLogActivity, opened from the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class FlightLogTest {
    private StandInDrone standIn;
    private MainActivity main;
    // bounds of the time in the air of the last flight: from take-off seen to landing asked for, and
    // from take-off asked for to landing seen
    private long airborneAtLeast, airborneAtMost;

    @After
    public void tearDown() {
        StandInLink.disconnect(standIn);
    }

    private static FlightLogDatabase log() {
        return TelloApp.getInstance().getFlightLogger();
    }

    private void pressTakeoff() {
        View takeoff = main.findViewById(R.id.btnTakeoff);
        touch(takeoff, MotionEvent.ACTION_DOWN, 1, 1);
        touch(takeoff, MotionEvent.ACTION_UP, 1, 1);
    }

    // Takes off with the take-off button, flies forward for `seconds` with the right stick, lands.
    private void fly(float seconds) throws InterruptedException {
        // Counted before take-off so the final wait can tell when the recorder has stored exactly
        // this one extra flight, which it does only after the landing is seen.
        int before = log().getAllFlights().size();
        // Taken before the press, so airborneAtMost also covers any delay before the drone reacts.
        long pressed = System.currentTimeMillis();
        pressTakeoff();
        waitFor("the take-off", () -> TelloApp.getInstance().getDrone().isFlying());
        long start = System.currentTimeMillis();
        waitFor("a position fix with home", () -> TelloApp.getInstance().getDrone().isPositionUsable());
        JoystickView joy = main.findViewById(R.id.joyR);
        // Touches at three quarters of the width and half the height, then drags up by one pad
        // radius, so the stick is pushed its full length forward.
        float x = joy.getWidth() * 0.75f, y = joy.getHeight() / 2f;
        touch(joy, MotionEvent.ACTION_DOWN, x, y);
        touch(joy, MotionEvent.ACTION_MOVE, x, y - joy.getRadiusCircle());
        // The stick stays held until the clock passes this deadline, e.g. seconds 3 gives 3000 ms.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        waitFor("the move", () -> System.currentTimeMillis() > end);
        touch(joy, MotionEvent.ACTION_UP, x, y - joy.getRadiusCircle());
        // The 1.5 s hover after release is still flight time, and it is counted in
        // airborneAtLeast.
        long hover = System.currentTimeMillis() + 1500;
        waitFor("a hover", () -> System.currentTimeMillis() > hover);
        // Measured before landing is asked for, so it never exceeds the real time in the air; the
        // duration check allows one more second below it.
        airborneAtLeast = System.currentTimeMillis() - start;
        // The same button lands the drone while it flies.
        pressTakeoff();
        waitFor("the landing", () -> !TelloApp.getInstance().getDrone().isFlying());
        airborneAtMost = System.currentTimeMillis() - pressed;
        // Without this wait the log screen could open before the recorder has written the flight.
        waitFor("the flight in the log", () -> log().getAllFlights().size() == before + 1);
    }

    /**
     * With no arguments it only connects and builds the screen, which the link-loss test uses
     * before taking off by hand.
     */
    private void flyFromMainScreen(float... moves) throws Exception {
        standIn = StandInLink.connect();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (float seconds : moves)
            fly(seconds);
    }

    // Opens the drawer with the settings button and picks "Flight log".
    private FlightLogActivity openFlightLog() {
        // The drawer row is found by its shown text, so the test clicks what a user sees.
        main.findViewById(R.id.btnSettings).performClick();
        clickText(main.findViewById(R.id.navigation_view), main.getString(R.string.title_flight_list));
        // Robolectric records the started intent instead of launching it, so the activity is built
        // here from that intent and receives the same extras.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FlightLogActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FlightLogActivity.class, intent).setup().get();
    }

    /**
     * Depth-first search for a TextView whose text equals the given text; a match whose click
     * returns false lets the search go on to later views, and false comes back only when no
     * matching click succeeded.
     */
    private static boolean clickText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return v.performClick();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (clickText(((ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static ViewGroup list(FlightLogActivity a) {
        return a.findViewById(R.id.flight_list);
    }

    private static String row(FlightLogActivity a, int i) {
        return ((TextView) list(a).getChildAt(i)).getText().toString();
    }

    /**
     * Idles the main looper so the confirmation dialog is shown, clicks its positive button, then
     * idles again so work posted by the click has run before the caller checks the log.
     */
    private static void confirm() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the number after "label: " anywhere in the text, e.g. "Flights: 3" with label Flights
     * gives 3.0; a missing label fails the test and names the text.
     */
    private static float number(String text, String label) {
        Matcher m = Pattern.compile(label + ": ([0-9.]+)").matcher(text);
        assertTrue(label + " in " + text, m.find());
        return Float.parseFloat(m.group(1));
    }

    @Test
    public void aFlownFlightIsListedWithItsDurationAndDistancesAndItsDetailsShowStatsAndPlot() throws Exception {
        // the app's preferences, which keep the totals, outlive a test
        int flights = AppPrefs.getIntPref(AppPrefs.PrefKey.ALL_FLIGHTS_FLIGHT_COUNT, 0);
        float covered = AppPrefs.getFloat(AppPrefs.PrefKey.ALL_FLIGHTS_DISTANCE_COVERED_TOTAL, 0);
        float farthest = AppPrefs.getFloat(AppPrefs.PrefKey.ALL_FLIGHTS_MAXDISTANCE, 0);
        float fastest = AppPrefs.getFloat(AppPrefs.PrefKey.ALL_FLIGHTS_MAXSPEED, 0);
        flyFromMainScreen(3);
        // Straight-line distance of the drone from where it started; the flight is one straight
        // leg, so the test expects this as both the distance covered and the farthest distance.
        float away = (float) Math.hypot(standIn.getX(), standIn.getY());
        // More than 4 m shows that the stick really moved the drone during its 3 s leg.
        assertTrue("the stand-in moved: " + away, away > 4);
        FlightLogActivity a = openFlightLog();

        // the row: the flight's duration, m:ss
        assertEquals(1, list(a).getChildCount());
        // The row ends in the duration as m:ss, e.g. " 1:05" gives 65 seconds.
        Matcher m = Pattern.compile(" (\\d+):(\\d\\d) *$").matcher(row(a, 0));
        assertTrue(row(a, 0), m.find());
        int seconds = Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2));
        // The lower bound is one second below the shortest possible time, e.g. airborneAtLeast
        // 6400 ms and airborneAtMost 8100 ms accept 5 to 8 s.
        assertTrue(seconds + " s", seconds >= airborneAtLeast / 1000 - 1 && seconds <= airborneAtMost / 1000);
        // the totals beside it
        String all = text(a, R.id.txtAllFlights), records = text(a, R.id.txtRecords);
        assertEquals(flights + 1, (int) number(all, "Flights"));
        // The totals add this flight to whatever earlier tests left; the distance gets 1.5 m of
        // slack.
        assertEquals(covered + away, number(all, "Distance covered"), 1.5f);
        assertEquals(Math.max(farthest, away), number(records, "Farthest from home"), 0.5f);
        // The details below report about 2 for this flight's top speed, so the record is the
        // larger of that and the earlier record.
        assertEquals(Math.max(fastest, 2), number(records, "Top speed"), 0.3f);
        assertTrue(a.findViewById(R.id.fabClearFlightLog).isShown());

        // a tap on the row opens its details: stats and the plot of its track
        list(a).getChildAt(0).performClick();
        // Idling lets the details replace the totals before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        String stats = text(a, R.id.flight_detail_1);
        // The battery reads the same at the start and the end of this short flight.
        assertTrue(stats, stats.contains("Battery: 87% to 87%"));
        assertEquals(2, number(stats, "Top speed"), 0.3f);
        assertEquals(1, number(stats, "Maximum altitude"), 0.3f);
        assertEquals(away, number(stats, "Maximum distance"), 0.5f);
        assertEquals(away, number(stats, "Distance covered"), 1.5f);
        MapPlotView plot = a.findViewById(R.id.viewPlotFlight);
        FlightTuple first = plot.points.get(0), last = plot.points.get(plot.points.size() - 1);
        // The plotted track's first and last points lie as far apart as the drone ended from its
        // start.
        assertEquals(away, Math.hypot(last.positionN - first.positionN, last.positionE - first.positionE), 1.5);
        // The clear-all button is hidden while one flight's details are shown.
        assertFalse(a.findViewById(R.id.fabClearFlightLog).isShown());
        // map and share need vGPS, which is neither bought nor on trial here
        assertFalse(a.findViewById(R.id.btnShowMaps).isShown());
        assertFalse(a.findViewById(R.id.btnShareFlight).isShown());

        // the same row again brings back the totals
        list(a).getChildAt(0).performClick();
        // A second tap on the open row goes back to the totals, and the clear-all button shows
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(a.findViewById(R.id.txtAllFlights));
        assertTrue(a.findViewById(R.id.fabClearFlightLog).isShown());

        // the toolbar shows Up, which the screen takes to the main screen
        assertTrue((a.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // True means the activity handled the Up item.
        assertTrue(a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

        // FlightDetailActivity, started with the flight's id, shows the same details under its date
        Intent detail = new Intent(a, FlightDetailActivity.class).putExtra("item_id", log().getAllFlights().get(0).flightId);
        FlightDetailActivity d = Robolectric.buildActivity(FlightDetailActivity.class, detail).setup().get();
        // Equal stats text shows that both screens build the details the same way.
        assertEquals(stats, text(d, R.id.flight_detail_1));
        CharSequence title = ((Toolbar) d.findViewById(R.id.detail_toolbar)).getTitle();
        // The row begins with the text the detail toolbar uses as its title.
        assertTrue(row(a, 0).startsWith(title.toString()));
        // and its delete button deletes it
        d.findViewById(R.id.fabDeleteFlight).performClick();
        confirm();
        // Deleting the only flight empties the database.
        assertEquals(0, log().getAllFlights().size());
    }

    @Test
    public void deleteRemovesOneFlightAndClearAllEmptiesTheListAndTheTotals() throws Exception {
        int flights = AppPrefs.getIntPref(AppPrefs.PrefKey.ALL_FLIGHTS_FLIGHT_COUNT, 0);
        // Two one-second flights give two rows.
        flyFromMainScreen(1, 1);
        FlightLogActivity a = openFlightLog();
        assertEquals(2, list(a).getChildCount());

        // A tap on the first row opens its details inside the log screen, where btnDeleteFlight is
        // found.
        list(a).getChildAt(0).performClick();
        a.findViewById(R.id.btnDeleteFlight).performClick();
        confirm();
        assertEquals(1, log().getAllFlights().size());
        // The list drops the row at once, without reopening the screen.
        assertEquals(1, list(a).getChildCount());
        // the totals are kept: deleting a flight does not undo it
        assertEquals(flights + 2, (int) number(text(a, R.id.txtAllFlights), "Flights"));
        // the details' own delete button in FlightDetailActivity deletes the other one
        Intent detail = new Intent(a, FlightDetailActivity.class).putExtra("item_id", log().getAllFlights().get(0).flightId);
        // A second activity deletes the remaining flight from its own details.
        Robolectric.buildActivity(FlightDetailActivity.class, detail).setup().get().findViewById(R.id.btnDeleteFlight).performClick();
        confirm();
        assertEquals(0, log().getAllFlights().size());

        // Clear all still runs when no flight is left, and it is what brings the totals to zero.
        a.findViewById(R.id.fabClearFlightLog).performClick();
        confirm();
        assertEquals(0, log().getAllFlights().size());
        // An empty log shows one placeholder row with the no-flights text rather than an empty
        // list.
        assertEquals(1, list(a).getChildCount());
        assertEquals(a.getString(R.string.flightlog_noflights), row(a, 0));
        String all = text(a, R.id.txtAllFlights);
        assertEquals(0, (int) number(all, "Flights"));
        assertEquals(0, number(all, "Distance covered"), 0);
        assertEquals(0, number(text(a, R.id.txtRecords), "Top speed"), 0);
        // the placeholder row opens nothing
        assertFalse(list(a).getChildAt(0).performClick());
        assertNotNull(a.findViewById(R.id.txtAllFlights));
    }

    @Test
    public void aFlightIsLoggedAsLinkLostWhenTheLinkDropsInTheAir() throws Exception {
        // the app installed over a later one, whose flight log is of a newer version
        File file = RuntimeEnvironment.getApplication().getDatabasePath("flights.db");
        // The database directory may not exist yet in a fresh test application, so it is created
        // before the file is opened.
        file.getParentFile().mkdirs();
        SQLiteDatabase newer = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Only the version number is written; the flight must still be logged below with this
        // higher stored version.
        newer.setVersion(7);
        newer.close();
        flyFromMainScreen();
        // Takes off by hand instead of through fly(), because this flight never lands.
        pressTakeoff();
        waitFor("a position fix with home", () -> TelloApp.getInstance().getDrone().isPositionUsable());
        long sampled = System.currentTimeMillis() + 1500;
        // The 1.5 s wait after the fix gives the recorder time for at least one sample before the
        // link drops.
        waitFor("a sample", () -> System.currentTimeMillis() > sampled);

        // The drone stops answering while in the air, and nothing in the test lands it, so the app
        // itself must end and log the flight.
        standIn.setAnswering(false);
        waitFor("the flight in the log", () -> log().getAllFlights().size() == 1);
        // findFlight reads the stored flight back, and result 1 is the outcome the test name calls
        // link lost.
        assertEquals(1, log().findFlight(log().getAllFlights().get(0).flightId).result);
    }

    @Test
    public void flightMapActivityOpensWithItsMap() {
        // Started with an empty intent, the activity is still expected to give its map one marker,
        // one polyline and a camera position.
        FlightMapActivity a = Robolectric.buildActivity(FlightMapActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SupportMapFragment fragment = (SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map);
        // A one-element array lets the lambda hand the map out, since a local it captures must be
        // effectively final.
        com.google.android.gms.maps.GoogleMap[] map = new com.google.android.gms.maps.GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        // The second idle delivers the getMapAsync callback before the map is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, map[0].markers.size());
        assertEquals(1, map[0].polylines.size());
        assertNotNull(map[0].camera);
    }
}
