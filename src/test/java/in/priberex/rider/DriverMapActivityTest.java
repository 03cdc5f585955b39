/*
 * Exercises the driver's map screen end to end against the rider stub server and the tracking
 * library. Static helpers log driver 101 in with a cab and a fix, store a passenger's ride
 * request, start a tracking trip and read server state back through STUB_STATE. setUp leaves the
 * cab DISPATCHED with an accepted trip. Each test adjusts prefs and then launches the activity,
 * since the screen reads prefs when it is created. Tests drive the screen by sliding sliders,
 * tapping buttons, firing alarms and idling the main looper, then check prefs, server records,
 * tracking status and the next started activity.
 */
package in.priberex.rider;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import in.priberex.rider.pojo.Driver;
import in.priberex.rider.pojo.Invoice;
import in.priberex.rider.receiver.TripPointsInsertReceiver;
import in.priberex.rider.utils.Constants.CAB_STATUS;
import in.priberex.rider.utils.Constants.TRIP_STATUS;
import in.priberex.rider.utils.SharedPrefUtil;
import in.intellifox.gps.BackgroundLocationService;
import io.dranetec.lib.transmitter.model.HTTrip;
import io.dranetec.lib.transmitter.model.HTTripParamsBuilder;
import io.dranetec.lib.transmitter.model.callback.HTTripStatusCallback;
import io.dranetec.lib.transmitter.service.HTTransmitterService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DriverMapActivityTest {

	static final String CAB = "KA01AB1234";

	/**
	 * Fetches the whole server state and walks DATA, then part, kind and id; each step uses opt,
	 * so a missing key gives null and fails only at the caller's next call.
	 */
	static JSONObject state(String part, String kind, String id) {
		return TestSupport.rider("STUB_STATE", new JSONObject()).optJSONObject("DATA").optJSONObject(part).optJSONObject(kind).optJSONObject(id);
	}

	static String tracked(String kind, String id) {
		// Example: tracked("trips", trackId) reads DATA.tracking.trips[trackId].status, which
		// tests poll until it reads "completed".
		return state("tracking", kind, id).optString("status");
	}

	/** How many UP_LOCATION or TRIP_STATUS reports carried this status. */
	static int reports(String kind, String status) {
		JSONArray all = TestSupport.rider("STUB_STATE", new JSONObject()).optJSONObject("DATA").optJSONObject("rider").optJSONArray("statuses");
		int n = 0;
		for (int i = 0; i < all.length(); i++) {
			JSONObject s = all.optJSONObject(i);
			// The status field depends on kind: UP_LOCATION entries are matched on cab_status, all
			// others on trip_status; for instance {"kind":"TRIP_STATUS","trip_status":"WAITING"}
			// adds one to reports("TRIP_STATUS","WAITING").
			n += s.optString("kind").equals(kind) && status.equals(s.optString(kind.equals("UP_LOCATION") ? "cab_status" : "trip_status")) ? 1 : 0;
		}
		return n;
	}

	/** Driver 101 logged in with CAB, a fix, the cab in this status; the tracking library's singleton made anew. */
	static Application signIn(CAB_STATUS status) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Server stubs and the tracking library are reset first, so no trip, session or status
		// from an earlier test survives.
		TestSupport.rider("STUB_RESET", new JSONObject());
		TestSupport.resetLibrary();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Fine location permission and an enabled network provider are set so the app's location
		// checks pass.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// The LOGIN reply's DATA is stored as the driver, then the cab is set on it and stored
		// again, because screens read the selected cab from prefs.
		SharedPrefUtil.setDriverData(app, TestSupport.rider("LOGIN", new JSONObject().put("username", "driver1").put("password", "secret1")).optJSONObject("DATA"));
		Driver driver = SharedPrefUtil.getDriverData(app);
		driver.setSelected_cab(CAB);
		SharedPrefUtil.setDriverData(app, driver);
		// Registers the cab on the server session too, as cab selection would.
		TestSupport.rider("CAB_SELECTION", new JSONObject().put("driver_id", "101").put("cab_id", CAB));
		SharedPrefUtil.setIsLogin(app, true);
		fix(app, 12.9716, 77.5946);
		// The cab status is set last; tests may still override it, or the trip status, before
		// launch.
		SharedPrefUtil.setCabStatus(app, status);
		return app;
	}

	static void fix(Context context, double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		SharedPrefUtil.setLocation(context, location);
		// The fix goes both to prefs and to the shadow LocationManager, so stored and live
		// location readers see it; the timestamp makes it current.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/** A passenger's ride request for CAB, stored as the app stores it. */
	static JSONObject ride(Context context, JSONObject extra) throws Exception {
		// The fixed keys are put into extra, so they override any same keys it already held.
		JSONObject trip = TestSupport.rider("STUB_RIDE_REQUEST", extra.put("cab_id", CAB).put("lat", 12.98).put("lng", 77.6).put("dest_lat", 13.0)
				.put("dest_lng", 77.62).put("passenger_name", "Asha").put("pick_point", "MG Road").put("passenger_phone", "9811111111")).optJSONObject("DATA");
		// The stub's DATA is stored as a JSON string; tests read the trip id and the pickup and
		// drop task ids back from it.
		SharedPrefUtil.setPassenger(context, trip.toString());
		return trip;
	}

	/** Starts a tracking trip through the library, as TripAcceptDenyActivity does; returns its id. */
	static String track(Context context, String... taskIds) {
		HTTransmitterService service = HTTransmitterService.getInstance(context);
		// The callback result is carried out through a one-slot array, holding either the trip or
		// the error.
		Object[] result = new Object[1];
		service.startTrip(new HTTripParamsBuilder().setDriverID("101").setTaskIDs(new ArrayList<>(Arrays.asList(taskIds)))
				.createHTTripParams(), new HTTripStatusCallback() {
			public void onSuccess(HTTrip trip) {
				result[0] = trip;
			}

			public void onError(Exception error) {
				result[0] = error;
			}
		});
		TestSupport.waitFor("the tracking trip", () -> result[0] != null);
		// Fails with the error's text when the library reported an error instead of a trip.
		assertTrue(String.valueOf(result[0]), result[0] instanceof HTTrip);
		return service.getActiveTripID();
	}

	static void idle(long millis) {
		// Runs the main-looper tasks due within the given time, advancing the clock; idle(0) runs
		// only what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static String next(Application app) {
		// Throws NullPointerException if no activity was started.
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	static String text(Object view) {
		return ((TextView) view).getText().toString();
	}

	private Application app;
	private JSONObject trip;
	private DriverMapActivity activity;

	@Before
	public void setUp() throws Exception {
		// Each test starts with a dispatched cab, Asha's ride request for MG Road and an accepted
		// trip; launch() is left to the test.
		app = signIn(CAB_STATUS.DISPATCHED);
		trip = ride(app, new JSONObject());
		SharedPrefUtil.setTripStatus(app, TRIP_STATUS.ACCEPT);
	}

	private void launch() {
		activity = Robolectric.buildActivity(DriverMapActivity.class).setup().get();
	}

	/** A finger drags the slider's thumb from its start to this fraction of its width and lets go. */
	private void slide(int slider, float fraction) {
		// Layout is given time to run, so the slider has a width before touches are sent.
		idle(100);
		View v = activity.findViewById(slider);
		assertTrue(v.getWidth() > 0 && v.isShown());
		float y = v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// The touch goes down at x=1 and half height, moves to the fraction of the width, then
		// lifts there; with a width of 400 and fraction 0.5, the thumb is released at x=200.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, v.getWidth() * fraction, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, v.getWidth() * fraction, y, 0));
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Finds the scheduled alarm whose PendingIntent targets TripPointsInsertReceiver, or null when
	 * none is scheduled; tests use null to show the alarm was cancelled.
	 */
	private ScheduledAlarm pointsAlarm(AlarmManager alarms) {
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(TripPointsInsertReceiver.class.getName())) {
				return alarm;
			}
		}
		return null;
	}

	@Test
	public void mapShowsDispatchedTripAndRedraws() throws Exception {
		launch();
		// For a dispatched cab, the arrive slider and the passenger panel show while the start/end
		// panel is hidden.
		assertTrue(shown(R.id.lyArrive) && shown(R.id.rlPassengerDetails) && !shown(R.id.lystrtend));
		assertEquals("Passenger Name : Asha\n MG Road", text(activity.findViewById(R.id.tvPassDetails)));
		GoogleMap map = ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
		// The first marker is the cab at the stored fix, compared with float literals widened to
		// double; the redraw below is compared at double precision.
		assertEquals(new LatLng(12.9716f, 77.5946f), map.getMarkers().get(0).getPosition());
		// Ten seconds of main-looper time pass before the route is awaited.
		idle(10000);
		TestSupport.waitFor("the route", () -> map.getPolylines().size() == 1);
		// The expected route runs from the cab at 12.9716,77.5946 east to longitude 77.6, then
		// north to the pickup at 12.98,77.6 (the ride's lat and lng); the second marker is that
		// pickup.
		assertEquals(Arrays.asList(new LatLng(12.9716f, 77.5946f), new LatLng(12.9716f, 77.6), new LatLng(12.98, 77.6)),
				map.getPolylines().get(0).getPoints());
		assertEquals(new LatLng(12.98, 77.6), map.getMarkers().get(1).getPosition());

		// A new fix from the location service redraws the cab; with the route option off, no route.
		fix(app, 12.975, 77.598);
		// key_route_option is written as false straight into rider_prefs before the broadcast, so
		// the redraw runs with routes off.
		app.getSharedPreferences("rider_prefs", Context.MODE_PRIVATE).edit().putBoolean("key_route_option", false).commit();
		app.sendBroadcast(new Intent("location_changed"));
		idle(0);
		assertEquals(new LatLng(12.975, 77.598), map.getMarkers().get(0).getPosition());
		assertTrue(map.getPolylines().isEmpty());

		// The passenger info dialog adds the phone number after the name and pickup point.
		activity.findViewById(R.id.btnPassengerInfo).performClick();
		assertEquals("Asha \n MG Road\n9811111111", text(ShadowDialog.getLatestDialog().findViewById(R.id.txtPassengerInfo)));
	}

	@Test
	public void gpsOffWarnsThenLogsOut() throws Exception {
		// GPS is turned off before launch; the network provider stays on from signIn.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		launch();
		idle(10000);
		assertEquals("Please Enable your GPS setting within 20 sec else you will be logout",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// After the warning, a further 20 seconds lets the logout run; the cab goes OFFLINE and
		// the login screen opens.
		idle(20000);
		TestSupport.waitFor("logout", () -> !SharedPrefUtil.isLogin(app));
		assertEquals(CAB_STATUS.OFFLINE, SharedPrefUtil.getCabStatus(app));
		assertTrue(activity.isFinishing());
		assertEquals(LoginActivity.class.getName(), next(app));
	}

	@Test
	public void tripArriveStartStop() throws Exception {
		String pickup = trip.getString("pickup_task_id"), tripId = trip.getString("trip_id");
		String trackId = track(app, pickup, trip.getString("drop_task_id"));
		launch();
		// A half drag comes first, then a full one; only the state after both is checked: cab and
		// trip WAITING, with exactly one WAITING report.
		slide(R.id.sliderArrive, 0.5f);
		slide(R.id.sliderArrive, 1f);
		TestSupport.waitFor("arrived", () -> SharedPrefUtil.getCabStatus(app) == CAB_STATUS.WAITING);
		assertEquals(TRIP_STATUS.WAITING, SharedPrefUtil.getTripStatus(app));
		assertEquals(1, reports("TRIP_STATUS", "WAITING"));
		assertTrue(shown(R.id.lystrtend) && !shown(R.id.lyArrive));

		// The same start slider both starts the trip and, in its next state, ends it.
		slide(R.id.sliderStartTrip, 1f);
		TestSupport.waitFor("started", () -> SharedPrefUtil.getCabStatus(app) == CAB_STATUS.BOOKED);
		assertEquals(TRIP_STATUS.START, SharedPrefUtil.getTripStatus(app));
		assertEquals(1, reports("TRIP_STATUS", "START"));
		// Starting the trip completes the pickup task in the tracking library.
		TestSupport.waitFor("pickup task completed", () -> tracked("tasks", pickup).equals("completed"));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Each fix is followed by firing the points alarm and running the looper, so the receiver
		// records that point; the two fixes give the two-point trip_path checked after completion.
		for (double[] p : new double[][]{{12.98, 77.6}, {12.99, 77.61}}) {
			fix(app, p[0], p[1]);
			shadowOf(alarms).fireAlarm(pointsAlarm(alarms));
			idle(0);
		}

		slide(R.id.sliderStartTrip, 1f);
		// Completion leaves the cab OFFLINE and the trip COMPLETED, and cancels the points alarm.
		TestSupport.waitFor("completed", () -> SharedPrefUtil.getCabStatus(app) == CAB_STATUS.OFFLINE);
		assertEquals(TRIP_STATUS.COMPLETED, SharedPrefUtil.getTripStatus(app));
		assertNull(pointsAlarm(alarms));
		assertEquals("[[12.98,77.6],[12.99,77.61]]", state("rider", "trips", tripId).getString("trip_path"));
		// The receipt screen gets an Invoice whose id is "INV" followed by the trip id.
		Intent receipt = shadowOf(app).getNextStartedActivity();
		assertEquals(TripDetailsActivity.class.getName(), receipt.getComponent().getClassName());
		assertEquals("INV" + tripId, ((Invoice) receipt.getSerializableExtra("INVOICE")).getINVOICE_ID());
		TestSupport.waitFor("tracking trip ended", () -> tracked("trips", trackId).equals("completed"));
	}

	@Test
	public void cancelNeedsReason() throws Exception {
		String trackId = track(app, trip.getString("pickup_task_id"), trip.getString("drop_task_id"));
		launch();
		// Sliding cancel opens a dialog; tapping cancel with the default reason only shows a toast
		// and keeps the dialog open.
		slide(R.id.sliderCancel, 1f);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btnCancelTrip).performClick();
		assertEquals("Please enter reason", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		// Nothing is cancelled until a reason is confirmed and the server accepts the abort.
		assertEquals(CAB_STATUS.DISPATCHED, SharedPrefUtil.getCabStatus(app));
		assertEquals(TRIP_STATUS.ACCEPT, SharedPrefUtil.getTripStatus(app));

		((Spinner) dialog.findViewById(R.id.spnTripCancelReason)).setSelection(2);
		dialog.findViewById(R.id.btnCancelTrip).performClick();
		// The abort completes asynchronously, so the IDLE location report is awaited first; the
		// server trip, prefs, tracking trip and panels are checked after it.
		TestSupport.waitFor("IDLE reported", () -> reports("UP_LOCATION", "IDLE") > 0);
		JSONObject aborted = state("rider", "trips", trip.getString("trip_id"));
		assertEquals("ABORT", aborted.getString("status"));
		assertEquals("Passenger not reachable", aborted.getString("aborted_for"));
		assertEquals(CAB_STATUS.IDLE, SharedPrefUtil.getCabStatus(app));
		assertEquals(TRIP_STATUS.ABORT, SharedPrefUtil.getTripStatus(app));
		TestSupport.waitFor("tracking trip ended", () -> tracked("trips", trackId).equals("completed"));
		TestSupport.waitFor("panels hidden", () -> !shown(R.id.lyArrive) && !shown(R.id.rlPassengerDetails));
	}

	@Test
	public void parcelCollectCashGatesStartAndCallDialsReceiver() throws Exception {
		// The parcel request replaces the stored passenger; pay_by sender with a fare of 150 gives
		// a collect-cash button labelled with that amount.
		ride(app, new JSONObject().put("trip_type", "parcel").put("pay_by", "sender").put("parcel_fare", "150")
				.put("receiver_name", "Ravi").put("receiver_phone", "9822222222").put("delivery_add", "Indiranagar"));
		// The screen is launched in the waiting state, so the start slider is the live one.
		SharedPrefUtil.setCabStatus(app, CAB_STATUS.WAITING);
		SharedPrefUtil.setTripStatus(app, TRIP_STATUS.WAITING);
		launch();
		View cash = activity.findViewById(R.id.btnCollectCash);
		assertEquals("Collect Cash150Rs.", text(cash));
		slide(R.id.sliderStartTrip, 1f);
		assertEquals("Collect cash first!", ShadowToast.getTextOfLatestToast());
		// Tapping collect hides the button, after which the start slide goes through.
		cash.performClick();
		assertFalse(cash.isShown());
		slide(R.id.sliderStartTrip, 1f);
		TestSupport.waitFor("started", () -> SharedPrefUtil.getCabStatus(app) == CAB_STATUS.BOOKED);
		// Once the trip has started, the details line and the call button use the receiver instead
		// of the passenger.
		assertEquals("Receiver Name : Ravi\n Indiranagar", text(activity.findViewById(R.id.tvPassDetails)));
		activity.findViewById(R.id.btnCall).performClick();
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:9822222222", dial.getDataString());
	}

	@Test
	public void menuOfflineOnlineTripsProfileLogout() throws Exception {
		// The cab starts IDLE, so the first tap on the on/off item takes it offline.
		SharedPrefUtil.setCabStatus(app, CAB_STATUS.IDLE);
		launch();
		// The options menu as the window builds it; a tap on an item reaches onMenuItemSelected.
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreatePanelMenu(0, menu);
		// Going offline stops BackgroundLocationService and opens TripEndOfflineActivity; the next
		// tap on the same item brings the cab back online.
		activity.onMenuItemSelected(0, menu.findItem(R.id.onoff));
		TestSupport.waitFor("offline", () -> SharedPrefUtil.isOffline(app));
		assertEquals(CAB_STATUS.OFFLINE, SharedPrefUtil.getCabStatus(app));
		assertEquals(BackgroundLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(TripEndOfflineActivity.class.getName(), next(app));

		// The service record is cleared so that the next service read is the one started by going
		// online.
		shadowOf(app).clearStartedServices();
		activity.onMenuItemSelected(0, menu.findItem(R.id.onoff));
		TestSupport.waitFor("online", () -> SharedPrefUtil.getCabStatus(app) == CAB_STATUS.IDLE);
		assertEquals(BackgroundLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		activity.onMenuItemSelected(0, menu.findItem(R.id.trip_list));
		assertEquals(PastTripsActivity.class.getName(), next(app));
		activity.onMenuItemSelected(0, menu.findItem(R.id.my_profile));
		assertEquals(DriverDetailsActivity.class.getName(), next(app));
		// Logout sets the cab OFFLINE, clears the login flag, finishes the screen and opens login.
		activity.onMenuItemSelected(0, menu.findItem(R.id.logout));
		TestSupport.waitFor("logged out", () -> !SharedPrefUtil.isLogin(app));
		assertEquals(CAB_STATUS.OFFLINE, SharedPrefUtil.getCabStatus(app));
		assertTrue(activity.isFinishing());
		assertEquals(LoginActivity.class.getName(), next(app));
	}
}
