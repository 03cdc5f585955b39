/*
 * Drives CabLocationBGReceiver through the stub's replies and checks its response to each. A
 * pending ride opens TripAcceptDenyActivity and stores the passenger, and a cancelled ride opens
 * the cancel notice. An ended session reports OFFLINE, broadcasts finish and opens login, and any
 * other error sounds the alarm. Each test resets the stub, stores a fix, then logs driver1 in with
 * a cab before broadcasting to the receiver.
 */
package in.priberex.rider.receiver;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;

import in.priberex.rider.CancelByPassengerNotificationListenActivity;
import in.priberex.rider.LoginActivity;
import in.priberex.rider.R;
import in.priberex.rider.TestSupport;
import in.priberex.rider.TripAcceptDenyActivity;
import in.priberex.rider.utils.Constants;
import in.priberex.rider.utils.SharedPrefUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static in.priberex.rider.TestSupport.rider;
import static in.priberex.rider.api.APICallTaskForPostTest.fix;
import static in.priberex.rider.api.APICallTaskForPostTest.logIn;
import static in.priberex.rider.api.APICallTaskForPostTest.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CabLocationBGReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void reset() throws Exception {
		rider("STUB_RESET", new JSONObject());
		SharedPrefUtil.setLocation(app, fix(12.97, 77.59));
	}

	/** Fires the receiver as LocationUpdate does and returns the screen it opens. */
	private String report() {
		app.sendBroadcast(new Intent(app, CabLocationBGReceiver.class));
		Intent[] next = new Intent[1];
		// The screen opens some time after the broadcast, so report() polls the started
		// activities. Each poll takes one intent off the list, so a second report() in a test sees
		// only the newer screen.
		TestSupport.waitFor("a screen", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0].getComponent().getClassName();
	}

	@Test
	public void pendingOpensRideRequestAndCancelledOpensNotice() throws Exception {
		logIn(app, "KA01AB1234");
		rider("STUB_RIDE_REQUEST", new JSONObject("{\"driver_id\":\"101\",\"passenger_name\":\"Asha\",\"lat\":12.98,\"lng\":77.6,\"dest_lat\":13.0,\"dest_lng\":77.65}"));
		assertEquals(TripAcceptDenyActivity.class.getName(), report());
		assertEquals("Asha", SharedPrefUtil.getPassenger(app).getPassenger_name());
		assertEquals("1001", SharedPrefUtil.getPassenger(app).getTrip_id());
		// The cab is put in DISPATCHED before the passenger cancels, which is the case that must
		// lead to the cancel notice.
		SharedPrefUtil.setCabStatus(app, Constants.CAB_STATUS.DISPATCHED);
		rider("STUB_CANCEL_RIDE", new JSONObject("{\"trip_id\":\"1001\"}"));
		assertEquals(CancelByPassengerNotificationListenActivity.class.getName(), report());
	}

	@Test
	public void logoutReportsOfflineFinishesAndOpensLogin() throws Exception {
		logIn(app, "KA01AB1234");
		rider("STUB_END_SESSION", new JSONObject("{\"driver_id\":\"101\"}"));
		assertEquals(LoginActivity.class.getName(), report());
		JSONArray statuses = state().getJSONArray("statuses");
		// The last status the stub received must be OFFLINE, and some broadcast sent so far must
		// carry the action finish.
		assertEquals("OFFLINE", statuses.getJSONObject(statuses.length() - 1).getString("cab_status"));
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "finish".equals(i.getAction())));
	}

	@Test
	public void otherErrorSoundsTheAlarm() throws Exception {
		// Registers 500 ms of media for the notification sound's resource URI so the shadow player
		// can load it. The create listener keeps the player the receiver makes, so the test can
		// later see that it is playing.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://in.priberex.rider/" + R.raw.notification),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		MediaPlayer[] player = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
		// The stub does not allot KA02CD9012 to driver1, so its reply is an error that is neither
		// a cancel nor an ended session.
		logIn(app, "KA02CD9012");
		app.sendBroadcast(new Intent(app, CabLocationBGReceiver.class));
		Vibrator vibrator = (Vibrator) app.getSystemService(Application.VIBRATOR_SERVICE);
		// A one-second vibration marks the alarm. After it, the player must be playing and the
		// toast must show the stub's message.
		TestSupport.waitFor("the alarm", () -> shadowOf(vibrator).getMilliseconds() == 1000);
		assertTrue(player[0].isPlaying());
		assertEquals("Cab KA02CD9012 is not allotted to you", ShadowToast.getTextOfLatestToast());
	}
}
