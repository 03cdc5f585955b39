/*
 * Feeds GCM intents straight to GCMIntentService.onHandleIntent and checks what each one produces.
 * A ride push opens nothing until a driver is stored; after that it opens the accept/deny screen
 * and stores the passenger. A push with a notification_id opens the passenger-cancel screen, and a
 * registration error is broadcast as a display message.
 */
package in.priberex.rider;

import android.app.Application;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

import in.priberex.rider.utils.SharedPrefUtil;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

	@Test
	public void pushOpensRideRequestOrCancelNoticeAndErrorIsBroadcast() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
		Intent request = new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("passenger_name", "Asha")
				.putExtra("trip_id", "1001").putExtra("lat", "12.98").putExtra("lng", "77.6")
				.putExtra("dest_lat", "13.0").putExtra("dest_lng", "77.65");
		service.onHandleIntent(request);
		// No driver data is stored yet, so the request opens no screen.
		assertNull(shadowOf(app).getNextStartedActivity());

		// Storing only the driver ID is enough for the next push to open the accept/deny screen.
		SharedPrefUtil.setDriverData(app, new JSONObject("{\"ID\":\"101\"}"));
		service.onHandleIntent(request);
		assertEquals(TripAcceptDenyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The push extras are saved as the passenger and read back through SharedPrefUtil.
		assertEquals("Asha", SharedPrefUtil.getPassenger(app).getPassenger_name());
		assertEquals("1001", SharedPrefUtil.getPassenger(app).getTrip_id());

		// A push carrying a notification_id along with the trip id opens the cancel notice
		// instead.
		service.onHandleIntent(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("notification_id", "7").putExtra("trip_id", "1001"));
		assertEquals(CancelByPassengerNotificationListenActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		service.onHandleIntent(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("error", "ACCOUNT_MISSING"));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast sent is the one for the error; its message puts a fixed prefix before
		// the error code.
		Intent shown = sent.get(sent.size() - 1);
		assertEquals("com.androidhive.pushnotifications.DISPLAY_MESSAGE", shown.getAction());
		assertEquals("Push registration error: ACCOUNT_MISSING", shown.getStringExtra("message"));
	}
}
