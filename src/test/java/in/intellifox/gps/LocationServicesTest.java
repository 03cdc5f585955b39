/*
 * Robolectric tests for two location services. The first feeds a simulated fix to
 * BackgroundLocationService and checks it is stored and announced by a "location_changed"
 * broadcast. The second starts LocationUpdate after a stub reset and log-in, and checks it reports
 * once at once, again after 10 seconds, and never after it is destroyed.
 */
package in.intellifox.gps;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import in.priberex.rider.TestSupport;
import in.priberex.rider.receiver.CabLocationBGReceiver;
import in.priberex.rider.utils.SharedPrefUtil;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static in.priberex.rider.TestSupport.rider;
import static in.priberex.rider.api.APICallTaskForPostTest.fix;
import static in.priberex.rider.api.APICallTaskForPostTest.logIn;
import static in.priberex.rider.api.APICallTaskForPostTest.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationServicesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void backgroundLocationServiceStoresEachFixAndBroadcastsIt() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Robolectric.buildService(BackgroundLocationService.class).create().startCommand(0, 1);
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(12.5, 77.25));
		// Runs the queued main-looper work so the simulated fix reaches the service before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
		// A delta of 0 demands exactly the coordinates passed to fix.
		assertEquals(12.5, SharedPrefUtil.getLocation(app).getLatitude(), 0);
		assertEquals(77.25, SharedPrefUtil.getLocation(app).getLongitude(), 0);
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "location_changed".equals(i.getAction())));
	}

	@Test
	public void locationUpdateFiresTheReceiverAtOnceThenEvery10sUntilDestroyed() throws Exception {
		rider("STUB_RESET", new JSONObject());
		logIn(app, "KA01AB1234");
		SharedPrefUtil.setLocation(app, fix(12.97, 77.59));
		ServiceController<LocationUpdate> service = Robolectric.buildService(LocationUpdate.class).create().startCommand(0, 1);
		// Polled with waitFor because the report arrives asynchronously rather than within the
		// looper step.
		TestSupport.waitFor("the first UP_LOCATION", () -> upLocations() == 1);
		// Advancing the main looper's clock by 10 seconds lets the next scheduled run fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		TestSupport.waitFor("the second UP_LOCATION", () -> upLocations() == 2);
		service.destroy();
		// Another 30 seconds would allow three more runs. A count of exactly 2 shows none happened
		// after destroy.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(2, reports());
	}

	private static int upLocations() {
		try {
			return state().getJSONArray("statuses").length();
		} catch (Exception e) {
			// Turns a failed lookup into a test failure, so the waitFor condition needs no checked
			// exception.
			throw new AssertionError(e);
		}
	}

	private long reports() {
		// Counts only broadcasts aimed explicitly at CabLocationBGReceiver; implicit intents have
		// a null component and are skipped.
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getComponent() != null
				&& i.getComponent().getClassName().equals(CabLocationBGReceiver.class.getName())).count();
	}
}
