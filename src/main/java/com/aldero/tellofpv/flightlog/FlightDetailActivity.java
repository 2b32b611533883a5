package com.aldero.tellofpv.flightlog;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.aldero.tellofpv.BaseActivity;
import com.aldero.tellofpv.R;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.util.Util;

/**
 * An activity representing a single Flight detail screen.
 */
public class FlightDetailActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flight_detail);

		Toolbar toolbar = findViewById(R.id.detail_toolbar);
		setSupportActionBar(toolbar);

		FloatingActionButton fabDelete = findViewById(R.id.fabDeleteFlight);
		fabDelete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Deletion runs only after the user confirms; the null argument is the cancel
				// action.
				Util.showConfirmRes(R.string.flightlog_delete_title, R.string.flightlog_delete_quest, new Runnable()
				{
					@Override
					public void run()
					{
						// The id comes from the launching intent; -1 is passed to deleteFlight
						// when the extra is absent.
						long flight = getIntent().getLongExtra("item_id", -1);
						TelloApp.getInstance().getFlightLogger().deleteFlight(flight);
					}
				},
						null);
			}
		});

		// Show the Up button in the action bar.
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// A non-null saved state means the fragment manager restores the existing fragment, so
		// adding another here would stack a duplicate.
		if (savedInstanceState == null)
		{
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Bundle arguments = new Bundle();
			// The fragment receives the same flight id as this activity, or -1 when the intent
			// carries none.
			arguments.putLong("item_id", getIntent().getLongExtra("item_id", -1));
			FlightDetailFragment fragment = new FlightDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().add(R.id.flight_detail_container, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			// This ID represents the Home or Up button. In the case of this
			// activity, the Up button is shown.
			navigateUpTo(new Intent(this, FlightLogActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
