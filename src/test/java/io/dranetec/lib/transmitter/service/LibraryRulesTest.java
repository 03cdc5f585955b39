/*
 * Tests the library's building blocks one at a time: the pending start and completion lists, the
 * controls manager, the location table, GPS batching, HTTP error mapping, and
 * HTTransmitterService's argument and state checks. Each test builds its own objects on
 * LibTestBase's fresh set-up. Within a test, each step depends on the state the previous steps
 * left in the same object.
 */
package io.dranetec.lib.transmitter.service;

import android.Manifest;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.LocationManager;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.dranetec.lib.common.network.HTHttpStatusUtils;
import io.dranetec.lib.transmitter.model.HTShiftParams;
import io.dranetec.lib.transmitter.model.HTTaskParamsBuilder;
import io.dranetec.lib.transmitter.model.HTTripParamsBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the library's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest extends LibTestBase {

	@Test
	public void pendingTasksMatchByIdAndFilterByOwner() {
		// Ids compare without regard to case, and two pending tasks with a null id are not equal
		// to each other.
		assertEquals(new PendingStartTask("T1"), new PendingStartTask("t1"));
		assertNotEquals(new PendingStartTask(null), new PendingStartTask(null));
		assertEquals(new PendingTask("T1"), new PendingTask("t1"));
		assertNotEquals(new PendingTask(null), new PendingTask(null));

		PendingStartTaskList starts = new PendingStartTaskList(app);
		starts.addPendingStartTask(new PendingStartTask("T1", "drv-a", null, null, null));
		starts.addPendingStartTask(new PendingStartTask("t1", "drv-a", null, null, null));
		starts.addPendingStartTask(new PendingStartTask("T2", "drv-b", null, null, null));
		// "t1" equals "T1" ignoring case, so the second add leaves the list at two entries; the
		// assertion that follows shows the first, "T1", is kept.
		assertEquals(2, starts.getPendingStartTasks().size());
		// Driver ids also compare ignoring case: "DRV-A" keeps drv-a's task and drops drv-b's.
		starts.clearPendingStartTasksOtherThanID("DRV-A");
		assertEquals("T1", starts.getPendingStartTasks().get(0).getTaskID());
		// A start that was only added has not succeeded, so the list does not count as all
		// started.
		assertFalse(PendingStartTaskList.haveAllTasksStartedSuccessfully(starts.getPendingStartTasks()));
		starts.clearPendingStartTask("t1");
		assertFalse(starts.hasPendingStartTasks());

		PendingTaskList done = new PendingTaskList(app);
		done.addPendingTask(new PendingTask("T1", null, "trip-1", null));
		done.addPendingTask(new PendingTask("T2", null, "", "drv-a", null));
		done.addPendingTask(new PendingTask("T3", null, "trip-2", null));
		// t3 equals T3 ignoring case and is not added. Clearing for TRIP-1 then keeps only T1,
		// dropping T2 with its empty string and T3 with trip-2.
		done.addPendingTask(new PendingTask("t3", null, "trip-1", null));
		done.clearPendingTasksOtherThanID("TRIP-1");
		ArrayList<PendingTask> kept = done.getTasks();
		assertEquals(1, kept.size());
		// haveAllTasksCompleted needs each task marked completed, whatever the outcome.
		// setCompleted(false) marks the task done with a failed outcome, so the success check
		// stays false.
		assertFalse(PendingTaskList.haveAllTasksCompleted(kept));
		kept.get(0).setCompleted(false);
		assertTrue(PendingTaskList.haveAllTasksCompleted(kept));
		assertFalse(PendingTaskList.haveAllTasksCompletedSuccessfully(kept));
		done.clearPendingTask("t1");
		assertFalse(done.hasPendingTasks());
	}

	@Test
	public void controlsTellWhatToRestartOrEnd() {
		// setSDKControls compares the new controls with the stored ones and tells the callback
		// which parts to restart. From the second call on, changing the first number (60 to 30)
		// restarts only the periodic run, and changing the last (30 to 50) restarts only location
		// updates.
		SDKControlsManager manager = new SDKControlsManager(app);
		String[] heard = new String[1];
		UpdateControlsCallback callback = new UpdateControlsCallback() {
			public void OnControlsUpdate(boolean location, boolean periodic) { heard[0] = location + "," + periodic; }
			public void OnControlsTaskEnded() { heard[0] = "task ended"; }
			public void onControlsShiftEnded() { heard[0] = "shift ended"; }
		};
		manager.setSDKControls(new SDKControls("drv", 60, 5, 30), callback);
		assertEquals("false,false", heard[0]);
		manager.setSDKControls(new SDKControls("drv", 30, 5, 30), callback);
		assertEquals("false,true", heard[0]);
		manager.setSDKControls(new SDKControls("drv", 30, 5, 50), callback);
		assertEquals("true,false", heard[0]);
		SDKControls notLive = new SDKControls("drv", 90, 10, 30);
		notLive.setLive(false);
		notLive.setShiftLive(false);
		// When neither the trip nor the shift is live, the outcome depends on which services
		// ActivityManager reports. With none running, both parts restart; with ShiftService alone,
		// the shift ends; with ShiftService and TripService, the task ends.
		manager.setSDKControls(notLive, callback);
		assertEquals("true,true", heard[0]);
		running(ShiftService.class);
		manager.setSDKControls(notLive, callback);
		assertEquals("shift ended", heard[0]);
		running(ShiftService.class, TripService.class);
		manager.setSDKControls(notLive, callback);
		assertEquals("task ended", heard[0]);
		assertEquals(90, manager.getSDKControls().getBatchDuration().intValue());
		// Clearing with "DRV" keeps the 90 stored for "drv", since ids compare ignoring case;
		// clearing with "other" drops them, and the batch duration reads 60 again.
		manager.clearSDKControlsOtherThanID("DRV");
		assertEquals(90, manager.getSDKControls().getBatchDuration().intValue());
		manager.clearSDKControlsOtherThanID("other");
		assertEquals(60, manager.getSDKControls().getBatchDuration().intValue());
	}

	@Test
	public void locationTableFiltersByTripAndDriver() {
		SQLiteDatabase db = SQLiteDatabase.create(null);
		LocationTable.onCreate(db);
		LocationTable.addLocation(db, located("A", null));
		LocationTable.addLocation(db, located(null, "d1"));
		LocationTable.addLocations(db, Arrays.asList(located("B", "d1"), located(null, null)));
		assertEquals(1, LocationTable.getLocationsWithTripID(db, "A").size());
		// Both d1 rows are found, one from each insert method.
		assertEquals(2, LocationTable.getLocationsWithDriverID(db, "d1").size());
		// A trip id with no rows gives null, not an empty list.
		assertNull(LocationTable.getLocationsWithTripID(db, "C"));
		// A trip ID stored as NULL (addLocation) is kept, one stored as "" (addLocations) is not.
		LocationTable.deleteLocationsOtherThanTripID(db, "A");
		// Of the four rows, A's and the one with a NULL trip id from addLocation remain; B's and
		// the one with "" from addLocations are deleted.
		assertEquals(2, LocationTable.getCount(db));
		// With the disk full the bulk insert fails and leaves no transaction open.
		db.setMaximumSize(1);
		// All 200 copies go in one bulk call. After the throw, inTransaction must be false, so
		// addLocations must end its transaction on failure.
		assertThrows(SQLiteException.class, () -> LocationTable.addLocations(db, Collections.nCopies(200, located("A", null))));
		assertFalse(db.inTransaction());
		db.close();
	}

	private static GPSLocation located(String tripID, String driverID) {
		// Every row copies the same fix at 12.9, 77.5 with provider "gps"; only the trip and
		// driver ids differ.
		GPSLocation l = new GPSLocation(fix(12.9, 77.5), "gps");
		l.setTripID(tripID);
		l.setDriverID(driverID);
		return l;
	}

	@Test
	public void gpsBatchesOfFiftyAndTheirResults() {
		// 120 copies split into batches of 50, 50 and 20: full batches of fifty, then the
		// remainder.
		List<GPSLocation> locations = new ArrayList<>(Collections.nCopies(120, located("A", null)));
		List<Integer> sizes = new ArrayList<>();
		for (GPSLogRequest request : new GPSLogRequestList(locations).getRequests()) {
			sizes.add(request.getGpsLocations().size());
		}
		assertEquals(Arrays.asList(50, 50, 20), sizes);
		GPSLogRequestList list = new GPSLogRequestList(locations.subList(0, 60));
		// 60 locations give batches of 50 and 10. With only the first marked, not all are posted.
		// setCompleted(false) on the second counts as posted but failed, so all are posted but not
		// all succeeded.
		list.getRequests().get(0).setCompleted(true);
		assertFalse(list.haveAllLogsBeenPosted());
		list.getRequests().get(1).setCompleted(false);
		assertTrue(list.haveAllLogsBeenPosted());
		assertFalse(list.haveAllLogsBeenPostedSuccessfully());
		// A null list gives no requests rather than an exception.
		assertTrue(new GPSLogRequestList(null).getRequests().isEmpty());
	}

	@Test
	public void httpErrorsAreFinalOnlyForClientErrors() {
		// A 404 becomes a RuntimeException whose message ends with the detail field of its JSON
		// body. A 503 becomes a checked exception carrying the raw body. An error with no response
		// gives its own message.
		Exception notFound = HTHttpStatusUtils.getException(error(404, "{\"detail\":\"Not found.\"}"));
		assertTrue(notFound instanceof RuntimeException);
		assertTrue(notFound.getMessage().endsWith("Not found."));
		Exception down = HTHttpStatusUtils.getException(error(503, "down"));
		assertFalse(down instanceof RuntimeException);
		assertEquals("down", down.getMessage());
		assertEquals("timeout", HTHttpStatusUtils.getMessage(new VolleyError("timeout")));
	}

	private static VolleyError error(int code, String body) {
		// Builds a Volley error that carries a response with this status and body and no headers.
		return new VolleyError(new NetworkResponse(code, body.getBytes(StandardCharsets.UTF_8), null, false));
	}

	@Test
	public void serviceChecksArgumentsAndState() {
		HTTripParamsBuilder trip = new HTTripParamsBuilder().setDriverID("drv-r");
		// A null callback and a task with no id both throw at once; a trip with no driver and an
		// empty task id reach the callback as IllegalArgumentException instead.
		assertThrows(IllegalArgumentException.class, () -> lib.startTrip(trip.createHTTripParams(), null));
		assertThrows(IllegalArgumentException.class, () -> lib.startTask(new HTTaskParamsBuilder().setDriverID("drv-r").createHTTaskParams(), new TaskResult()));
		TripResult r = new TripResult();
		lib.startTrip(new HTTripParamsBuilder().createHTTripParams(), r);
		assertTrue(failed("no driver", r.r) instanceof IllegalArgumentException);
		CompleteResult c = new CompleteResult();
		lib.completeTask("", c);
		assertTrue(failed("empty task id", c.r) instanceof IllegalArgumentException);

		// With no last-known GPS fix, shift and task starts fail with "Location is null". Denying
		// fine location then makes a trip start fail with a message about permissions.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		ShiftResult s = new ShiftResult();
		lib.startShift(new HTShiftParams("drv-r"), s);
		assertTrue(failed("no fix", s.r).getMessage().contains("Location is null"));
		TaskResult t = new TaskResult();
		lib.startTask(new HTTaskParamsBuilder().setTaskID("rt-0").setDriverID("drv-n").createHTTaskParams(), t);
		assertTrue(failed("task without a fix", t.r).getMessage().contains("Location is null"));
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		lib.startTrip(trip.createHTTripParams(), r = new TripResult());
		assertTrue(failed("no permission", r.r).getMessage().contains("permissions"));
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Permission and a fix are restored before the state checks, so those starts fail only on
		// state.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(12.9, 77.5));

		// Tasks of one driver at a time (a failed start holds none); no task and no second trip while a trip runs.
		lib.startTask(new HTTaskParamsBuilder().setTaskID("rt-1").setDriverID("drv-r").createHTTaskParams(), t = new TaskResult());
		ok("task start", t.r);
		lib.startTask(new HTTaskParamsBuilder().setTaskID("rt-2").setDriverID("drv-x").createHTTaskParams(), t = new TaskResult());
		assertTrue(failed("other driver's task", t.r) instanceof IllegalStateException);
		lib.clearAllCurrentTasks();
		lib.startTrip(trip.createHTTripParams(), r = new TripResult());
		ok("trip start", r.r);
		lib.startTrip(trip.createHTTripParams(), r = new TripResult());
		assertTrue(failed("second trip", r.r) instanceof IllegalStateException);
		lib.startTask(new HTTaskParamsBuilder().setTaskID("rt-3").setDriverID("drv-r").createHTTaskParams(), t = new TaskResult());
		assertTrue(failed("task during trip", t.r) instanceof IllegalStateException);
	}
}
