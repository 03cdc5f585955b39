/*
 * Checks the login screen against the rider stub server. Credentials are typed into and submitted
 * through the real views. Results are read from prefs, toasts, dialogs, started activities and
 * services, scheduled alarms and the server session. Login runs asynchronously, so tests poll with
 * TestSupport.waitFor for the next screen or a titled dialog. The static helpers reset,
 * startedClass and dialogTitled are also used by other test classes.
 */
package in.priberex.rider;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;

import in.intellifox.gps.BackgroundLocationService;
import in.intellifox.gps.LocationUpdate;
import in.priberex.rider.receiver.HisotryInsertReceiver;
import in.priberex.rider.receiver.HisotryUploadReceiver;
import in.priberex.rider.utils.Constants;
import in.priberex.rider.utils.SharedPrefUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Resets the stubs and the prefs; logs the driver in on the server and returns LOGIN's DATA when user is given. */
	static JSONObject reset(Context ctx, String user, String password) throws Exception {
		// Stubs and prefs are both cleared, so no login or session carries over between tests;
		// with a null user nothing is logged in and null is returned.
		TestSupport.rider("STUB_RESET", new JSONObject());
		ctx.getSharedPreferences("rider_prefs", Context.MODE_PRIVATE).edit().clear().commit();
		// getJSONObject throws if the LOGIN reply has no DATA, so a failed login surfaces here as
		// an exception.
		return user == null ? null : TestSupport.rider("LOGIN", new JSONObject().put("username", user).put("password", password)).getJSONObject("DATA");
	}

	static String startedClass(Application app) {
		// Skips intents without a component, such as the permission request's
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
			if (next.getComponent() != null) {
				return next.getComponent().getClassName();
			}
		}
		return null;
	}

	static AlertDialog dialogTitled(String title) {
		// Progress dialogs are skipped and the title must match exactly, so a spinner shown while
		// the request runs doesn't end the wait.
		TestSupport.waitFor(title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Before
	public void setUp() throws Exception {
		reset(app, null, null);
		// The GCM registration id is stored before login and later shows up as the session's
		// reg_id on the server.
		SharedPrefUtil.setKey_gcd_id(app, "reg-t1");
	}

	private LoginActivity login(String user, String password) {
		// A new activity is built for each attempt, and the EditText ids are used as they stand.
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.edtEmailId)).setText(user);
		((EditText) activity.findViewById(R.id.edtPassowrd)).setText(password);
		activity.findViewById(R.id.btnLogin).performClick();
		return activity;
	}

	@Test
	public void verifiedDriverLogsInAndGoesToCabSelection() throws Exception {
		// The password has spaces around it and still logs in.
		login("driver1", " secret1 ");
		String[] next = new String[1];
		TestSupport.waitFor("cab selection", () -> (next[0] = startedClass(app)) != null);
		assertEquals(CabSelectionActivity.class.getName(), next[0]);
		assertEquals("Welcome driver1", ShadowToast.getTextOfLatestToast());
		assertTrue(SharedPrefUtil.isLogin(app));
		assertEquals("101", SharedPrefUtil.getDriverData(app).getID());
		// A successful login sets the cab IDLE, starts both location services and schedules alarms
		// for both history receivers.
		assertEquals(Constants.CAB_STATUS.IDLE, SharedPrefUtil.getCabStatus(app));
		Set<String> started = new HashSet<>();
		// Drains the started-service queue into a set, so start order doesn't matter.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			started.add(i.getComponent().getClassName());
		}
		assertTrue(started.contains(BackgroundLocationService.class.getName()));
		assertTrue(started.contains(LocationUpdate.class.getName()));
		Set<String> alarms = new HashSet<>();
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			alarms.add(shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
		}
		assertTrue(alarms.contains(HisotryInsertReceiver.class.getName()));
		assertTrue(alarms.contains(HisotryUploadReceiver.class.getName()));
		JSONObject session = TestSupport.rider("STUB_STATE", new JSONObject()).getJSONObject("DATA").getJSONObject("rider")
				.getJSONObject("sessions").getJSONObject("101");
		assertEquals("reg-t1", session.getString("reg_id"));
	}

	@Test
	public void emptyFieldsWrongPasswordAndUnverifiedDriverStayOnLogin() throws Exception {
		// A password of only spaces counts as empty: a toast appears and no dialog is shown.
		LoginActivity activity = login("driver1", "  ");
		assertEquals("Login id and password must be entered...", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		login("driver1", "wrong");
		// A wrong password brings up a dialog titled "Login error".
		assertEquals("Invalid login id or password", shadowOf(dialogTitled("Login error")).getMessage().toString());

		// driver2 gets "Verification error" and, unlike driver1, is not stored or logged in, and
		// no screen is started.
		login("driver2", "secret2");
		dialogTitled("Verification error");
		assertFalse(SharedPrefUtil.isLogin(app));
		assertNull(SharedPrefUtil.getDriverData(app));
		assertNull(startedClass(app));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void showPasswordBoxAndGpsOffPrompt() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText password = activity.findViewById(R.id.edtPassowrd);
		CheckBox show = activity.findViewById(R.id.chkShowPassword);
		// Checking the box shows the password as plain text; unchecking restores the password
		// variation.
		show.performClick();
		assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
		show.performClick();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());

		// With GPS off, a new login screen prompts for it; after the looper runs, the prompt's
		// button opens location settings.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Robolectric.buildActivity(LoginActivity.class).setup();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please Enable your GPS setting", shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
	}
}
