/*
 * Signs a driver in against the stub, creates eleven trips (ten completed, the newest still
 * ACCEPT), and checks that the trip list pages in tens. The list shows ten rows, then one more
 * after Load More, then only a toast once nothing is left. It then checks where a row leads: the
 * live trip opens the driver map and a completed one opens its details.
 */
package in.priberex.rider;

import android.app.Activity;
import android.widget.ListView;

import in.priberex.rider.utils.SharedPrefUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static in.priberex.rider.TestSupport.rider;
import static in.priberex.rider.TripDetailsActivityTest.trip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PastTripsActivityTest {

	/** TRIP_LIST in pages of 10, "no more data" at the end; a live trip opens the map, a past one its details. */
	@Test
	public void pagesThenNoMoreDataRowsOpenMapOrDetails() throws Exception {
		rider("STUB_RESET", new JSONObject());
		// The LOGIN reply's DATA object, with a selected cab added, is stored as the current
		// driver before the list screen opens.
		SharedPrefUtil.setDriverData(RuntimeEnvironment.getApplication(),
				rider("LOGIN", new JSONObject().put("username", "driver1").put("password", "secret1")).getJSONObject("DATA").put("selected_cab", "KA01AB1234"));
		// After the reset these get ids 1001 to 1011, and only the last one, 1011, stays in
		// ACCEPT.
		for (int i = 1; i <= 11; i++) {
			trip("ride", "CASH", i == 11 ? "ACCEPT" : "COMPLETED", "[]");
		}
		Activity activity = Robolectric.buildActivity(PastTripsActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.lstTrips);
		TestSupport.waitFor("first page", () -> list.getCount() == 10);
		// (?s) lets the date's .* match any text, newlines included; the newest trip, 1011, heads
		// the list.
		assertTrue(list.getItemAtPosition(0).toString().matches("(?s)Trip ID : 1011\nDate : .*\nFare : Rs.0.00 /-\nStatus : ACCEPT"));
		activity.findViewById(R.id.btnLoadMore).performClick();
		TestSupport.waitFor("second page", () -> list.getCount() == 11);
		// With all eleven rows loaded, a further click adds no row and shows only the toast.
		activity.findViewById(R.id.btnLoadMore).performClick();
		assertEquals("No more data to load....", ShadowToast.getTextOfLatestToast());
		assertEquals(11, list.getCount());

		// Row 0 is the ACCEPT trip 1011, so it opens the map; row 10 is the oldest, 1001, which is
		// completed and opens its details.
		list.performItemClick(null, 0, 0);
		android.content.Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(DriverMapActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1011", next.getStringExtra("trip_id"));
		list.performItemClick(null, 10, 10);
		next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PastTripDetailsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1001", next.getStringExtra("trip_id"));
	}
}
