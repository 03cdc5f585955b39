/*
 * Drives the incoming ride-request screen for a signed-in driver whose cab is IDLE. It checks the
 * request's text, the alarm sound and vibration, and the 30 s countdown, then each way the screen
 * can end: a tap on the map accepts, while the deny button or an expired countdown rejects. It
 * also covers the tracking server failing a step. setUp creates the ride and hooks the media
 * player and vibrator shadows. Most helpers (signIn, ride, track, tracked, state, reports, idle,
 * next, text) come from DriverMapActivityTest.
 */
package in.priberex.rider;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import in.priberex.rider.utils.Constants.CAB_STATUS;
import in.priberex.rider.utils.Constants.TRIP_STATUS;
import in.priberex.rider.utils.SharedPrefUtil;
import io.dranetec.lib.transmitter.service.HTTransmitterService;

import static in.priberex.rider.DriverMapActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TripAcceptDenyActivityTest {

	private Application app;
	private JSONObject trip;
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private ShadowVibrator vibrator;

	@Before
	public void setUp() throws Exception {
		// The ride is created with an ETA, a passenger rating and a destination, which the request
		// screen then shows.
		app = signIn(CAB_STATUS.IDLE);
		trip = ride(app, new JSONObject().put("ETA_time", "4 min").put("passenger_ratings", "4.5").put("dest_point", "Airport"));
		// ShadowMediaPlayer needs media info registered for the alarm's resource URI before it can
		// prepare it: 60000 ms long, with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://in.priberex.rider/" + R.raw.alarm)),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Each player the app creates is recorded, so players.get(0) is the alarm player and its
		// state can be checked.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
	}

	@Test
	public void requestShownThenMapTapAccepts() throws Exception {
		String previous = track(app, "old-task");
		TripAcceptDenyActivity activity = Robolectric.buildActivity(TripAcceptDenyActivity.class).setup().get();
		assertEquals("Pickup request from Asha Location : MG Road", text(activity.findViewById(R.id.txtPassangeData)));
		assertEquals("4 min", text(activity.findViewById(R.id.txtETA)));
		assertEquals("4.5", text(activity.findViewById(R.id.txtRatings)));
		assertEquals("Destination: Airport", text(activity.findViewById(R.id.txtDestination)));
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertTrue(vibrator.isVibrating());
		// The vibration is set for 30000 ms, matching the countdown length.
		assertEquals(30000, vibrator.getMilliseconds());
		idle(1500);
		assertEquals("28", text(activity.findViewById(R.id.tvTimer)));

		// A tap on the map fragment's view is the accept gesture; there is no separate accept
		// button in this test.
		activity.getFragmentManager().findFragmentById(R.id.map).getView().performClick();
		TestSupport.waitFor("the map", () -> activity.isFinishing());
		// The map opens with CLEAR_TOP, so the earlier map screen under this one does not survive.
		Intent map = shadowOf(app).getNextStartedActivity();
		assertEquals(DriverMapActivity.class.getName(), map.getComponent().getClassName());
		// The flag is masked out because other flags may be set on the same intent.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, map.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		assertEquals(CAB_STATUS.DISPATCHED, SharedPrefUtil.getCabStatus(app));
		assertEquals(TRIP_STATUS.ACCEPT, SharedPrefUtil.getTripStatus(app));
		// Exactly one ACCEPT trip status and one DISPATCHED location report reach the stub.
		assertEquals(1, reports("TRIP_STATUS", "ACCEPT"));
		assertEquals(1, reports("UP_LOCATION", "DISPATCHED"));
		// Accepting releases the alarm player (state END) and stops the vibration.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertFalse(vibrator.isVibrating());
		assertEquals("completed", tracked("trips", previous));
		// The new active tracking trip holds the pickup and drop task ids, in that order.
		assertEquals(new JSONArray().put(trip.getString("pickup_task_id")).put(trip.getString("drop_task_id")).toString(),
				state("tracking", "trips", HTTransmitterService.getInstance(app).getActiveTripID()).getJSONArray("task_ids").toString());
	}

	/** The tracking server answers the next request under this path with 503. */
	private static void failTracking(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("https://app.tracker.example/stub/fail/").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(new JSONObject().put("path", path).toString().getBytes(StandardCharsets.UTF_8));
		// The stub must acknowledge with 200, or the next request under that path would not fail
		// as the test expects.
		assertEquals(200, c.getResponseCode());
	}

	/** A failed tracking step lets the driver tap again (start failed) or the countdown deny (earlier trip not ended). */
	@Test
	public void failedTrackingStepLeavesTheRequestOpen() throws Exception {
		TripAcceptDenyActivity activity = Robolectric.buildActivity(TripAcceptDenyActivity.class).setup().get();
		// The failure is armed after the screen is up, so the first tap's call to start the
		// tracking trip gets the 503.
		failTracking("/api/v1/trips/");
		activity.getFragmentManager().findFragmentById(R.id.map).getView().performClick();
		TestSupport.waitFor("start refused", () -> "Failed to start Dranetec trip.".equals(ShadowToast.getTextOfLatestToast()));
		// The progress dialog is gone, so the driver can tap again; the armed failure was used up,
		// and the second tap succeeds.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		activity.getFragmentManager().findFragmentById(R.id.map).getView().performClick();
		TestSupport.waitFor("the map", () -> activity.isFinishing());
		// Still a single ACCEPT, so the failed first tap reported no acceptance.
		assertEquals(1, reports("TRIP_STATUS", "ACCEPT"));

		// A second request arrives while a tracking trip is active, and the call that ends that
		// trip is made to fail.
		TripAcceptDenyActivity again = Robolectric.buildActivity(TripAcceptDenyActivity.class).setup().get();
		failTracking("/api/v1/trips/" + HTTransmitterService.getInstance(app).getActiveTripID() + "/end/");
		again.getFragmentManager().findFragmentById(R.id.map).getView().performClick();
		TestSupport.waitFor("end refused", () -> "Failed to end previous dranetec trip.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// With the end refused, the request stays open until the 30 s countdown rejects it.
		idle(30000);
		TestSupport.waitFor("the map", () -> again.isFinishing());
		assertEquals(1, reports("TRIP_STATUS", "REJECT"));
	}

	@Test
	public void denyOrTimeOutRejects() throws Exception {
		TripAcceptDenyActivity denied = Robolectric.buildActivity(TripAcceptDenyActivity.class).setup().get();
		// The deny button rejects at once, without waiting for the countdown.
		denied.findViewById(R.id.btnDeny).performClick();
		TestSupport.waitFor("the map", () -> denied.isFinishing());
		assertEquals(1, reports("TRIP_STATUS", "REJECT"));
		// Rejecting sets the cab back to IDLE and returns to the driver map.
		assertEquals(CAB_STATUS.IDLE, SharedPrefUtil.getCabStatus(app));
		assertEquals(DriverMapActivity.class.getName(), next(app));
		assertFalse(vibrator.isVibrating());

		// The cab is set to DISPATCHED first, so the timeout is shown to set IDLE whatever the
		// status was before.
		SharedPrefUtil.setCabStatus(app, CAB_STATUS.DISPATCHED);
		TripAcceptDenyActivity ignored = Robolectric.buildActivity(TripAcceptDenyActivity.class).setup().get();
		// At 29 s the screen is still open; only the last second ends it.
		idle(29000);
		assertFalse(ignored.isFinishing());
		idle(1000);
		TestSupport.waitFor("the map", () -> ignored.isFinishing());
		// The REJECT count is cumulative, one from the deny and one from the timeout.
		assertEquals(2, reports("TRIP_STATUS", "REJECT"));
		assertEquals(CAB_STATUS.IDLE, SharedPrefUtil.getCabStatus(app));
		assertEquals(DriverMapActivity.class.getName(), next(app));
	}
}
