/*
 * Lists the stored flights in a RecyclerView and fills the detail container with either a summary
 * fragment or the detail fragment of the selected flight. The activity and its adapter share the
 * same `flights` list and `selectedFlightId`, so `reloadFlights` refills that list in place and
 * the adapter's click handlers read and change the selection directly. `selectedFlightId` of -1
 * means no flight is selected, which is the state in which the summary shows and the clear button
 * is visible. The clear button, after confirmation, deletes every flight, zeroes the all-flights
 * totals in `AppPrefs` and reloads the list.
 */
package com.aldero.tellofpv.flightlog;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.BaseActivity;
import com.aldero.tellofpv.MainActivity;
import com.aldero.tellofpv.R;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.util.ErrorLogger;
import com.aldero.tellofpv.util.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An activity representing a list of Flights. Selecting an item shows
 * its details in the detail container.
 */
public class FlightLogActivity extends BaseActivity
{
	/**
	 * Set in `onCreate`; `clearSelection` walks its attached child views to remove highlights.
	 */
	RecyclerView flightList;
	private FloatingActionButton clearFab;
	/**
	 * The adapter is given this same instance, so it must be cleared and refilled rather than
	 * reassigned, or the adapter would keep showing the old list.
	 */
	private List<Flight> flights = new ArrayList<>();
	/**
	 * -1 means nothing is selected; the back key, the row click handler and `onBindViewHolder` all
	 * compare against it.
	 */
	private long selectedFlightId = -1;

	/**
	 * Only rows currently attached to the RecyclerView are unhighlighted here; rows bound later
	 * get their state from the `selectedFlightId` check at the end of `onBindViewHolder`.
	 */
	private void clearSelection()
	{
		for (int i = 0; i < flightList.getChildCount(); i++)
		{
			View v = flightList.getChildAt(i);
			FlightListAdapter.FlightViewHolder vh = (FlightListAdapter.FlightViewHolder) flightList.getChildViewHolder(v);
			vh.setItemSelected(false);
		}

		selectedFlightId = -1;
	}

	/**
	 * The selection is cleared before the list changes, so no highlight or detail pane stays tied
	 * to a flight that may no longer exist. Any failure is passed to `ErrorLogger` and not
	 * rethrown.
	 */
	public void reloadFlights()
	{
		try
		{
			clearSelection();
			flights.clear();
			flights.addAll(TelloApp.getInstance().getFlightLogger().getAllFlights());
			flightList.getAdapter().notifyDataSetChanged();
			showSummary();
		}
		catch (Throwable e)
		{
			ErrorLogger.reportError(e);
		}
	}

	/**
	 * Replaces whatever fragment is in the detail container with an empty-argument
	 * `FlightLogFragment` and shows the clear button again, which the row click handler hides
	 * while a detail is open.
	 */
	public void showSummary()
	{
		Bundle arguments = new Bundle();
		FlightLogFragment fragment = new FlightLogFragment();
		fragment.setArguments(arguments);
		getSupportFragmentManager().beginTransaction().replace(R.id.flight_detail_container,
				fragment)
				.commit();

		clearFab.show();
	}

	@Override
	public void onBackPressed()
	{
		// With a flight selected, the first back press only returns to the summary; a second
		// press, with nothing selected, finishes the activity.
		if (selectedFlightId != -1)
		{
			clearSelection();
			showSummary();
		}
		else finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flightlog);
		setTitle(Util.getStringRes(R.string.title_flight_list));

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setTitle(getTitle());

		// Show the Up button in the action bar.
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		clearFab = findViewById(R.id.fabClearFlightLog);
		clearFab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Util.showConfirmRes(R.string.flightlog_clear_title, R.string.flightlog_clear_quest, new Runnable()
						{
							@Override
							public void run()
							{
								// Besides the stored flights, the all-flights records and totals
								// in preferences are zeroed so the summary starts over; the reload
								// then shows the placeholder row.
								TelloApp.getInstance().getFlightLogger().deleteAll();
								AppPrefs.setFloat(AppPrefs.PrefKey.ALL_FLIGHTS_DISTANCE_COVERED_MAX, 0);
								AppPrefs.setFloat(AppPrefs.PrefKey.ALL_FLIGHTS_DISTANCE_COVERED_TOTAL, 0);
								AppPrefs.setFloat(AppPrefs.PrefKey.ALL_FLIGHTS_MAXSPEED, 0);
								AppPrefs.setFloat(AppPrefs.PrefKey.ALL_FLIGHTS_MAXDISTANCE, 0);
								AppPrefs.setInt(AppPrefs.PrefKey.ALL_FLIGHTS_FLIGHT_TIME_MAX, 0);
								AppPrefs.setInt(AppPrefs.PrefKey.ALL_FLIGHTS_FLIGHT_TIME_TOTAL, 0);
								AppPrefs.setInt(AppPrefs.PrefKey.ALL_FLIGHTS_FLIGHT_COUNT, 0);
								AppPrefs.setInt(AppPrefs.PrefKey.ALL_FLIGHTS_VPS_OFF_SECONDS, 0);

								FlightLogActivity.this.reloadFlights();
							}
						},
						null);
			}
		});

		flightList = findViewById(R.id.flight_list);
		flightList.getChildAt(1);

		// The adapter must be set before reloadFlights, which notifies it of the reload.
		flightList.setAdapter(new FlightListAdapter(this, flights));
		// This first reload also calls `showSummary`, which puts the initial summary fragment into
		// the detail container.
		reloadFlights();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			// This ID represents the Home or Up button. In the case of this
			// activity, the Up button is shown.
			navigateUpTo(new Intent(this, MainActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public class FlightListAdapter extends RecyclerView.Adapter<FlightListAdapter.FlightViewHolder>
	{
		private final List<Flight> flights;
		/**
		 * Built once per adapter from a pattern string resource and reused for every row.
		 */
		DateFormat dateFormat = new SimpleDateFormat(Util.getStringRes(R.string.sdf_date_time_long));
		private final FlightLogActivity activity;

		FlightListAdapter(FlightLogActivity context, List<Flight> flights)
		{
			this.flights = flights;
			activity = context;
		}

		@Override
		public int getItemCount()
		{
			// An empty list still reports one item so a placeholder row can be shown: 0 flights
			// gives 1, 3 flights give 3.
			return flights.size() == 0 ? 1 : flights.size();
		}

		@Override
		public void onBindViewHolder(FlightViewHolder holder, final int position)
		{
			if (flights.size() == 0)
			{
				// Reused holders may carry a listener from an earlier flight row, so it is removed
				// to keep the placeholder from opening a detail.
				holder.textView.setText(Util.getStringRes(R.string.flightlog_noflights));
				holder.itemView.setOnClickListener(null);
			}
			else
			{
				final Flight flight = flights.get(position);
				// The duration is split with `/ 60` and `% 60`, so 125 gives 2 and 5; "(vGPS)" is
				// added when `trueHeadingOffset` is nonzero.
				String text = Util.formatResource(R.string.flightlog_format_list,
					dateFormat.format(new Date(flight.ts)),
					flight.duration / 60,
					flight.duration % 60,
					flight.trueHeadingOffset != 0 ? "(vGPS)" : "");
				holder.textView.setText(text);
				holder.itemView.setTag(flight);
				holder.flight = flight;

				holder.itemView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Tapping the selected row again deselects it and returns to the summary;
						// tapping another row moves the selection, shows that flight's detail
						// fragment and hides the clear button.
						if (selectedFlightId == flight.flightId)
						{
							clearSelection();
							showSummary();
						}
						else
						{
							clearSelection();
							selectedFlightId = flight.flightId;
							holder.setItemSelected(true);

							Bundle arguments = new Bundle();
							arguments.putLong("item_id", flight.flightId);
							FlightDetailFragment fragment = new FlightDetailFragment();
							fragment.setArguments(arguments);
							activity.getSupportFragmentManager().beginTransaction().replace(R.id.flight_detail_container,
									fragment)
									.commit();

							clearFab.hide();
						}
					}
				});

				// Needed because holders are recycled across positions; without it a reused row
				// could keep the highlight of a different flight.
				holder.setItemSelected(flight.flightId == selectedFlightId);
			}
		}

		@Override
		public FlightViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.flightlog_listitem, parent, false);
			return new FlightViewHolder(view);
		}

		class FlightViewHolder extends RecyclerView.ViewHolder
		{
			final TextView textView;
			Flight flight;

			FlightViewHolder(View view)
			{
				super(view);
				textView = view.findViewById(R.id.textFlightListItem);
			}

			public void setItemSelected(boolean selected)
			{
				textView.setSelected(selected);
			}
		}
	}

	/**
	 * Leaving the screen starts the app's reset thread and returning calls `resetConnection`; both
	 * calls come before the superclass callbacks.
	 */
	@Override
	protected void onPause()
	{
		getTelloApp().startResetThread();

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		getTelloApp().resetConnection();

		super.onResume();
	}
}
