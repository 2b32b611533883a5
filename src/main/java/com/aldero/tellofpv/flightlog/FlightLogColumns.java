/*
 * Holds the column name lists of the flight table and the telemetry table, each beginning with
 * `_id` and `ts`.
 */
package com.aldero.tellofpv.flightlog;

public class FlightLogColumns
{
	static final String[] flightColumns = new String[]
	{
		"_id",
		"ts",
		"batt_start",
		"batt_end",
		"duration",
		"vps_off",
		"dist_covered",
		"dist_max",
		"alt_max",
		"true_hdg_offset",
		"phone_lng",
		"phone_lat",
		"phone_alt",
		"phone_n",
		"phone_e",
		"speed_max",
		"result",
		"hdg_takeoff"
	};

	static final String[] telemetryColumns = new String[]
		{
			"_id",
			"ts",
			"wifi",
			"vps",
			"speed_h",
			"heading",
			"flight_id",
			"battery",
			"alt",
			"pos_e",
			"pos_n",
			"speed_v"
		};
}
