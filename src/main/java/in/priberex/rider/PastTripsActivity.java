/*
 * Lists the current driver's trips ten at a time and opens the matching screen for a tapped trip.
 * init sends the first TRIP_LIST request, using the driver and cab read from shared preferences.
 * Each successful response appends its trips to mListTrips, which backs the adapter, and advances
 * trips_offset by the page size. onClick fetches the next page while trips_offset is below the
 * TOTAL the server reported.
 */
package in.priberex.rider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import in.priberex.rider.api.APICallTaskForPost;
import in.priberex.rider.api.APIResponseListener;
import in.priberex.rider.pojo.Driver;
import in.priberex.rider.pojo.Trip;
import in.priberex.rider.utils.Constants;
import in.priberex.rider.utils.FireToast;
import in.priberex.rider.utils.SharedPrefUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PastTripsActivity extends Activity {

	public static final String TAG = "PastTripsActivity";
	private Context mContext;
	private ListView mListViewPastTrips;
	private ArrayList<Trip> mListTrips;
	private ArrayAdapter<Trip> mAdapter;
	private Driver mDriver;
	/**
	 * total_trips comes from the last response's TOTAL; trips_offset is the index of the next page
	 * to request.
	 */
	private int total_trips, trips_offset;

	AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Positions match mListTrips because the adapter is built on that same list.
			Trip trip = mListTrips.get(position);
			String trip_id = trip.getTrip_id();
			Log.i(TAG , "Item Selected :" + trip);
			String status = trip.getTrip_status();
			// ACCEPT, START and WAITING, compared case-insensitively, mark a trip still in
			// progress, which opens DriverMapActivity; any other status opens
			// PastTripDetailsActivity, and both receive the trip_id extra.
			if (status.equalsIgnoreCase(Constants.TRIP_STATUS.ACCEPT.toString()) 
					|| status.equalsIgnoreCase(Constants.TRIP_STATUS.START.toString()) 
					|| status.equalsIgnoreCase(Constants.TRIP_STATUS.WAITING.toString())
					) {
				Intent intent = new Intent(PastTripsActivity.this, DriverMapActivity.class);
				intent.putExtra("trip_id", trip_id);
				startActivity(intent);
			} else {
				Intent intent = new Intent(PastTripsActivity.this, PastTripDetailsActivity.class);
				intent.putExtra("trip_id", trip_id);
				startActivity(intent);
			}
		}
	};

	AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			Log.i(TAG , "Item Selected :");
			Trip trip = mListTrips.get(position);
			String trip_id = trip.getTrip_id();
			FireToast.makeToast(getApplicationContext(), "You selected Trip Id: " + trip_id);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_past_trips);
		mContext = this;
		init();
	}

	private void init() {
		trips_offset = 0;
		mDriver = SharedPrefUtil
				.getDriverData(mContext);
		mListTrips = new ArrayList<Trip>();
		mListViewPastTrips = (ListView) findViewById(R.id.lstTrips);
		// ArrayAdapter shows each Trip through its toString in a single-line row.
		mAdapter = new ArrayAdapter<Trip>(this,
				android.R.layout.simple_list_item_1, mListTrips);
		mListViewPastTrips.setAdapter(mAdapter);
		loadPastTripsList();
		mListViewPastTrips.setOnItemClickListener(clickListener);
	}

	private void loadPastTripsList() {
		try {
			JSONObject object = new JSONObject();
			object.put("method", "TRIP_LIST");
			JSONObject data = new JSONObject();
			data.put("driver_id", mDriver.getID());
			data.put("cab_id", mDriver.getSelected_cab());
			data.put("offset", trips_offset);
			// The page size of 10 must match the step added to trips_offset in onSuccess.
			data.put("limit", "10");

			object.put("data", data);
			APICallTaskForPost apiCallTaskForPost = new APICallTaskForPost(this,
					apiCallResponse, null, true, object);
			apiCallTaskForPost.execute(new String[] { Constants.BASE_URL });
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, e.toString());
		}
	}

	public void onClick( View v ) {
		// With TOTAL 23, successive loads move the offset to 10, 20 and 30; once it reaches 30 the
		// next click only shows the toast.
		if( trips_offset >= total_trips ) {
			FireToast.makeToast(getApplicationContext(), "No more data to load....");
		} else {
			loadPastTripsList();
		}
	}

	APIResponseListener apiCallResponse = new APIResponseListener() {

		@Override
		public void onSuccess(Object response) {
			JSONObject result = (JSONObject) response;
			try {
				Log.e(TAG, "On success : " + result.getString("MSG" ));
				// TOTAL arrives as a string and is parsed to an int; a non-numeric value throws
				// NumberFormatException, which the JSONException catch does not cover.
				total_trips =  Integer.parseInt( result.getString("TOTAL" ) );
				trips_offset +=  10;
				FireToast.makeToast(PastTripsActivity.this, "Total Trips : " + total_trips);
				// DATA is read as a string and re-parsed into an array of trip objects.
				JSONArray array = new JSONArray(result.getString("DATA"));

				for (int i = 0; i < array.length(); i++) {
					JSONObject curObject = array.getJSONObject(i);
					Trip trip = new Trip();
					trip.setTrip_id(curObject.getString("trip_id"));
					trip.setTrip_date(curObject.getString("trip_date"));
					trip.setTrip_fare(curObject.getString("trip_fare"));
					trip.setTrip_status(curObject.getString("trip_status"));
					// Trips are appended, not replaced, so the list grows page by page;
					// notifyDataSetChanged then redraws the rows.
					mListTrips.add(trip);
				}
				mAdapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, "On success exception : " + e.toString());
			}
		}

		@Override
		public void onError(String message) {
			FireToast.makeToast(PastTripsActivity.this, "On error : "
					+ message);
			Log.i(TAG, "On Error : " + message);
		}
	};
}
