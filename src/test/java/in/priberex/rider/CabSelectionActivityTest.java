/*
 * Drives the cab selection screen under Robolectric against the rider stub server. Each test logs
 * a driver in on the server through LoginActivityTest.reset, stores the login flag and a fix in
 * prefs, then builds the activity. One test picks the second allotted cab and checks the session
 * and cab record the server now holds. The other uses a driver with no cab and follows the forced
 * logout.
 */
package in.priberex.rider;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Looper;
import android.widget.Spinner;

import in.priberex.rider.utils.SharedPrefUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CabSelectionActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The driver, the login flag and the fix must all be in prefs before setup(), because the
	 * activity is built only after them; reset also clears prefs and stub state, so each test
	 * starts fresh.
	 */
	private CabSelectionActivity open(String user, String password) throws Exception {
		SharedPrefUtil.setDriverData(app, LoginActivityTest.reset(app, user, password));
		SharedPrefUtil.setIsLogin(app, true);
		Location fix = new Location("gps");
		fix.setLatitude(12.97);
		fix.setLongitude(77.59);
		SharedPrefUtil.setLocation(app, fix);
		return Robolectric.buildActivity(CabSelectionActivity.class).setup().get();
	}

	@Test
	public void allottedCabIsSelectedOnServerThenMapOpens() throws Exception {
		CabSelectionActivity activity = open("driver1", "secret1");
		Spinner cabs = activity.findViewById(R.id.spnCabs);
		// driver1 has two cabs allotted; the first is listed as the adapter gives it, wrapped in
		// single quotes.
		assertEquals(2, cabs.getAdapter().getCount());
		assertEquals("'KA01AB1234'", cabs.getAdapter().getItem(0));
		cabs.setSelection(1);
		activity.findViewById(R.id.btnSubmit).performClick();
		String[] next = new String[1];
		// The selection finishes asynchronously, so the test polls until some activity with a
		// component has been started.
		TestSupport.waitFor("the map", () -> (next[0] = LoginActivityTest.startedClass(app)) != null);
		assertEquals(DriverMapActivity.class.getName(), next[0]);
		assertEquals("KA01AB5678", SharedPrefUtil.getDriverData(app).getSelected_cab());
		// STUB_STATE returns the server's state: driver 101's session now names the chosen cab,
		// and that cab is IDLE at the stored fix's latitude.
		JSONObject rider = TestSupport.rider("STUB_STATE", new JSONObject()).getJSONObject("DATA").getJSONObject("rider");
		assertEquals("KA01AB5678", rider.getJSONObject("sessions").getJSONObject("101").getString("cab_id"));
		JSONObject cab = rider.getJSONObject("cabs").getJSONObject("KA01AB5678");
		assertEquals("IDLE", cab.getString("cab_status"));
		assertEquals(12.97, cab.getDouble("lat"), 1e-9);
	}

	@Test
	public void noCabAllottedOffersOnlyLogout() throws Exception {
		// driver3 has no cab allotted, so submitting shows a dialog that can't be cancelled; its
		// positive button logs out.
		CabSelectionActivity activity = open("driver3", "secret3");
		activity.findViewById(R.id.btnSubmit).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No cab assigned to you at this moment", shadowOf(dialog).getMessage().toString());
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button's handler is posted, so the main looper must run before the login flag and
		// the started activity are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(SharedPrefUtil.isLogin(app));
		assertEquals(LoginActivity.class.getName(), LoginActivityTest.startedClass(app));
	}
}
