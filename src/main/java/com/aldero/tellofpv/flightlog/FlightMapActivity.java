package com.aldero.tellofpv.flightlog;

import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.aldero.tellofpv.R;

public class FlightMapActivity extends android.support.v4.app.FragmentActivity implements OnMapReadyCallback
{
	private GoogleMap map;

	/**
	 * Manipulates the map once available.
	 * Adds a marker and a line and moves the camera to fit them.
	 */

	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		map = googleMap;
		// The marker is named after Sydney, but its coordinates are a fixed latitude near 52.4 and
		// longitude near 7.95.
		LatLng sydney = new LatLng(52.41054145050847, 7.952437555566474);
		map.addMarker(new MarkerOptions().position(sydney).title("Marker in Sydney"));

		PolylineOptions line = new PolylineOptions();
		line.add(sydney);
		line.add(new LatLng(52.4105415050847, 7.95437555566474));
		line.add(new LatLng(52.4104145050847, 7.9543755566474));
		line.add(new LatLng(52.4105445050847, 7.9547555566474));
		line.geodesic(true);
		map.addPolyline(line);

		// The bounds run from the southernmost (third) and westernmost (first) line points to the
		// last one, which is both northernmost and easternmost, padded by 35 pixels when the
		// camera moves.
		LatLngBounds bounds = new LatLngBounds(new LatLng(52.4104145050847, 7.952437555566474), new LatLng(52.4105445050847, 7.9547555566474));
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 35));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flight_map);

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
	}
}
