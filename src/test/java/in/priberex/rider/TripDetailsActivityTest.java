/*
 * Tests the receipt screen shown after a trip ends. It covers how cash and card totals are shown,
 * the finish and convert-to-cash flows, the rating dialog and the screen that follows, and the
 * messages shown when the stub refuses a step. trip and serverTrip are package-visible helpers
 * that the past-trip tests reuse. Each test resets the stub first, so the single trip it creates
 * is 1001 with invoice INV1001.
 */
package in.priberex.rider;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;

import in.priberex.rider.pojo.Invoice;
import in.priberex.rider.utils.SharedPrefUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TripDetailsActivityTest {

	/** A ride request of driver 101 (stored as the passenger) taken to trip_status; returns its reply. */
	static JSONObject trip(String type, String pay, String status, String path) throws Exception {
		// The request's start and destination match the first and last points of the path used by
		// the receipt tests.
		JSONObject ride = TestSupport.rider("STUB_RIDE_REQUEST", new JSONObject().put("cab_id", "KA01AB1234").put("lat", 12.97).put("lng", 77.59)
				.put("dest_lat", 12.99).put("dest_lng", 77.61).put("trip_type", type).put("transaction_type", pay)).getJSONObject("DATA");
		// The ride's DATA is stored as the passenger before TRIP_STATUS, so the app's own state
		// matches the trip the stub now holds.
		SharedPrefUtil.setPassenger(RuntimeEnvironment.getApplication(), ride.toString());
		// path is a JSON string of [lat,lng] pairs, and "[]" means no path.
		return TestSupport.rider("TRIP_STATUS", new JSONObject().put("trip_id", ride.getString("trip_id")).put("trip_status", status).put("trip_path", path));
	}

	/**
	 * Reads the trip by id from the stub's state dump; an unknown id throws JSONException.
	 */
	static JSONObject serverTrip(String id) throws Exception {
		return TestSupport.rider("STUB_STATE", new JSONObject()).getJSONObject("DATA").getJSONObject("rider").getJSONObject("trips").getJSONObject(id);
	}

	private Activity receipt(String type, String pay) throws Exception {
		// Completing the trip makes the TRIP_STATUS reply carry the invoice, which Gson maps onto
		// Invoice and the test passes as the INVOICE extra.
		JSONObject done = trip(type, pay, "COMPLETED", "[[12.97,77.59],[12.98,77.6],[12.99,77.61]]");
		Invoice invoice = new Gson().fromJson(done.getJSONObject("DATA").toString(), Invoice.class);
		return Robolectric.buildActivity(TripDetailsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TripDetailsActivity.class).putExtra("INVOICE", invoice)).setup().get();
	}

	private static Dialog ratingDialog() {
		// The latest dialog could be a progress dialog, so the wait also requires it to be showing
		// and to contain the rating bar.
		TestSupport.waitFor("rating dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar1) != null);
		return ShadowDialog.getLatestDialog();
	}

	/** Rates in the rating dialog once it shows; returns the screen started after RATE_PASSENGER. */
	private Intent rate(float stars) {
		Application app = RuntimeEnvironment.getApplication();
		Dialog dialog = ratingDialog();
		((RatingBar) dialog.findViewById(R.id.ratingBar1)).setRating(stars);
		dialog.findViewById(R.id.btnRate).performClick();
		Intent[] next = new Intent[1];
		// The next screen is started only after the RATE_PASSENGER reply, so the test waits for
		// it.
		TestSupport.waitFor("next screen", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	@Before
	public void reset() throws Exception {
		TestSupport.rider("STUB_RESET", new JSONObject());
	}

	/** Cash ride receipt, INVOICE_STATUS PAID, rating dialog, RATE_PASSENGER, offline screen. */
	@Test
	public void cashReceiptPaidRatedThenOffline() throws Exception {
		Activity activity = receipt("ride", "CASH");
		// Only the ending is checked for the cash bill and the distance; the text before it is
		// left open.
		assertTrue(((TextView) activity.findViewById(R.id.tvBill)).getText().toString().endsWith("Collect Cash From Co-Rider"));
		assertTrue(((TextView) activity.findViewById(R.id.tvDistance)).getText().toString().endsWith("km"));
		assertEquals("Cash Collected", ((TextView) activity.findViewById(R.id.btnFinish)).getText().toString());
		// The convert-to-cash button is hidden on a cash receipt and visible on a card one.
		assertEquals(View.GONE, activity.findViewById(R.id.btnConvertTOCash).getVisibility());

		// Finish first marks the invoice PAID and then opens the rating dialog.
		activity.findViewById(R.id.btnFinish).performClick();
		Intent next = rate(4);
		assertEquals(TripEndOfflineActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		JSONObject trip = serverTrip("1001");
		assertEquals("PAID", trip.getString("invoice_status"));
		// The delta is 0 because the rating of 4 must come back exactly as 4.0.
		assertEquals(4.0, trip.getDouble("passenger_rate"), 0);
		assertEquals("Rating 4.0 Submitted", ShadowToast.getTextOfLatestToast());
	}

	/** Card receipt of a parcel: plain total, convert to cash after YES, rating leads to the POD screen. */
	@Test
	public void cardParcelConvertedToCashThenPod() throws Exception {
		Activity activity = receipt("parcel", "CARD");
		assertEquals("Credit Card Trip Receipt", activity.getTitle().toString());
		// A card receipt shows only "Rs. :" followed by the stub's total.
		assertEquals("Rs. :" + serverTrip("1001").getJSONObject("invoice").getString("TOTAL_AMT"),
				((TextView) activity.findViewById(R.id.tvBill)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnConvertTOCash).getVisibility());

		activity.findViewById(R.id.btnConvertTOCash).performClick();
		// Convert to cash acts only after YES in the confirmation dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent next = rate(2);
		// A parcel trip leads to the POD screen after rating, where a ride leads to the offline
		// screen.
		assertEquals(PODActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("CASH", serverTrip("1001").getString("transaction_type"));
	}

	/** A refused INVOICE_STATUS still opens the rating dialog; a refused rating keeps the receipt. */
	@Test
	public void refusalsShownReceiptStays() throws Exception {
		Activity activity = receipt("ride", "CASH");
		// The stub is reset after the receipt opens, so it no longer knows INV1001 or trip 1001,
		// and both later calls are refused.
		TestSupport.rider("STUB_RESET", new JSONObject());
		activity.findViewById(R.id.btnFinish).performClick();
		TestSupport.waitFor("invoice refusal", () -> "Invoice error : Unknown invoice INV1001".equals(ShadowToast.getTextOfLatestToast()));
		// The rating dialog still opens after the refusal; rating with the default stars brings
		// the second refusal.
		ratingDialog().findViewById(R.id.btnRate).performClick();
		TestSupport.waitFor("rating refusal", () -> "Invoice error : Unknown trip 1001".equals(ShadowToast.getTextOfLatestToast()));
		// After a refused rating the receipt stays open and no other screen is started.
		assertTrue(!activity.isFinishing() && shadowOf(activity).getNextStartedActivity() == null);
	}
}
