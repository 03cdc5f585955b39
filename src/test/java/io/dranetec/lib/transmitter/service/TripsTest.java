/*
 * Drives trips and lite trips against the test server through `lib`, checking the trip, task and
 * GPS records in `tracking()`. GPS fixes go in through TripLocationChangedIntentService and are
 * posted in batches when TripAlarmReceiver fires. failNext makes calls to a server path fail, so
 * the test can check that completions and the trip end are kept in SharedPreferences and retried
 * on later alarm runs. The order matters: the task completion must be sent before the kept end,
 * and the end flushes the fixes first.
 */
package io.dranetec.lib.transmitter.service;

import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.dranetec.lib.common.model.HTDriver;
import io.dranetec.lib.common.model.HTPlace;
import io.dranetec.lib.transmitter.model.HTLite;
import io.dranetec.lib.transmitter.model.HTLiteParams;
import io.dranetec.lib.transmitter.model.HTTripParamsBuilder;
import io.dranetec.lib.transmitter.model.TransmitterConstants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Trips and lite trips. */
@RunWith(RobolectricTestRunner.class)
public class TripsTest extends LibTestBase {

	/** A trip started, its GPS collected and posted in batches, then ended. */
	@Test
	public void tripCollectsPostsAndEnds() throws Exception {
		TripResult start = new TripResult();
		lib.startTrip(new HTTripParamsBuilder().setDriverID("drv-1").setTaskIDs(new ArrayList<>(Collections.singletonList("drop-1")))
				.createHTTripParams(), start);
		String tripID = ok("trip start", start.r).getId();
		assertTrue(lib.isTripActive());
		assertEquals(tripID, lib.getActiveTripID());
		JSONObject trip = tracking().getJSONObject("trips").getJSONObject(tripID);
		assertEquals("active", trip.getString("status"));
		// 12.9716 is neither of the later fixes (12.98, 12.99), so the start location is the
		// position held before the trip.
		assertEquals(12.9716, trip.getJSONObject("start_location").getDouble("latitude"), 1e-6);

		TripService service = startedService(TripService.class);
		moveTo(fix(12.98, 77.60), TripLocationChangedIntentService.class);
		fireAlarm(TripAlarmReceiver.class);
		until("GPS batch", () -> tracking().getJSONArray("gps").length() == 1);
		assertEquals(tripID, tracking().getJSONArray("gps").getJSONObject(0).getString("trip_id"));

		TripResult refresh = new TripResult();
		lib.refreshTrip(refresh);
		assertEquals("active", ok("trip refresh", refresh.r).getStatus());

		// With the task server down a completion is kept; the trip does not end before it is sent.
		running(TripService.class);
		failNext("/api/v1/tasks/drop-1/completed/", 2);
		CompleteResult done = new CompleteResult();
		lib.completeTask("drop-1", done);
		assertEquals("drop-1", ok("task completion", done.r));
		List<Intent> heard = heard(TransmitterConstants.HT_ON_TASK_COMPLETED_INTENT, TransmitterConstants.HT_ON_TRIP_ENDED_INTENT);

		// The end flushes the fixes first; with the GPS server down, the end is kept for the next run.
		moveTo(fix(12.99, 77.61), TripLocationChangedIntentService.class);
		// The end flushes the fixes first, so failing the bulk GPS post once is what makes the end
		// be kept.
		failNext("/api/v1/gps/bulk/", 1);
		TripResult end = new TripResult();
		lib.endTrip(end);
		// A kept end yields no trip, and the server still shows the trip active.
		assertNull(ok("trip end", end.r));
		assertEquals("active", tracking().getJSONObject("trips").getJSONObject(tripID).getString("status"));
		SharedPreferences prefs = app.getSharedPreferences("io.dranetec.lib:SharedPreference", 0);
		fireAlarm(TripAlarmReceiver.class);
		until("completion retried", () -> !heard.isEmpty()
				|| prefs.getString("io.dranetec.lib:SharedPreferencePendingTaskList", "").contains("drop-1"));
		idle();
		assertEquals(0, heard.size());
		// The task is then completed; an end call that fails again keeps the end and is not reported as ended.
		String endPath = "/api/v1/trips/" + tripID + "/end/";
		failNext(endPath, 1);
		fireAlarm(TripAlarmReceiver.class);
		// A zero fail count shows the end call was made and used up its failure; the pending-end
		// key shows the end was kept again.
		until("end kept again", () -> tracking().getJSONObject("fail").getInt(endPath) == 0
				&& prefs.contains("io.dranetec.lib:SharedPreferencePendingEndTrip"));
		idle();
		// Only the task completion is broadcast by now; the trip end comes on the next run and
		// becomes heard.get(1).
		assertEquals(1, heard.size());
		fireAlarm(TripAlarmReceiver.class);
		until("service stopped", () -> shadowOf(service).isStoppedBySelf());
		assertEquals("completed", tracking().getJSONObject("trips").getJSONObject(tripID).getString("status"));
		assertEquals("completed", tracking().getJSONObject("tasks").getJSONObject("drop-1").getString("status"));
		assertEquals(tripID, heard.get(1).getStringExtra(TransmitterConstants.HT_ON_TRIP_ENDED_INTENT_EXTRA_TRIP_ID));
		// Two fixes: the batch from the first alarm plus the one held back while the GPS server
		// failed.
		until("GPS flushed", () -> tracking().getJSONArray("gps").length() == 2);
		assertFalse(lib.isTripActive());
		assertNull(lib.getActiveTripID());

		// clearCurrentTrip forgets a trip without the server.
		lib.startTrip(new HTTripParamsBuilder().setDriverID("drv-1").createHTTripParams(), start = new TripResult());
		ok("second trip start", start.r);
		// Cleared so that the next stopped service seen comes from clearCurrentTrip.
		shadowOf(app).clearStartedServices();
		lib.clearCurrentTrip();
		assertFalse(lib.isTripActive());
		assertEquals(TripService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	/** A lite trip, then a trip for its task with the trip's ETA copied; ended as a trip. */
	@Test
	public void liteTripStartsATripAndEnds() throws Exception {
		LiteResult r = new LiteResult();
		lib.startLiteTrip(new HTLiteParams(new HTDriver("drv-l", "Lee"), new HTPlace("Office", "MG Road", 12.9750, 77.6060)), r);
		HTLite lite = ok("lite trip start", r.r);
		JSONObject task = tracking().getJSONObject("tasks").getJSONObject(lite.getTaskID());
		// The lite trip's task points to its trip through trip_id, which must be the active trip.
		JSONObject trip = tracking().getJSONObject("trips").getJSONObject(task.getString("trip_id"));
		assertEquals(lib.getActiveTripID(), trip.getString("id"));
		assertEquals("drv-l", trip.getString("driver_id"));
		assertEquals(lite.getTaskID(), trip.getJSONArray("task_ids").getString(0));
		TripResult refresh = new TripResult();
		lib.refreshTrip(refresh);
		assertNotNull(lite.getETA());
		// The lite trip's ETA must be the same as the ETA the refreshed trip reports.
		assertEquals(ok("trip refresh", refresh.r).getETA(), lite.getETA());

		startedService(TripService.class);
		TripResult end = new TripResult();
		lib.endLiteTrip(end);
		// Ending a lite trip ends it as a trip, so the result is the completed trip.
		assertEquals("completed", ok("lite trip end", end.r).getStatus());
		assertFalse(lib.isTripActive());
	}
}
