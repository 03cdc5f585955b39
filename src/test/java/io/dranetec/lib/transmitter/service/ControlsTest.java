package io.dranetec.lib.transmitter.service;

import android.app.AlarmManager;
import android.content.Intent;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import io.dranetec.lib.transmitter.model.HTTripParamsBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Controls fetched on each periodic run; BootReceiver restarts the services of stored ids. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest extends LibTestBase {

	@Test
	public void controlsRestartOrEndTheService() throws Exception {
		TripResult start = new TripResult();
		lib.startTrip(new HTTripParamsBuilder().setDriverID("drv-c").createHTTripParams(), start);
		ok("trip start", start.r);
		TripService service = startedService(TripService.class);

		// After a reboot only the service whose id is stored comes back.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(TripService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());

		// New intervals from the server are saved; location updates and the periodic run restart.
		http(TRACKER + "/stub/drivers/drv-c/controls/", "{\"batch_duration\":30,\"minimum_duration\":10}");
		fireAlarm(TripAlarmReceiver.class);
		until("controls saved", () -> app.getSharedPreferences("io.dranetec.lib:SharedPreference", 0)
				.getString("io.dranetec.lib:SharedPreferenceTripControls", "").contains("\"batch_duration\":30"));
		List<android.location.LocationRequest> requests = shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER);
		assertEquals(10000, requests.get(requests.size() - 1).getIntervalMillis());
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		assertEquals(30000, alarms.getScheduledAlarms().get(0).getIntervalMs());
		// After the restart a fix is stored and posted once.
		moveTo(fix(12.98, 77.60), TripLocationChangedIntentService.class);
		fireAlarm(TripAlarmReceiver.class);
		until("GPS batch", () -> tracking().getJSONArray("gps").length() > 0);
		assertEquals(1, tracking().getJSONArray("gps").length());

		// The trip is no longer live on the server: the running service ends itself.
		running(TripService.class);
		http(TRACKER + "/stub/drivers/drv-c/controls/", "{\"is_live\":false}");
		fireAlarm(TripAlarmReceiver.class);
		until("service stopped", () -> shadowOf(service).isStoppedBySelf());
		assertFalse(lib.isTripActive());
	}
}
