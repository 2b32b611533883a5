/*
 * Stores flights and their telemetry tuples in a two-table SQLite database, where tuples.flight_id
 * refers to flights._id. saveFlight inserts the summary row first and uses its returned id for
 * each tuple. Reads return Flight and FlightTuple objects; getAllFlights fills only the fields a
 * list needs, while findFlight fills all of them. Each public method catches any Throwable,
 * reports it to ErrorLogger and returns what it has built so far, such as a partial list, null or
 * 0. Any change of schema version drops both tables, so stored flights are lost on upgrade or
 * downgrade.
 */
package com.aldero.tellofpv.flightlog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.aldero.tellofpv.util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

public class FlightLogDatabase extends SQLiteOpenHelper
{
    public FlightLogDatabase(Context context)
    {
        // Version 6; opening a file with a different version runs onUpgrade or onDowngrade, and
        // both recreate empty tables.
        super(context, "flights.db", null, 6);
    }

    public List<Flight> getAllFlights() {
        List<Flight> flights = new ArrayList<Flight>();
        try {
            SQLiteDatabase db = getReadableDatabase();

            // Newest flights first.
            String sortOrder = "ts DESC";

            Cursor cursor = db.query("flights", FlightLogColumns.flightColumns, null, null, null, null, sortOrder);

            while (cursor.moveToNext()) {
                Flight f = new Flight();

                // Only four fields are copied into each Flight, and the rest keep their defaults;
                // callers that need full data use findFlight.
                f.flightId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                f.ts = cursor.getLong(cursor.getColumnIndexOrThrow("ts"));
                f.duration = cursor.getInt(cursor.getColumnIndexOrThrow("duration"));
                f.trueHeadingOffset = cursor.getDouble(cursor.getColumnIndexOrThrow("true_hdg_offset"));

                flights.add(f);
            }

            cursor.close();
        }
        catch (Throwable e) {
            ErrorLogger.reportError(e);
        }

        return flights;
    }

    /**
     * The inserts run one at a time with no enclosing transaction, so a failure partway through
     * leaves whatever rows were already written.
     */
    public void saveFlight(Flight flight) {
        try {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("ts", flight.ts);
            values.put("dist_covered", flight.distanceCovered);
            values.put("dist_max", flight.maxDistance);
            values.put("alt_max", flight.maxAlt);
            values.put("speed_max", flight.maxSpeed);
            values.put("duration", flight.duration);
            values.put("vps_off", flight.vpsOffDuration);
            values.put("batt_end", flight.battEnd);
            values.put("batt_start", flight.battStart);
            values.put("phone_lat", flight.phoneLat);
            values.put("phone_lng", flight.phoneLng);
            values.put("phone_alt", flight.phoneAlt);
            values.put("phone_n", flight.phoneN);
            values.put("phone_e", flight.phoneE);
            values.put("true_hdg_offset", flight.trueHeadingOffset);
            values.put("result", flight.result);
            values.put("hdg_takeoff", flight.headingTakeoff);

            // insert returns the new row id, or -1 on failure; the tuples are tagged with
            // whichever value comes back.
            long id = db.insert("flights", null, values);

            for(FlightTuple t : flight.tuples) {
                // Overwrites each tuple's flightId so that it links to the row just inserted.
                t.flightId = id;

                insertTuple(db, t);
            }
        }
        catch (Throwable e) {
            ErrorLogger.reportError(e);
        }
    }
    public List<FlightTuple> getTuples(long flightId) {
        List<FlightTuple> tuples = new ArrayList<FlightTuple>();

        try {
            SQLiteDatabase db = getReadableDatabase();

            String[] val = {flightId + ""};
            // Only this flight's tuples, ascending by ts, so index 0 is the first sample and the
            // last index the final one, as FlightDetailFragment relies on.
            Cursor cursor = db.query("tuples", FlightLogColumns.telemetryColumns, "flight_id = ?", val, null, null, "ts ASC");

            while (cursor.moveToNext()) {
                FlightTuple t = new FlightTuple();

                t.tupleId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                t.flightId = cursor.getLong(cursor.getColumnIndexOrThrow("flight_id"));
                t.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("ts"));
                t.battery = cursor.getInt(cursor.getColumnIndexOrThrow("battery"));
                t.heading = cursor.getDouble(cursor.getColumnIndexOrThrow("heading"));
                // vps is written from a boolean, stored as 1 or 0, and only 1 reads back as on.
                t.vpsOn = cursor.getInt(cursor.getColumnIndexOrThrow("vps")) == 1;
                t.speedV = cursor.getFloat(cursor.getColumnIndexOrThrow("speed_v"));
                t.speedH = cursor.getFloat(cursor.getColumnIndexOrThrow("speed_h"));
                t.wifi = cursor.getInt(cursor.getColumnIndexOrThrow("wifi"));
                t.positionE = cursor.getDouble(cursor.getColumnIndexOrThrow("pos_e"));
                t.positionN = cursor.getDouble(cursor.getColumnIndexOrThrow("pos_n"));
                t.positionAlt = cursor.getDouble(cursor.getColumnIndexOrThrow("alt"));

                tuples.add(t);
            }

            cursor.close();
        }
        catch (Throwable e) {
            ErrorLogger.reportError(e);
        }

        return tuples;
    }

    /**
     * Tuples are deleted before flights, and the null where clauses make each delete remove every
     * row.
     */
    public void deleteAll() {
        try {
            SQLiteDatabase db = getWritableDatabase();

            db.delete("tuples", null, null);
            db.delete("flights", null, null);
        }
        catch (Throwable e) {
            ErrorLogger.reportError(e);
        }
    }

    public Flight findFlight(long flightId) {
        Flight f = null;

        try {
            SQLiteDatabase db = getReadableDatabase();

            String[] val = {flightId + ""};
            Cursor cursor = db.query("flights", FlightLogColumns.flightColumns, "_id = ?", val, null, null, null);

            // _id is the primary key, so at most one row matches; f stays null when none does.
            if (cursor.moveToNext()) {
                f = new Flight();

                f.flightId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                f.ts = cursor.getLong(cursor.getColumnIndexOrThrow("ts"));
                f.duration = cursor.getInt(cursor.getColumnIndexOrThrow("duration"));
                f.trueHeadingOffset = cursor.getDouble(cursor.getColumnIndexOrThrow("true_hdg_offset"));
                f.phoneLng = cursor.getDouble(cursor.getColumnIndexOrThrow("phone_lng"));
                f.phoneLat = cursor.getDouble(cursor.getColumnIndexOrThrow("phone_lat"));
                f.phoneAlt = cursor.getDouble(cursor.getColumnIndexOrThrow("phone_alt"));
                f.phoneN = cursor.getDouble(cursor.getColumnIndexOrThrow("phone_n"));
                f.phoneE = cursor.getDouble(cursor.getColumnIndexOrThrow("phone_e"));
                f.battStart = cursor.getInt(cursor.getColumnIndexOrThrow("batt_start"));
                f.battEnd = cursor.getInt(cursor.getColumnIndexOrThrow("batt_end"));
                f.vpsOffDuration = cursor.getInt(cursor.getColumnIndexOrThrow("vps_off"));
                f.distanceCovered = cursor.getFloat(cursor.getColumnIndexOrThrow("dist_covered"));
                f.maxDistance = cursor.getFloat(cursor.getColumnIndexOrThrow("dist_max"));
                f.maxAlt = cursor.getFloat(cursor.getColumnIndexOrThrow("alt_max"));
                f.maxSpeed = cursor.getFloat(cursor.getColumnIndexOrThrow("speed_max"));
                f.result = cursor.getInt(cursor.getColumnIndexOrThrow("result"));
                f.headingTakeoff = cursor.getDouble(cursor.getColumnIndexOrThrow("hdg_takeoff"));
            }

            cursor.close();
        }
        catch (Throwable e) {
            ErrorLogger.reportError(e);
        }

        return f;
    }


    public void deleteFlight(long flightId) {
        try {
            SQLiteDatabase db = getWritableDatabase();

            String[] val = { flightId + "" };
            // The id text contains no % or _ wildcards, so LIKE matches only rows whose id reads
            // exactly the same, e.g. 42 does not match 142.
            db.delete("tuples", "flight_id LIKE ?", val);
            // The flight row is removed after its tuples, using the same id.
            db.delete("flights", "_id LIKE ?", val);
        }
        catch (Throwable e) {
            ErrorLogger.reportError(e);
        }
    }

    public int getTotalDuration() {
        int res = 0;

        try {
            SQLiteDatabase db = getReadableDatabase();

            // Adds up duration, in seconds, only for flights whose maximum distance exceeds 1 m,
            // leaving out flights that barely moved from home.
            String query = "select sum(duration) from flights where dist_max > 1 ;";

            Cursor c = db.rawQuery(query, null);
            if(c.moveToNext()) {
                res = c.getInt(0);
            }

            c.close();
        }
        catch (Throwable e) {
            ErrorLogger.reportError(e);
        }

        return res;
    }

    public int countFlightsWithHeadingOffset() {
        int res = 0;

        try {
            SQLiteDatabase db = getReadableDatabase();

            // Every row is counted, because count(duration) skips only NULL values and duration is
            // declared not null; the result is the number of flights with a known true heading.
            String query = "select count(duration) from flights where true_hdg_offset <> 0 ;";

            Cursor c = db.rawQuery(query, null);
            if(c.moveToNext()) {
                res = c.getInt(0);
            }

            c.close();
        }
        catch (Throwable e) {
            ErrorLogger.reportError(e);
        }

        return res;
    }


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Each flight has one row; the phone_* columns may be NULL, and the other columns are
        // required.
        String strCreateW = "CREATE TABLE flights (" +
                "_id INTEGER PRIMARY KEY," +
                "ts INTEGER not null," +
                "dist_covered real not null, " +
                "dist_max real not null, " +
                "alt_max real not null, " +
                "speed_max real not null, " +
                "duration INTEGER not null, " +
                "vps_off INTEGER not null, " +
                "batt_start INTEGER not null, " +
                "batt_end INTEGER not null, " +
                "phone_lat real , " +
                "phone_lng real , " +
                "phone_alt real , " +
                "phone_n real , " +
                "phone_e real , " +
                "true_hdg_offset real not null default 0, " +
                "hdg_takeoff real not null, " +
                "result integer not null " +
                ")";
        sqLiteDatabase.execSQL(strCreateW);

        // No foreign key is declared; tuples are tied to flights only by the flight_id values that
        // saveFlight writes, and both delete methods remove tuples explicitly.
        strCreateW = "CREATE TABLE tuples (" +
                "_id INTEGER PRIMARY KEY," +
                "ts INTEGER not null," +
                "battery integer not null, " +
                "flight_id integer not null, " +
                "heading real not null, " +
                "pos_n real not null, " +
                "pos_e real not null, " +
                "alt real not null, " +
                "speed_h real not null, " +
                "speed_v real not null, " +
                "vps boolean default 0 not null, " +
                "wifi integer not null " +
                " )";
        sqLiteDatabase.execSQL(strCreateW);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sQLiteDatabase, int oldVersion, int newVersion) {
        // Existing data is discarded on every version change instead of being migrated.
        sQLiteDatabase.execSQL("DROP TABLE IF EXISTS flights");
        sQLiteDatabase.execSQL("DROP TABLE IF EXISTS tuples");

        onCreate(sQLiteDatabase);
    }

    /**
     * Downgrade, like an upgrade, discards all stored flights and recreates empty tables.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS flights");
        db.execSQL("DROP TABLE IF EXISTS tuples");
        onCreate(db);
    }

    /**
     * Errors are caught for each tuple, so one failed insert does not stop saveFlight's loop.
     */
    private void insertTuple(SQLiteDatabase db, FlightTuple t) {
        try {
            ContentValues values = new ContentValues();
            values.put("ts", t.timestamp);
            values.put("flight_id", t.flightId);

            values.put("pos_n", t.positionN);
            values.put("pos_e", t.positionE);
            values.put("alt", t.positionAlt);

            values.put("battery", t.battery);
            values.put("speed_h", t.speedH);
            values.put("speed_v", t.speedV);
            values.put("wifi", t.wifi);
            values.put("vps", t.vpsOn);
            values.put("heading", t.heading);

            // tupleId receives the new row id, or -1 if the insert failed.
            t.tupleId = db.insert("tuples", null, values);
        }catch (Throwable e) {
            ErrorLogger.reportError(e);
        }
    }
}
