/*
 * Checks the offline screen's go-online button. With a logged-in driver, a selected cab and a
 * stored location, a tap reports IDLE for that cab to the stub, opens the driver map with
 * CLEAR_TOP, starts the background location service and finishes the offline screen. The report is
 * read back from the stub's record of status posts.
 */
package in.priberex.rider;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import in.intellifox.gps.BackgroundLocationService;
import in.priberex.rider.pojo.Driver;
import in.priberex.rider.utils.Constants;
import in.priberex.rider.utils.SharedPrefUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TripEndOfflineActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void goOnlinePostsIdleThenOpensMap() throws Exception {
		// reset returns the login data for driver1, which is stored as the current driver.
		SharedPrefUtil.setDriverData(app, LoginActivityTest.reset(app, "driver1", "secret1"));
		Driver driver = SharedPrefUtil.getDriverData(app);
		// The driver data is read back, given a cab, and stored again, since the IDLE report must
		// carry that cab id.
		driver.setSelected_cab("KA01AB1234");
		SharedPrefUtil.setDriverData(app, driver);
		SharedPrefUtil.setIsLogin(app, true);
		// A location is stored before the tap; its coordinates are not checked.
		SharedPrefUtil.setLocation(app, new Location("gps"));
		TripEndOfflineActivity activity = Robolectric.buildActivity(TripEndOfflineActivity.class).setup().get();
		activity.findViewById(R.id.btnGoOnline).performClick();
		Intent[] next = new Intent[1];
		TestSupport.waitFor("the map", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(DriverMapActivity.class.getName(), next[0].getComponent().getClassName());
		assertTrue((next[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals(BackgroundLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(Constants.CAB_STATUS.IDLE, SharedPrefUtil.getCabStatus(app));
		assertTrue(activity.isFinishing());
		// The stub appends each status post, so the last entry is the one made by this tap.
		JSONArray statuses = TestSupport.rider("STUB_STATE", new JSONObject()).getJSONObject("DATA")
				.getJSONObject("rider").getJSONArray("statuses");
		JSONObject last = statuses.getJSONObject(statuses.length() - 1);
		assertEquals("UP_LOCATION", last.getString("kind"));
		assertEquals("IDLE", last.getString("cab_status"));
		assertEquals("KA01AB1234", last.getString("cab_id"));
	}
}
