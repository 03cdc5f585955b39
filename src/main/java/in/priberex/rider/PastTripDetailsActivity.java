/*
 * Shows one finished trip: its text fields and a map with start and end markers and the driven
 * route. onCreate binds the views, sends a TRIP_DETAILS request for the trip_id passed in the
 * intent and sets up the map. When the response arrives, bindValues fills the text views, places
 * the markers, draws the route and frames the camera, all through mMapView as set by setMap. Any
 * failure is reported as a toast and logged.
 */
package in.priberex.rider;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import in.priberex.rider.api.APICallTaskForPost;
import in.priberex.rider.api.APIResponseListener;
import in.priberex.rider.route.RouteJSONParser;
import in.priberex.rider.utils.Constants;
import in.priberex.rider.utils.FireToast;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PastTripDetailsActivity extends Activity {

	public static final String TAG = "PastTripDetailsActivity";
	private GoogleMap mMapView;
	/**
	 * Taken from the launching intent and used both in the request and in the window title.
	 */
	private String trip_id;
	private TextView mTxtStartAdd, mTxtEndAdd, mTxtTripDate, mTxtTripFare,
			mTxtTripMileage, mTxtTripDuration, mTxtRatingByClient;

	/**
	 * Kept so zoomMap can frame both ends of the trip after they are placed.
	 */
	private Marker startMarker, endMarker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_past_trip_details);
		init();
		// The request is sent before setMap runs; bindValues draws on mMapView, so it relies on
		// the map being set by the time the response is handled.
		loadTripDetails();
		setMap();
	}

	private void init() {
		mTxtStartAdd = (TextView) findViewById(R.id.tvStartAdd);
		mTxtEndAdd = (TextView) findViewById(R.id.tvEndAdd);
		mTxtTripDate = (TextView) findViewById(R.id.tvTripDate);
		mTxtTripFare = (TextView) findViewById(R.id.tvTripFare);
		mTxtTripMileage = (TextView) findViewById(R.id.tvTripMileage);
		mTxtTripDuration = (TextView) findViewById(R.id.tvTripDuration);
		mTxtRatingByClient = (TextView) findViewById(R.id.tvRatingByClient);
	}

	private void loadTripDetails() {
		// Reads the trip_id extra that PastTripsActivity puts on its intent; the activity must be
		// started with extras.
		this.trip_id = getIntent().getExtras().getString("trip_id");
		JSONObject object = new JSONObject();
		try {
			object.put("method", "TRIP_DETAILS");
			JSONObject data = new JSONObject();
			data.put("trip_id", trip_id);
			object.put("data", data);
			APICallTaskForPost apiCallTaskForPost = new APICallTaskForPost(this,
					apiCallResponse, null, true, object);
			apiCallTaskForPost
					.execute(new String[] { Constants.BASE_URL });
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * On success the server's MSG is toasted and logged, then the DATA object is bound; a missing
	 * MSG or DATA key lands in the JSONException branch, which toasts the error.
	 */
	APIResponseListener apiCallResponse = new APIResponseListener() {

		@Override
		public void onSuccess(Object response) {
			JSONObject jsonObject = (JSONObject) response;

			try {
				FireToast.makeToast(getApplicationContext(),
						jsonObject.getString("MSG"));
				Log.i(TAG, jsonObject.getString("MSG"));
				JSONObject dataObject = jsonObject.getJSONObject("DATA");
				bindValues(dataObject);
			} catch (JSONException e) {
				e.printStackTrace();
				FireToast.makeToast(getApplicationContext(),
						"JSON Exception : " + e.toString());
				Log.i(TAG, "JSON Exception : " + e.toString());
			}
		}

		@Override
		public void onError(String message) {
			FireToast.makeToast(getApplicationContext(), "On error : "
					+ message);
			Log.i(TAG, message);
		}
	};

	/**
	 * Each getString throws JSONException on a missing key, so views set before the failing key
	 * keep their new text and the rest keep their old text.
	 */
	private void bindValues(JSONObject dataObject) throws JSONException {

		setTitle("Trip Details for Trip ID : " + trip_id);
		mTxtStartAdd.setText("Start Address : "
				+ dataObject.getString("START_ADD"));
		mTxtEndAdd
				.setText("End Address : " + dataObject.getString("END_ADD"));
		mTxtTripDate.setText("Date : " + dataObject.getString("TRIP_DATE"));
		mTxtTripFare.setText("Fare : Rs."
				+ dataObject.getString("TRIP_FARE") + " /-");
		mTxtTripMileage.setText("Kilometers : "
				+ dataObject.getString("TRIP_MILEAGE"));
		mTxtTripDuration.setText("Duration : "
				+ dataObject.getString("TRIP_DURATION"));
		mTxtRatingByClient.setText("Rating By Client : "
				+ dataObject.getString("RATING_BYCLIENT"));
		// START_GEO and END_GEO are "latitude,longitude" strings, for example "12.97,77.59" gives
		// latitude 12.97 and longitude 77.59.
		String[] tokens = dataObject.getString("START_GEO").split(",");
		LatLng startLoc = new LatLng(Double.parseDouble(tokens[0]),
				Double.parseDouble(tokens[1]));
		startMarker = addMarkerAt(startLoc, "Trip Start",
				BitmapDescriptorFactory.HUE_GREEN);

		tokens = dataObject.getString("END_GEO").split(",");
		LatLng endLoc = new LatLng(Double.parseDouble(tokens[0]),
				Double.parseDouble(tokens[1]));
		endMarker = addMarkerAt(endLoc, "Trip End",
				BitmapDescriptorFactory.HUE_RED);

		// The camera first moves to the midpoint at zoom level 12; zoomMap afterwards requests a
		// move that fits both markers.
		LatLng centerLoc = getCenter(startLoc, endLoc);
		setFocusAt(centerLoc, 12);
		drawPath(dataObject.getString("PATH"));
		zoomMap(startMarker, endMarker);
	}

	private void setMap() {

		// The map is looked up only once; if the fragment has none yet, a "Map not Detected" toast
		// is shown and mMapView stays null.
		if (mMapView == null) {

			mMapView = ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
					.getMap();
			// Check if we were successful in obtaining the map.
			if (mMapView != null) {
				// Any exception from these setters is shown as a long toast instead of stopping
				// the activity.
				try {
					mMapView.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					mMapView.setMyLocationEnabled(true);
					mMapView.setIndoorEnabled(true);
				} catch (Exception ex) {
					Toast.makeText(getApplicationContext(),
							"set Map error " + ex.toString(), Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(getApplicationContext(),
						"Map not Detected", Toast.LENGTH_LONG).show();
			}
		}
	}

	private Marker addMarkerAt(LatLng latLng, String msg, float marker_color) {
		return this.mMapView.addMarker(new MarkerOptions().position(latLng)
				.title(msg).icon(BitmapDescriptorFactory.defaultMarker(marker_color)));
	}

	/**
	 * Plain average of the two coordinates, for example (12.0, 77.0) and (13.0, 78.0) give (12.5,
	 * 77.5).
	 */
	private LatLng getCenter(LatLng start, LatLng end) {
		return new LatLng(
				(start.latitude + end.latitude) / 2,
				(start.longitude + end.longitude) / 2);
	}

	public void setFocusAt(LatLng latLng, int zoom) {
		mMapView.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
	}

	/**
	 * PATH is handed to RouteJSONParser to get the route points; any exception while parsing or
	 * drawing is logged and toasted, and segments already added stay on the map.
	 */
	public void drawPath(String routePoints) {
		Log.i(TAG, "Route Path Drawing " );
		FireToast.makeToast(getApplicationContext(),
				"Route Path Drawing " );
		try {
			
			List<LatLng> list = RouteJSONParser.parse(routePoints);
			// Draws one 5-pixel blue geodesic segment per consecutive pair, so n points give n-1
			// segments and a list of zero or one point draws nothing.
			for (int z = 0; z < list.size() - 1; z++) {
				LatLng src = list.get(z);
				LatLng dest = list.get(z + 1);
				this.mMapView.addPolyline(new PolylineOptions()
						.add(new LatLng(src.latitude, src.longitude),
								new LatLng(dest.latitude, dest.longitude))
						.width(5).color(Color.BLUE).geodesic(true));
			}
		} catch (Exception e) {
			Log.i(TAG, "DrawPath Exception : " + e.toString());
			FireToast.makeToast(getApplicationContext(),
					"DrawPath Exception : " +  e.toString());
		}
	}

	/**
	 * Builds the smallest bounds holding every given marker and animates the camera to show them
	 * with 90 pixels of padding.
	 */
	private void zoomMap(Marker... markers) {

		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (Marker marker : markers) {
			builder.include(marker.getPosition());
		}
		LatLngBounds bounds = builder.build();

		int padding = 90; // offset from edges of the map in pixels
		CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

		mMapView.animateCamera(cu);
	}
}
