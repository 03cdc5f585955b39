/*
 * Checks the helpers in the gcm package against the rider stub: GCM registration as it reaches
 * GCMIntentService, HttpHelper's GET, POST and stream reading, Notification.register, and
 * APICallTripStatus posting a trip status. The stub is reset before each test. Results are checked
 * in the replies, or in the stub's record read back through state().
 */
package in.priberex.rider.gcm;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import in.priberex.rider.GCMIntentService;
import in.priberex.rider.TestSupport;
import in.priberex.rider.api.APICallTripStatus;
import in.priberex.rider.utils.Constants;
import in.priberex.rider.utils.SharedPrefUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static in.priberex.rider.TestSupport.rider;
import static in.priberex.rider.api.APICallTaskForPostTest.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GcmHelpersTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void reset() throws Exception {
		rider("STUB_RESET", new JSONObject());
	}

	/**
	 * Builds the two request parameters, method and data, that HttpHelper sends in the query of a
	 * GET or in the form of a POST.
	 */
	private static Bundle params(String method, String data) {
		Bundle params = new Bundle();
		params.putString("method", method);
		params.putString("data", data);
		return params;
	}

	@Test
	public void registerGcmStoresTheRegistrationId() {
		new RegisterGCM(app).execute();
		Intent[] registration = new Intent[1];
		// RegisterGCM starts a service with a registration intent. The test takes that intent and
		// hands it to GCMIntentService itself, then checks that the stored id is non-empty and
		// equals the intent's registration_id extra.
		TestSupport.waitFor("the registration", () -> (registration[0] = shadowOf(app).getNextStartedService()) != null);
		Robolectric.buildService(GCMIntentService.class).create().get().onHandleIntent(registration[0]);
		assertFalse(SharedPrefUtil.getKey_gcd_id(app).isEmpty());
		assertEquals(registration[0].getStringExtra("registration_id"), SharedPrefUtil.getKey_gcd_id(app));
	}

	@Test
	public void httpHelperGetsWithAQueryAndPostsAForm() throws Exception {
		String login = HttpHelper.doGet(Constants.BASE_URL, params("LOGIN", "{\"username\":\"driver1\",\"password\":\"secret1\"}"));
		assertEquals("Welcome driver1", new JSONObject(login).getString("MSG"));
		// CAB_SELECTION by POST changes driver 101's session at the stub; the STUB_STATE GET that
		// follows reads the new cab_id back.
		String selected = HttpHelper.doPost(Constants.BASE_URL, params("CAB_SELECTION", "{\"driver_id\":\"101\",\"cab_id\":\"KA01AB1234\"}"));
		assertEquals("Cab KA01AB1234 selected", new JSONObject(selected).getString("MSG"));
		Bundle stateOnly = new Bundle();
		stateOnly.putString("method", "STUB_STATE");
		// Here the URL already ends in "?" and the bundle holds only the method with no data, and
		// doGet must still produce a request the stub answers.
		JSONObject reply = new JSONObject(HttpHelper.doGet(Constants.BASE_URL + "?", stateOnly));
		assertEquals("KA01AB1234", reply.getJSONObject("DATA").getJSONObject("rider").getJSONObject("sessions").getJSONObject("101").getString("cab_id"));
		// A Latin-1 letter arrives intact, by GET and by POST.
		String request = "{\"driver_id\":\"101\",\"lat\":12.98,\"lng\":77.6,\"dest_lat\":13.0,\"dest_lng\":77.65,\"dest_point\":\"S\u00e3o Paulo\"}";
		reply = new JSONObject(HttpHelper.doGet(Constants.BASE_URL, params("STUB_RIDE_REQUEST", request)));
		assertEquals("S\u00e3o Paulo", reply.getJSONObject("DATA").getString("dest_point"));
		reply = new JSONObject(HttpHelper.doPost(Constants.BASE_URL, params("STUB_RIDE_REQUEST", request)));
		assertEquals("S\u00e3o Paulo", reply.getJSONObject("DATA").getString("dest_point"));
		// Notification.register gets a full URL whose query is already percent-encoded, and
		// returns the reply text.
		reply = new JSONObject(Notification.register(Constants.BASE_URL + "?method=STUB_END_SESSION&data=%7B%22driver_id%22%3A101%7D"));
		assertEquals("Session of driver 101 ended", reply.getString("MSG"));
	}

	@Test
	public void httpHelperGetsOnAWifiOnlyDevice() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
		// The mobile network entry is removed and only Wi-Fi is left connected, so the
		// context-taking doGet must succeed without a mobile connection.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		JSONObject reply = new JSONObject(HttpHelper.doGet(Constants.BASE_URL + "?method=STUB_STATE", app));
		assertEquals("OK", reply.getString("STATUS"));
	}

	@Test
	public void httpHelperReadsALongReplyWithTwoByteLetters() throws Exception {
		// "x" then two-byte letters (UTF-8, the platform charset), so the first 1024-byte chunk ends inside a letter.
		StringBuilder text = new StringBuilder("x");
		// The loop stops at 1000 characters: "x" plus 999 two-byte letters, 1999 bytes in all. The
		// first 1024 bytes hold "x", 511 whole letters (1022 bytes) and one byte of the 512th
		// letter.
		while (text.length() < 1000) {
			text.append("\u00e3");
		}
		byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
		// The expected text is the whole byte array decoded at once with the default charset. A
		// reader that decoded each chunk on its own would split the 512th letter and not match.
		assertEquals(new String(bytes, Charset.defaultCharset()), HttpHelper.read(new ByteArrayInputStream(bytes)));
	}

	@Test
	public void sendTripStatusToServerPostsItAndToastsTheReply() throws Exception {
		// The ride request makes trip 1001 exist at the stub, and the status update then refers to
		// that trip.
		rider("STUB_RIDE_REQUEST", new JSONObject("{\"driver_id\":\"101\",\"lat\":12.98,\"lng\":77.6,\"dest_lat\":13.0,\"dest_lng\":77.65}"));
		APICallTripStatus.sendTripStatusToServer("1001", "ACCEPT", app);
		// The toast is the app-side sign that the post has finished, so the test waits on it
		// before reading the stub's trip record.
		TestSupport.waitFor("the toast", () -> "Trip status ACCEPT saved".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("ACCEPT", state().getJSONObject("trips").getJSONObject("1001").getString("status"));
	}
}
