package com.aldero.tellofpv.flightlog;

import android.os.Bundle;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.i;
import com.aldero.tellofpv.R;

public class FlightMapActivity extends android.support.v4.app.FragmentActivity implements com.google.android.gms.maps.e
{
	private com.google.android.gms.maps.c map;

	/**
	 * Manipulates the map once available.
	 * Adds a marker and a line and moves the camera to fit them.
	 */

	@Override
	public void a(com.google.android.gms.maps.c googleMap)
	{
		map = googleMap;
		// The marker is named after Sydney, but its coordinates are a fixed latitude near 52.4 and
		// longitude near 7.95.
		LatLng sydney = new LatLng(52.41054145050847, 7.952437555566474);
		map.a(new com.google.android.gms.maps.model.f().a(sydney).a("Marker in Sydney"));

		i line = new i();
		line.a(sydney);
		line.a(new LatLng(52.4105415050847, 7.95437555566474));
		line.a(new LatLng(52.4104145050847, 7.9543755566474));
		line.a(new LatLng(52.4105445050847, 7.9547555566474));
		line.a(true);
		map.a(line);

		// The bounds run from the southernmost (third) and westernmost (first) line points to the
		// last one, which is both northernmost and easternmost, padded by 35 pixels when the
		// camera moves.
		LatLngBounds bounds = new LatLngBounds(new LatLng(52.4104145050847, 7.952437555566474), new LatLng(52.4105445050847, 7.9547555566474));
		map.a(com.google.android.gms.maps.b.a(bounds, 35));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flight_map);

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		mapFragment.a(this);
	}
}
