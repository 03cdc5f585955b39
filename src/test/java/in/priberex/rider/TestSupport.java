package in.priberex.rider;

import android.os.Looper;

import in.priberex.rider.utils.Constants;
import io.dranetec.lib.transmitter.service.TaskService;
import io.dranetec.lib.transmitter.service.TripService;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: posts to the rider stub, resets the tracking library, runs the main looper while background work goes on. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Posts {"method":..,"data":..} to the rider backend stub, as the app, the passenger side or a test hook; returns the reply. */
	public static JSONObject rider(String method, JSONObject data) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(Constants.BASE_URL).openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(new JSONObject().put("method", method).put("data", data).toString().getBytes(StandardCharsets.UTF_8));
			return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new AssertionError(method, e);
		}
	}

	/** Clears the tracking library's singletons and services, as a new process has them. */
	public static void resetLibrary() throws Exception {
		for (String name : new String[]{"HTTransmitterService", "HTTransmitterServiceImpl"}) {
			Field f = Class.forName("io.dranetec.lib.transmitter.service." + name).getDeclaredField("sInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
		TripService.tripService = null;
		TaskService.taskService = null;
	}

	/** Idles the main looper until the condition holds; fails after 20 s. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
