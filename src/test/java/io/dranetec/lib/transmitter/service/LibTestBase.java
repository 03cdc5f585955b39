/*
 * Base class for the tracking library's tests. Before each test it resets the stub and the
 * library, grants fine location, turns on the GPS and network providers with a last-known GPS fix,
 * and takes the HTTransmitterService instance. Subclasses drive Android by hand: startedService
 * and moveTo build services from the intents the library started, and fireAlarm sends scheduled
 * PendingIntents. http, tracking, failNext and refuseNext talk to the tracker stub. Callbacks fill
 * Result objects, which ok and failed wait on.
 */
package io.dranetec.lib.transmitter.service;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import in.priberex.rider.TestSupport;
import io.dranetec.lib.common.model.HTTask;
import io.dranetec.lib.transmitter.model.HTLite;
import io.dranetec.lib.transmitter.model.HTShift;
import io.dranetec.lib.transmitter.model.HTTrip;
import io.dranetec.lib.transmitter.model.callback.HTCompleteTaskStatusCallback;
import io.dranetec.lib.transmitter.model.callback.HTLiteStatusCallback;
import io.dranetec.lib.transmitter.model.callback.HTShiftStatusCallback;
import io.dranetec.lib.transmitter.model.callback.HTTaskStatusCallback;
import io.dranetec.lib.transmitter.model.callback.HTTripStatusCallback;

import static org.robolectric.Shadows.shadowOf;

/** Shared set-up for the tracking library's tests: a fresh process state, a fix, the stubs. */
abstract class LibTestBase {

	/**
	 * Base URL of the tracker stub; tests add paths under /stub/ to read its state, script
	 * failures or set controls.
	 */
	static final String TRACKER = "https://app.tracker.example";

	Application app;
	HTTransmitterService lib;
	LocationManager lm;
	/**
	 * Counts moveTo calls so that each fix gets a later elapsed time than the one before.
	 */
	int moves;

	@Before
	public void setUpLibrary() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestSupport.rider("STUB_RESET", new JSONObject());
		// The library is reset before as well as after each test, so a test starts clean whatever
		// ran before it.
		newProcess();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		lm = app.getSystemService(LocationManager.class);
		// Location mode "high accuracy": GPS and network on.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(12.9716, 77.5946));
		// getInstance is called only after the reset, so the singleton is built with this test's
		// application.
		lib = HTTransmitterService.getInstance(app);
	}

	/** Each test is a new process: the singletons keep the first caller's context, the services their instance. */
	@After
	public void newProcess() throws Exception {
		TestSupport.resetLibrary();
	}

	/** What ActivityManager reports as running. */
	void running(Class<?>... services) {
		// The given list replaces the whole running list, so a call with no classes reports that
		// no service runs.
		List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
		for (Class<?> c : services) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, c);
			list.add(info);
		}
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(list);
	}

	static Location fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(5);
		// Each fix is stamped with the current wall-clock time and an accuracy of 5 m.
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/** POSTs (body given) or GETs a stub URL and returns the reply. */
	static JSONObject http(String url, String body) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// Setting doOutput makes HttpURLConnection send a POST; with no body the request stays
			// a GET.
			if (body != null) {
				c.setDoOutput(true);
				c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
			}
			// Statuses of 400 and above are read from the error stream, since getInputStream would
			// throw for them; a refused request thus still yields its JSON body.
			try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
				return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			// Any failure, including a reply that is not JSON, becomes an AssertionError that
			// names the URL, so callers need no checked exceptions.
			throw new AssertionError(url, e);
		}
	}

	static JSONObject tracking() throws Exception {
		return http(TRACKER + "/stub/state/", null).getJSONObject("tracking");
	}

	/** The stub answers the next requests under this path with 503, as a server that is down. */
	static void failNext(String path, int times) {
		refuseNext(path, times, 503);
	}

	/** The stub answers the next requests under this path with this status. */
	static void refuseNext(String path, int times, int status) {
		// The rule is POSTed to /stub/fail/ as JSON built by string joining, with the path quoted
		// and the count and status as numbers.
		http(TRACKER + "/stub/fail/", "{\"path\":\"" + path + "\",\"times\":" + times + ",\"status\":" + status + "}");
	}

	/** The local broadcasts with these actions, from now on. */
	List<Intent> heard(String... actions) {
		// The receiver stays registered on the local broadcast manager, so the returned list keeps
		// filling with each matching broadcast for the rest of the test.
		List<Intent> intents = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				intents.add(intent);
			}
		}, filter);
		return intents;
	}

	/** Builds the service Android was last asked to start, as Android would. */
	<T extends android.app.Service> T startedService(Class<T> type) {
		Intent intent = shadowOf(app).getNextStartedService();
		// Fails when no service was started or the next one is of another class; the intent is
		// taken off the started list in either case.
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("not started: " + type.getSimpleName() + " but " + intent);
		}
		// The service is built with the started intent, created and given one start command with
		// flags 0 and start id 1. The main looper then runs whatever that posted.
		T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
		idle();
		return service;
	}

	/** Fires the service's periodic alarm: its PendingIntent is sent as AlarmManager would. */
	void fireAlarm(Class<?> receiver) throws PendingIntent.CanceledException {
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			PendingIntent pi = alarm.operation;
			// Only the first alarm whose saved intent targets the receiver is sent; when no alarm
			// matches, the test fails.
			if (receiver.getName().equals(shadowOf(pi).getSavedIntent().getComponent().getClassName())) {
				pi.send();
				idle();
				return;
			}
		}
		throw new AssertionError("no alarm for " + receiver.getSimpleName());
	}

	/** Hands a device fix to the location updates a service asked for, through its intent service. */
	void moveTo(Location l, Class<? extends LocationChangedIntentService> type) {
		// Each fix's elapsed time is a minute after the previous one: 60 s for the first call, 120
		// s for the second, because moves starts at 0 in each test's new instance.
		l.setElapsedRealtimeNanos(++moves * 60_000_000_000L);
		shadowOf(lm).simulateLocation(l);
		// The simulated location is expected to have started the location intent service. That
		// intent is taken and handled directly in a built instance of the given type.
		Intent intent = shadowOf(app).getNextStartedService();
		Robolectric.buildService(type, intent).create().get().onHandleIntent(intent);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	interface Check {
		boolean holds() throws Exception;
	}

	static void until(String what, Check check) {
		// Wraps a check that may throw so it fits TestSupport.waitFor; an exception from the check
		// becomes an AssertionError.
		TestSupport.waitFor(what, () -> {
			try {
				return check.holds();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	/** Waits for the callback and returns what succeeded. */
	static <T> T ok(String what, Result<T> r) {
		// Polls the volatile done flag. When the callback reported an error, it fails with that
		// error as the cause.
		TestSupport.waitFor(what, () -> r.done);
		if (r.error != null) {
			throw new AssertionError(what + " failed", r.error);
		}
		return r.value;
	}

	/** Waits for the callback and returns the error it got. */
	static Exception failed(String what, Result<?> r) {
		TestSupport.waitFor(what, () -> r.done);
		if (r.error == null) {
			throw new AssertionError(what + " did not fail");
		}
		return r.error;
	}

	static class Result<T> {
		volatile boolean done;
		T value;
		Exception error;

		/**
		 * Stores the callback's outcome: a value with a null error on success, or a null value
		 * with the exception on failure.
		 */
		void set(T v, Exception e) {
			value = v;
			error = e;
			// done is written last, so its volatile write makes value and error visible to the
			// thread polling in ok or failed.
			done = true;
		}
	}

	static class TripResult extends HTTripStatusCallback {
		final Result<HTTrip> r = new Result<>();
		public void onSuccess(HTTrip trip) { r.set(trip, null); }
		public void onError(Exception e) { r.set(null, e); }
	}

	static class TaskResult extends HTTaskStatusCallback {
		final Result<HTTask> r = new Result<>();
		/**
		 * Keeps the isOffline flag that the success callback passes, next to the task in r.
		 */
		boolean offline;
		public void onSuccess(boolean isOffline, HTTask task) { offline = isOffline; r.set(task, null); }
		public void onError(Exception e) { r.set(null, e); }
	}

	static class CompleteResult extends HTCompleteTaskStatusCallback {
		final Result<String> r = new Result<>();
		public void onSuccess(String taskID) { r.set(taskID, null); }
		public void onError(Exception e) { r.set(null, e); }
	}

	static class LiteResult extends HTLiteStatusCallback {
		final Result<HTLite> r = new Result<>();
		public void onSuccess(HTLite lite) { r.set(lite, null); }
		public void onError(Exception e) { r.set(null, e); }
	}

	static class ShiftResult extends HTShiftStatusCallback {
		final Result<HTShift> r = new Result<>();
		public void onSuccess(HTShift shift) { r.set(shift, null); }
		public void onError(Exception e) { r.set(null, e); }
	}
}
