/*
 * Checks the profile screen's labels, built from the stored driver. driver1 with a selected cab
 * shows name, vehicle type with cab, email and mobile. driver3's mobile line ends in "Not
 * Available".
 */
package in.priberex.rider;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import in.priberex.rider.pojo.Driver;
import in.priberex.rider.utils.SharedPrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DriverDetailsActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Reads a TextView's text; the id must name a TextView, or the cast fails.
	 */
	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void profileShowsDriverFieldsAndNotAvailableForEmptyMobile() throws Exception {
		SharedPrefUtil.setDriverData(app, LoginActivityTest.reset(app, "driver1", "secret1"));
		Driver driver = SharedPrefUtil.getDriverData(app);
		// The selected cab is set before launch because the vehicle line appends it after the
		// type, with two spaces between them in the expected text.
		driver.setSelected_cab("KA01AB1234");
		SharedPrefUtil.setDriverData(app, driver);
		Activity profile = Robolectric.buildActivity(DriverDetailsActivity.class).setup().get();
		assertEquals("Name :driver1", text(profile, R.id.txtName));
		assertEquals("Vehicle: Sedan  KA01AB1234", text(profile, R.id.txtCP));
		assertEquals("Email Id: driver1@example.com", text(profile, R.id.txtEmail));
		assertEquals("Mobile: 9800000001", text(profile, R.id.txtMobile));

		// reset clears prefs and stub state before logging driver3 in, so the second launch reads
		// only driver3's data.
		SharedPrefUtil.setDriverData(app, LoginActivityTest.reset(app, "driver3", "secret3"));
		profile = Robolectric.buildActivity(DriverDetailsActivity.class).setup().get();
		assertTrue(text(profile, R.id.txtMobile).endsWith(": Not Available"));
	}
}
