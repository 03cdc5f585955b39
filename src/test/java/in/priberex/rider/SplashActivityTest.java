/*
 * Checks where the splash screen sends the user, and how it reacts when the location, phone,
 * contacts and storage permissions are refused. Each test starts from LoginActivityTest.reset with
 * no credentials. route() builds a fresh splash and waits for the first screen it starts. The
 * routing test depends on call order: its first route stores a push id, and the second route needs
 * that id to reach the map.
 */
package in.priberex.rider;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import in.intellifox.gps.BackgroundLocationService;
import in.priberex.rider.utils.SharedPrefUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	/**
	 * The five permissions in the order the splash requests them; the retry test slices indices 1
	 * to 4 from this array.
	 */
	private static final String[] PERMS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		LoginActivityTest.reset(app, null, null);
	}

	/** Routes from a new splash screen, which then finishes so that back leaves the app. */
	private String route() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		String[] next = new String[1];
		// The lambda writes into a one-element array because a captured local must be effectively
		// final.
		TestSupport.waitFor("the next screen", () -> (next[0] = LoginActivityTest.startedClass(app)) != null);
		assertTrue(splash.isFinishing());
		return next[0];
	}

	@Test
	public void routesByPushIdLoginAndOfflineFlags() {
		shadowOf(app).grantPermissions(PERMS);
		SharedPrefUtil.setIsLogin(app, true);
		// Even with the login flag set, this first route goes to the login screen and leaves a
		// non-empty push id stored.
		assertEquals(LoginActivity.class.getName(), route());
		assertFalse(SharedPrefUtil.getKey_gcd_id(app).isEmpty());

		// With the stored push id and the login flag, the route is the map, and the background
		// location service is started too.
		assertEquals(DriverMapActivity.class.getName(), route());
		assertEquals(BackgroundLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		SharedPrefUtil.setIsLogin(app, false);
		SharedPrefUtil.setIsOffline(app, true);
		// The offline flag without the login flag routes to the offline trip-end screen; clearing
		// it falls back to login.
		assertEquals(TripEndOfflineActivity.class.getName(), route());
		SharedPrefUtil.setIsOffline(app, false);
		assertEquals(LoginActivity.class.getName(), route());
	}

	@Test
	public void deniedPermissionsAskAgainOrSendToSettings() {
		// A push id is stored first, so this test reaches the permission handling with that part
		// of the routing already in place.
		SharedPrefUtil.setKey_gcd_id(app, "reg-t1");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertArrayEquals(PERMS, shadowOf(splash).getLastRequestedPermission().requestedPermissions);
		int[] denied = new int[PERMS.length];
		Arrays.fill(denied, PackageManager.PERMISSION_DENIED);

		// All five denied and no rationale wanted for any of them: only the settings toast
		// appears, with no dialog.
		splash.onRequestPermissionsResult(SplashActivity.REQUEST_ID_MULTIPLE_PERMISSIONS, PERMS, denied);
		assertEquals("Go to settings and enable permissions for Hey Taxi", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Once a rationale is wanted for one denied permission, a denial brings up a retry dialog
		// instead.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
		splash.onRequestPermissionsResult(SplashActivity.REQUEST_ID_MULTIPLE_PERMISSIONS, PERMS, denied);
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		// Fine location is granted before the retry, so the new request asks only for the four
		// still missing, PERMS[1..4].
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The request from the button click is posted to the main looper, so the looper is idled
		// before the request is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(Arrays.copyOfRange(PERMS, 1, 5), shadowOf(splash).getLastRequestedPermission().requestedPermissions);
		// No screen is started while permissions are still outstanding.
		assertNull(LoginActivityTest.startedClass(app));

		int[] granted = new int[4];
		Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		// Granting the four remaining permissions finishes the check, and the splash routes to
		// login.
		splash.onRequestPermissionsResult(SplashActivity.REQUEST_ID_MULTIPLE_PERMISSIONS, Arrays.copyOfRange(PERMS, 1, 5), granted);
		assertEquals(LoginActivity.class.getName(), LoginActivityTest.startedClass(app));
	}
}
