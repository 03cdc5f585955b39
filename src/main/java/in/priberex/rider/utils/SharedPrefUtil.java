package in.priberex.rider.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.gson.Gson;

import in.priberex.rider.pojo.Driver;
import in.priberex.rider.pojo.PassengerData;

import org.json.JSONObject;

/**
 * The app's session and state, kept in one preferences file. Driver and passenger are stored as
 * Gson JSON, statuses by their enum names.
 */
public class SharedPrefUtil {

	private static final String PREF_NAME = "rider_prefs";

	private static final String KEY_GCD_ID = "key_gcd_id";
	private static final String KEY_IS_LOGIN = "is_login";
	private static final String KEY_IS_OFFLINE = "is_offline";
	private static final String KEY_DRIVER = "driver_data";
	private static final String KEY_PASSENGER = "passenger_data";
	private static final String KEY_CAB_STATUS = "cab_status";
	private static final String KEY_CAB_STATUS_LAST = "cab_status_last";
	private static final String KEY_TRIP_STATUS = "trip_status";
	private static final String KEY_ROUTE_OPTION = "key_route_option";
	private static final String KEY_LOC_LAT = "location_lat";
	private static final String KEY_LOC_LNG = "location_lng";
	private static final String KEY_LOC_ACCURACY = "location_accuracy";
	private static final String KEY_LOC_TIME = "location_time";
	private static final String KEY_LOC_PROVIDER = "location_provider";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The push registration id, "" while none has been stored.
	 */
	public static String getKey_gcd_id(Context context) {
		return getPrefs(context).getString(KEY_GCD_ID, "");
	}

	public static void setKey_gcd_id(Context context, String id) {
		getPrefs(context).edit().putString(KEY_GCD_ID, id).commit();
	}

	public static boolean isLogin(Context context) {
		return getPrefs(context).getBoolean(KEY_IS_LOGIN, false);
	}

	public static void setIsLogin(Context context, boolean isLogin) {
		getPrefs(context).edit().putBoolean(KEY_IS_LOGIN, isLogin).commit();
	}

	public static boolean isOffline(Context context) {
		return getPrefs(context).getBoolean(KEY_IS_OFFLINE, false);
	}

	public static void setIsOffline(Context context, boolean isOffline) {
		getPrefs(context).edit().putBoolean(KEY_IS_OFFLINE, isOffline).commit();
	}

	/**
	 * @return the stored driver, or null when none has been stored
	 */
	public static Driver getDriverData(Context context) {
		String json = getPrefs(context).getString(KEY_DRIVER, null);
		return json == null ? null : new Gson().fromJson(json, Driver.class);
	}

	/**
	 * Stores the DATA object of the LOGIN reply as the driver.
	 */
	public static void setDriverData(Context context, JSONObject data) {
		setDriverData(context, new Gson().fromJson(data.toString(), Driver.class));
	}

	public static void setDriverData(Context context, Driver driver) {
		getPrefs(context).edit().putString(KEY_DRIVER, new Gson().toJson(driver)).commit();
	}

	/**
	 * @return the stored passenger, or null when none has been stored
	 */
	public static PassengerData getPassenger(Context context) {
		String json = getPrefs(context).getString(KEY_PASSENGER, null);
		return json == null ? null : new Gson().fromJson(json, PassengerData.class);
	}

	/**
	 * @param json the passenger as Gson JSON
	 */
	public static void setPassenger(Context context, String json) {
		getPrefs(context).edit().putString(KEY_PASSENGER, json).commit();
	}

	/**
	 * OFFLINE until a status has been stored.
	 */
	public static Constants.CAB_STATUS getCabStatus(Context context) {
		return Constants.CAB_STATUS.valueOf(getPrefs(context).getString(KEY_CAB_STATUS,
				Constants.CAB_STATUS.OFFLINE.toString()));
	}

	public static void setCabStatus(Context context, Constants.CAB_STATUS status) {
		getPrefs(context).edit().putString(KEY_CAB_STATUS, status.toString()).commit();
	}

	/**
	 * The cab status of the last uploaded history, OFFLINE until one has been stored.
	 */
	public static Constants.CAB_STATUS getCabStatusLast(Context context) {
		return Constants.CAB_STATUS.valueOf(getPrefs(context).getString(KEY_CAB_STATUS_LAST,
				Constants.CAB_STATUS.OFFLINE.toString()));
	}

	public static void setCabStatusLast(Context context, Constants.CAB_STATUS status) {
		getPrefs(context).edit().putString(KEY_CAB_STATUS_LAST, status.toString()).commit();
	}

	/**
	 * COMPLETED (no trip running) until a status has been stored.
	 */
	public static Constants.TRIP_STATUS getTripStatus(Context context) {
		return Constants.TRIP_STATUS.valueOf(getPrefs(context).getString(KEY_TRIP_STATUS,
				Constants.TRIP_STATUS.COMPLETED.toString()));
	}

	public static void setTripStatus(Context context, Constants.TRIP_STATUS status) {
		getPrefs(context).edit().putString(KEY_TRIP_STATUS, status.toString()).commit();
	}

	/**
	 * Whether the driver map draws routes; on unless set otherwise.
	 */
	public static boolean getKey_route_option(Context context) {
		return getPrefs(context).getBoolean(KEY_ROUTE_OPTION, true);
	}

	/**
	 * @return the last fix stored by setLocation, or null when none has been stored
	 */
	public static Location getLocation(Context context) {
		SharedPreferences prefs = getPrefs(context);
		if (!prefs.contains(KEY_LOC_LAT)) {
			return null;
		}
		Location location = new Location(prefs.getString(KEY_LOC_PROVIDER, null));
		location.setLatitude(Double.longBitsToDouble(prefs.getLong(KEY_LOC_LAT, 0)));
		location.setLongitude(Double.longBitsToDouble(prefs.getLong(KEY_LOC_LNG, 0)));
		location.setAccuracy(prefs.getFloat(KEY_LOC_ACCURACY, 0));
		location.setTime(prefs.getLong(KEY_LOC_TIME, 0));
		return location;
	}

	public static void setLocation(Context context, Location location) {
		getPrefs(context).edit()
				.putLong(KEY_LOC_LAT, Double.doubleToLongBits(location.getLatitude()))
				.putLong(KEY_LOC_LNG, Double.doubleToLongBits(location.getLongitude()))
				.putFloat(KEY_LOC_ACCURACY, location.getAccuracy())
				.putLong(KEY_LOC_TIME, location.getTime())
				.putString(KEY_LOC_PROVIDER, location.getProvider())
				.commit();
	}
}
