package in.priberex.rider.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class IOUtils {

	private static final String TAG = "IOUtils";

	/**
	 * @return the device id, or null when the device has none or the app may not read it
	 */
	public static String getIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getDeviceId();
		} catch (SecurityException e) {
			Log.e(TAG, e.toString());
			return null;
		}
	}

	/**
	 * The address lines of the point as one text. When no address is found the coordinates are
	 * returned as "lat,lng".
	 */
	public static String getLocationAddress(Context context, LatLng latLng) {
		try {
			Geocoder geocoder = new Geocoder(context, Locale.getDefault());
			List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
			if (addresses != null && !addresses.isEmpty()) {
				Address address = addresses.get(0);
				StringBuilder text = new StringBuilder();
				for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
					if (i > 0) {
						text.append(", ");
					}
					text.append(address.getAddressLine(i));
				}
				return text.toString();
			}
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		}
		return latLng.latitude + "," + latLng.longitude;
	}

	/**
	 * A progress dialog for callers that show and dismiss it themselves.
	 */
	public static ProgressDialog getProgessDialog(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage("Please wait...");
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * The directions request for a driving route from the source to the destination.
	 */
	public static String makeURL(double sourceLat, double sourceLng, double destLat, double destLng) {
		StringBuilder url = new StringBuilder();
		url.append("https://maps.googleapis.com/maps/api/directions/json");
		url.append("?origin=").append(sourceLat).append(",").append(sourceLng);
		url.append("&destination=").append(destLat).append(",").append(destLng);
		url.append("&sensor=false&mode=driving");
		return url.toString();
	}
}
