/*
 * Tests the proof-of-delivery screen. A completed trip is set up on the server, the camera intent
 * is answered with a real JPEG found through a content-resolver cursor, and the recipient form is
 * submitted. One test recreates the screen while the camera is open and expects the upload to
 * succeed and the offline screen to open. The other uses a ride trip and expects the server's
 * refusal shown as a toast, with the screen kept open.
 */
package in.priberex.rider;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static in.priberex.rider.TestSupport.rider;
import static in.priberex.rider.TripDetailsActivityTest.serverTrip;
import static in.priberex.rider.TripDetailsActivityTest.trip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PODActivityTest {

	@Before
	public void reset() throws Exception {
		// Clears the stub server so each test's trip is created fresh.
		rider("STUB_RESET", new JSONObject());
	}

	/** Launches POD for a completed trip of the given type and takes the photo as the camera would, the screen recreated meanwhile or not. */
	private Activity photoTaken(String type, boolean recreated) throws Exception {
		// Sets up trip 1001 of the given type, paid in CASH and COMPLETED with a two-point path,
		// using TripDetailsActivityTest's helper.
		trip(type, "CASH", "COMPLETED", "[[12.97,77.59],[12.99,77.61]]");
		ActivityController<PODActivity> controller = Robolectric.buildActivity(PODActivity.class).setup();
		controller.get().findViewById(R.id.btnTakePic).performClick();
		ShadowActivity shadow = shadowOf(controller.get());
		Intent camera = shadow.getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The screen asks the camera to write to this Uri; the cursor below maps that Uri to the
		// test's own file.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File photo = File.createTempFile("camera", ".jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A 400 by 300 bitmap compressed at quality 90 gives a non-empty JPEG, so the uploaded
			// size is above zero.
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// A one-row cursor with a DATA column gives the file path for the output Uri, as the media
		// store would.
		RoboCursor row = new RoboCursor();
		row.setColumnNames(java.util.Arrays.asList(MediaStore.MediaColumns.DATA));
		row.setResults(new Object[][] { { photo.getPath() } });
		// Recreating gives a new activity instance; the cursor is set on that instance's resolver
		// before the result arrives.
		PODActivity activity = recreated ? controller.recreate().get() : controller.get();
		shadowOf(activity.getContentResolver()).setCursor(output, row);
		if (recreated) {
			// The result is passed straight to the new instance with request code 1, because the
			// shadow's pending result belongs to the old instance.
			activity.onActivityResult(1, Activity.RESULT_OK, null);
		} else {
			// Without recreation, the shadow matches the result to the camera intent it recorded.
			shadow.receiveResult(camera, Activity.RESULT_OK, null);
		}
		return activity;
	}

	private static void fill(Activity activity, String name, String phone) {
		((EditText) activity.findViewById(R.id.edtRecipientName)).setText(name);
		((EditText) activity.findViewById(R.id.edtRecipientMobile)).setText(phone);
		activity.findViewById(R.id.btnUpload).performClick();
	}

	/** Photo (the screen recreated while the camera is open), name and phone, multipart PARCEL_COMPLETED, then the offline screen. */
	@Test
	public void podUploadedThenOffline() throws Exception {
		Activity activity = photoTaken("parcel", true);
		// An empty phone number is rejected with a toast.
		fill(activity, "Asha", "");
		assertEquals("Please enter valid data", ShadowToast.getTextOfLatestToast());
		fill(activity, "Asha", "9800000009");
		Intent[] next = new Intent[1];
		TestSupport.waitFor("offline screen", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(TripEndOfflineActivity.class.getName(), next[0].getComponent().getClassName());
		// The server stored the recipient fields and a non-zero photo size under the trip's pod.
		JSONObject pod = serverTrip("1001").getJSONObject("pod");
		assertEquals("Asha", pod.getString("recipient_name"));
		assertEquals("9800000009", pod.getString("recipient_mob"));
		assertTrue(pod.getInt("size") > 0);
		assertTrue(activity.isFinishing());
	}

	/** The server's refusal is shown and the screen stays. */
	@Test
	public void serverMessageShownOnRefusal() throws Exception {
		Activity activity = photoTaken("ride", false);
		fill(activity, "Asha", "9800000009");
		// The test waits for this exact refusal text from the server.
		String refusal = "Trip 1001 is not a parcel trip";
		TestSupport.waitFor("refusal", () -> refusal.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!activity.isFinishing() && shadowOf(activity).getNextStartedActivity() == null);
	}
}
