/*
 * Exercises the shift lifecycle through the test base's `lib` and checks the library's state, the
 * shift record in `tracking()` and which services are started or stopped. Each test starts a shift
 * with startShift, which uses driver "drv-s", before it looks at the shift or its ShiftService.
 * shiftStartsAndEnds covers ending, clearing, and a service torn down early or failing to connect.
 * notificationOpensTheSetActivity checks which activity the foreground notification's content
 * intent opens.
 */
package io.dranetec.lib.transmitter.service;

import android.app.Notification;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import in.priberex.rider.DriverMapActivity;
import in.priberex.rider.SplashActivity;
import io.dranetec.lib.transmitter.model.HTShiftParams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shifts, and the activity the service notification opens. */
@RunWith(RobolectricTestRunner.class)
public class ShiftsTest extends LibTestBase {

	private void startShift() {
		ShiftResult r = new ShiftResult();
		lib.startShift(new HTShiftParams("drv-s"), r);
		assertEquals("drv-s", ok("shift start", r.r).getDriverID());
	}

	private static String shiftStatus() throws Exception {
		JSONObject shifts = tracking().getJSONObject("shifts");
		// Reads whichever shift the key iterator gives first, so it is only meaningful while one
		// shift is recorded, as before the second startShift below.
		return shifts.getJSONObject(shifts.keys().next()).getString("status");
	}

	@Test
	public void shiftStartsAndEnds() throws Exception {
		startShift();
		assertTrue(lib.isShiftActive());
		assertEquals("drv-s", lib.getDriverIDForActiveShift());
		assertEquals("active", shiftStatus());
		startedService(ShiftService.class);

		ShiftResult end = new ShiftResult();
		lib.endShift(end);
		ok("shift end", end.r);
		assertEquals("ended", shiftStatus());
		assertFalse(lib.isShiftActive());
		assertNull(lib.getDriverIDForActiveShift());
		// Ending the shift must also stop ShiftService.
		assertEquals(ShiftService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		startShift();
		lib.clearCurrentShift();
		assertFalse(lib.isShiftActive());

		// A service destroyed while its client connects starts nothing later; one whose client cannot connect ends itself.
		startShift();
		ShiftService early = Robolectric.buildService(ShiftService.class).get();
		early.onCreate(); // not create(), which would let the client connect at once
		early.onDestroy();
		// Runs any posted work, so a connect still pending would have fired by now; the null
		// notification shows nothing was started.
		idle();
		assertNull(shadowOf(early).getLastForegroundNotification());
		startShift();
		ShiftService unconnected = Robolectric.buildService(ShiftService.class).create().get();
		// The GoogleApiClient stub never reports a failure, so the test calls the listener itself.
		unconnected.onConnectionFailed(null);
		assertTrue(shadowOf(unconnected).isStoppedBySelf());
		idle();
		assertFalse(lib.isShiftActive());
	}

	@Test
	public void notificationOpensTheSetActivity() throws Exception {
		// A null activity class is refused.
		assertFalse(lib.setServiceNotificationIntentClass(app, null));
		assertTrue(lib.setServiceNotificationIntentClass(app, DriverMapActivity.class));
		startShift();
		assertEquals(DriverMapActivity.class.getName(), opened(startedService(ShiftService.class)));

		lib.clearServiceNotificationIntentClass(app);
		// After clearing, the notification falls back to SplashActivity; a fresh service is
		// created because the running shift's service was already checked.
		assertEquals(SplashActivity.class.getName(), opened(Robolectric.buildService(ShiftService.class).create().get()));
	}

	private String opened(ShiftService service) {
		// Lets the client connect, which is what posts the foreground notification read next.
		idle();
		Notification n = shadowOf(service).getLastForegroundNotification();
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		return open.getComponent().getClassName();
	}
}
