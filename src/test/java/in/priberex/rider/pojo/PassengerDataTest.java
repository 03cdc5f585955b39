/*
 * Checks that a PassengerData built from push-message extras copies the name and ids, turns the
 * coordinate strings into LatLng points, and fails when a coordinate is missing.
 */
package in.priberex.rider.pojo;

import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PassengerDataTest {

	/** The push message's extras, as GCMIntentService hands them on. */
	private static Bundle extras(String... pairs) {
		Bundle bundle = new Bundle();
		for (int i = 0; i < pairs.length; i += 2) {
			bundle.putString(pairs[i], pairs[i + 1]);
		}
		return bundle;
	}

	@Test
	public void fromPushExtras() {
		// dest_lng 190 comes back as -170 because LatLng wraps longitudes into the range -180 to
		// 180. The absent drop_task_id reads as an empty string.
		PassengerData p = new PassengerData(extras("passenger_name", "Asha", "trip_id", "1001", "lat", "12.98", "lng", "77.6",
				"dest_lat", "13.0", "dest_lng", "190", "transaction_type", "CASH", "pickup_task_id", "t1"));
		assertEquals("Asha", p.getPassenger_name());
		assertEquals("1001", p.getTrip_id());
		assertEquals(new LatLng(12.98, 77.6), p.getPassanger_src());
		assertEquals(new LatLng(13.0, -170), p.getPassanger_dest());
		assertEquals("t1", p.getPickup_task_id());
		assertEquals("", p.getDrop_task_id());

		try {
			new PassengerData(extras("lat", "12.98", "lng", "77.6", "dest_lat", "13.0"));
			fail("a missing dest_lng must not give a passenger");
		} catch (NullPointerException expected) {
		}
	}
}
