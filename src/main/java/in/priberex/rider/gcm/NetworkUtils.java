package in.priberex.rider.gcm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtils {

	/**
	 * isNetworkConnectionOn - if needs to work with any Network Connection only
	 * WIFI or CELLULAR
	 * 
	 * @param context
	 * @return bool
	 */
	public static boolean isNetworkConnectionOn(Context context) {
		boolean mobile = false;
		boolean wifi = false;
		// Only mobile and wifi are checked; any other network type yields false.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// check Mobile Data Network; a radio the device lacks has no NetworkInfo: not connected
		NetworkInfo infoMob = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo.State stateMob = infoMob != null ? infoMob.getState() : null;
		NetworkInfo infoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo.State stateWifi = infoWifi != null ? infoWifi.getState() : null;
		// CONNECTING counts as online, so true can be returned before the link is usable.
		if (stateMob == NetworkInfo.State.CONNECTED || stateMob == NetworkInfo.State.CONNECTING)
			mobile = true;
		if (stateWifi == NetworkInfo.State.CONNECTED || stateWifi == NetworkInfo.State.CONNECTING)
			wifi = true;
		if (wifi || mobile)
			return true;
		return false;
	}

	/**
	 * Needs the READ_PHONE_STATE permission and may return null on devices without telephony.
	 */
	public static String getDeviceId(Context context) {
		final TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}
}
