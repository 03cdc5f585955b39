/*
 * Checks the screen shown when a passenger cancels. A dispatched cab, a ride request and a running
 * tracking trip are set up through DriverMapActivityTest's helpers before the activity opens.
 * Opening it frees the cab, shows a notice and ends the tracking trip, and the notice's button
 * leads back to the map.
 */
package in.priberex.rider;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import in.priberex.rider.utils.Constants.CAB_STATUS;
import in.priberex.rider.utils.SharedPrefUtil;

import static in.priberex.rider.DriverMapActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CancelByPassengerNotificationListenActivityTest {

	@Test
	public void passengerCancelEndsTripAndReturnsToMap() throws Exception {
		Application app = signIn(CAB_STATUS.DISPATCHED);
		JSONObject trip = ride(app, new JSONObject());
		// The tracking trip covers the ride's pickup and drop tasks; its id is used to poll the
		// tracking stub's status.
		String trackId = track(app, trip.getString("pickup_task_id"), trip.getString("drop_task_id"));
		CancelByPassengerNotificationListenActivity activity = Robolectric.buildActivity(CancelByPassengerNotificationListenActivity.class).setup().get();
		// The cab is already IDLE right after setup(), before the dialog is answered.
		assertEquals(CAB_STATUS.IDLE, SharedPrefUtil.getCabStatus(app));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your trip is cancelled by the passenger!", shadowOf(dialog).getMessage().toString());
		TestSupport.waitFor("tracking trip ended", () -> tracked("trips", trackId).equals("completed"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button's handler is posted, so the main looper runs before the test checks that the
		// screen finished and opened the map.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(DriverMapActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
