/*
 * Exercises the POST task against the rider stub and supplies the helpers that the other rider
 * tests import: state() reads the stub's record, logIn() stores a driver1 session with a chosen
 * cab, and fix() builds a plain GPS location. The stub is reset before each test. call() turns the
 * task's callbacks into a return value by polling until one of them fills a one-slot array.
 */
package in.priberex.rider.api;

import android.content.Context;
import android.location.Location;

import in.priberex.rider.TestSupport;
import in.priberex.rider.utils.Constants;
import in.priberex.rider.utils.SharedPrefUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class APICallTaskForPostTest {

	/** The rider stub's state. */
	public static JSONObject state() throws Exception {
		return TestSupport.rider("STUB_STATE", new JSONObject()).getJSONObject("DATA").getJSONObject("rider");
	}

	/** driver1 logs in at the stub; the session is stored as LoginActivity stores it, with the cab and IDLE. */
	public static void logIn(Context context, String cab) throws Exception {
		// The reply's DATA object gets selected_cab added in place and is then stored whole, so
		// the stored driver data carries both the stub's login data and the chosen cab.
		JSONObject data = TestSupport.rider("LOGIN", new JSONObject("{\"username\":\"driver1\",\"password\":\"secret1\"}")).getJSONObject("DATA");
		SharedPrefUtil.setDriverData(context, data.put("selected_cab", cab));
		SharedPrefUtil.setIsLogin(context, true);
		SharedPrefUtil.setCabStatus(context, Constants.CAB_STATUS.IDLE);
	}

	public static Location fix(double lat, double lng) {
		Location location = new Location("gps");
		location.setLatitude(lat);
		location.setLongitude(lng);
		return location;
	}

	@Before
	public void reset() throws Exception {
		TestSupport.rider("STUB_RESET", new JSONObject());
	}

	@Test
	public void okGoesToOnSuccessOtherStatusAndFailuresToOnError() throws Exception {
		String login = "{\"method\":\"LOGIN\",\"data\":{\"username\":\"driver1\",\"password\":\"%s\"}}";
		Object ok = call(String.format(login, "secret1"), Constants.BASE_URL);
		assertEquals("101", ((JSONObject) ok).getJSONObject("DATA").getString("ID"));
		assertEquals("error Invalid login id or password", call(String.format(login, "wrong"), Constants.BASE_URL));
		// A URL on port 1 makes the connection itself fail, and that failure also reaches onError,
		// with the exception's text as the message.
		String failed = (String) call(String.format(login, "secret1"), "http://rider.priberex.example:1/api/");
		assertTrue(failed, failed.startsWith("error java.net.ConnectException"));
	}

	private static Object call(String request, String url) throws Exception {
		// A one-slot array lets the anonymous listener hand back a result. Errors are prefixed
		// with "error " so a caller can tell them from successful replies.
		Object[] got = new Object[1];
		new APICallTaskForPost(RuntimeEnvironment.getApplication(), new APIResponseListener() {
			@Override
			public void onSuccess(Object object) {
				got[0] = object;
			}

			@Override
			public void onError(String message) {
				got[0] = "error " + message;
			}
		}, null, false, new JSONObject(request)).execute(url);
		// The callback comes later than execute, so the helper polls until either callback has
		// filled the slot.
		TestSupport.waitFor("the reply", () -> got[0] != null);
		return got[0];
	}
}
