/*
 * Seeds the rider stub with one completed cash trip whose path has three points, opens the
 * past-trip details screen for trip 1001, and checks the text fields and the map drawn from that
 * trip. The stub is reset first, and the test relies on the first trip after a reset getting id
 * 1001. The fare and duration are read back from the stub's stored invoice, not written out as
 * constants. The details load off the main thread, so the test idles the main looper until the
 * last field has text.
 */
package in.priberex.rider;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static in.priberex.rider.TestSupport.rider;
import static in.priberex.rider.TripDetailsActivityTest.serverTrip;
import static in.priberex.rider.TripDetailsActivityTest.trip;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PastTripDetailsActivityTest {

	/**
	 * Casts the view to TextView, so an id that names any other kind of view fails with a
	 * ClassCastException instead of a failed assertion.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Compares each coordinate within 1e-9, because values parsed from JSON into doubles need not
	 * match the literals exactly.
	 */
	private static void assertAt(double lat, double lng, LatLng at) {
		assertEquals(lat, at.latitude, 1e-9);
		assertEquals(lng, at.longitude, 1e-9);
	}

	/** TRIP_DETAILS fields, green start and red end markers, the PATH drawn segment by segment. */
	@Test
	public void detailsMarkersAndPath() throws Exception {
		rider("STUB_RESET", new JSONObject());
		trip("ride", "CASH", "COMPLETED", "[[12.97,77.59],[12.98,77.6],[12.99,77.61]]");
		JSONObject invoice = serverTrip("1001").getJSONObject("invoice");
		Activity activity = Robolectric.buildActivity(PastTripDetailsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PastTripDetailsActivity.class).putExtra("trip_id", "1001")).setup().get();
		// The rating field is filled along with the rest of the details, so non-empty text there
		// means the reply has been shown.
		TestSupport.waitFor("trip details", () -> text(activity, R.id.tvRatingByClient).length() > 0);
		assertEquals("Trip Details for Trip ID : 1001", activity.getTitle().toString());
		assertEquals("Start Address : 12.97,77.59", text(activity, R.id.tvStartAdd));
		assertEquals("End Address : 12.99,77.61", text(activity, R.id.tvEndAdd));
		assertEquals("Fare : Rs." + invoice.getString("TOTAL_AMT") + " /-", text(activity, R.id.tvTripFare));
		assertEquals("Duration : " + invoice.getString("DURATION"), text(activity, R.id.tvTripDuration));
		assertEquals("Rating By Client : 0", text(activity, R.id.tvRatingByClient));

		GoogleMap map = ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
		assertEquals(2, map.getMarkers().size());
		// Marker order is creation order: the start marker is added before the end marker.
		Marker start = map.getMarkers().get(0), end = map.getMarkers().get(1);
		assertEquals("Trip Start", start.getTitle());
		assertAt(12.97, 77.59, start.getPosition());
		assertEquals("Trip End", end.getTitle());
		assertAt(12.99, 77.61, end.getPosition());
		// Three path points give two segments, [p0,p1] and [p1,p2], so point 1 of each segment is
		// that segment's end point.
		assertEquals(2, map.getPolylines().size());
		assertAt(12.98, 77.6, map.getPolylines().get(0).getPoints().get(1));
		assertAt(12.99, 77.61, map.getPolylines().get(1).getPoints().get(1));
		// The camera is centred on the middle point of the three, not on the start or the end.
		assertAt(12.98, 77.6, map.getCameraPosition().target);
	}
}
