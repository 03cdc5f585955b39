/*
 * Grants all five permissions, builds the splash, waits for the first activity it starts, then
 * builds that activity from the same intent and prints its class and every text found in its view
 * tree. Nothing is asserted, so the printed lines are the whole result.
 */
package in.priberex.rider;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: `mvn -q test -Dtest=StartApp` launches SplashActivity in Robolectric as a user would
 * (permissions granted) and prints the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadowApp = shadowOf(app);
		shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		Robolectric.buildActivity(SplashActivity.class).setup();
		Intent[] next = new Intent[1];
		// waitFor idles the main looper between checks, so the splash's posted and background work
		// can reach its startActivity call.
		TestSupport.waitFor("the next screen", () -> (next[0] = shadowApp.getNextStartedActivity()) != null);
		System.out.println("SplashActivity routed to: " + next[0].getComponent().getClassName());
		// The class is loaded by name from the intent; asSubclass throws ClassCastException if it
		// is not an Activity.
		Class<? extends Activity> screen = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
		Activity shown = Robolectric.buildActivity(screen, next[0]).setup().get();
		System.out.println("Screen shown: " + shown.getClass().getSimpleName() + ", views: " + texts(shown.getWindow().getDecorView()));
	}

	/**
	 * Walks the view tree depth first. A TextView, Buttons included, yields its text in brackets
	 * and its children are not visited; a layout holding TextView "A" and Button "B" gives
	 * "[A][B]", and any other leaf gives "".
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return "[" + ((TextView) view).getText() + "]";
		}
		StringBuilder all = new StringBuilder();
		// The instanceof test sits in the loop condition, so a view that is not a ViewGroup ends
		// the loop before any cast.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			all.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return all.toString();
	}
}
