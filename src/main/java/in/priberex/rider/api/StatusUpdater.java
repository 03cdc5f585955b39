package in.priberex.rider.api;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import in.priberex.rider.pojo.Driver;
import in.priberex.rider.pojo.PassengerData;
import in.priberex.rider.utils.Constants;
import in.priberex.rider.utils.SharedPrefUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts driver cab and trip status as JSON to Constants.BASE_URL.
 */
public class StatusUpdater {

	public static final String TAG = "StatusUpdater";

	/**
	 * update cab status of driver
	 * 
	 * @param context
	 * @param status
	 * @param showProgessbar
	 * @param listener
	 */
	public static void updateCabStatus(Context context, String status,
			boolean showProgessbar, APIResponseListener listener) {
		try {
			// With no stored driver nothing is sent and the call returns silently.
			if (SharedPrefUtil.getDriverData(context) != null) {

				try {
					// request params
					JSONObject jsonObject = new JSONObject();

					Location location = SharedPrefUtil.getLocation(context);

					Driver driver = SharedPrefUtil.getDriverData(context);

					// The cab status goes out with the driver's current position under the
					// UP_LOCATION method.
					jsonObject.put("method", "UP_LOCATION");

					JSONObject objData = new JSONObject();

					objData.put("cab_id", driver.getSelected_cab());
					objData.put("driver_id", driver.getID());
					objData.put("lat", location.getLatitude());
					objData.put("long", location.getLongitude());
					objData.put("cab_status", status);
					objData.put("reg_id",
							SharedPrefUtil.getKey_gcd_id(context));
					objData.put("can_deliver_parcel",
							driver.getCan_deliver_parcel());

					jsonObject.put("data", objData);

					Log.d(TAG, "updateCabStatus:" + jsonObject.toString());
					// call
					APICallTaskForPost apiCallTaskForPost = new APICallTaskForPost(
							context, listener, null, showProgessbar,
							jsonObject);
					// From API 11, execute() runs tasks one at a time; the thread pool executor
					// lets this post run alongside other tasks.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						apiCallTaskForPost.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								Constants.BASE_URL);
					else
						apiCallTaskForPost.execute(Constants.BASE_URL);

					// notify when the status differs from the last stored one
					if (!status.equalsIgnoreCase(SharedPrefUtil
							.getCabStatusLast(context).toString())) {
						// The comparison ignores case, and the broadcast does not wait for the
						// server reply, so receivers hear of the change whether or not the post
						// succeeds.
						context.getApplicationContext().sendBroadcast(
								new Intent("cab_status_canged"));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			// Any other exception, such as one from a missing stored location, is printed and
			// goes to onError with its text; no update is sent.
			e.printStackTrace();
			listener.onError(e.toString());
		}

	}

	/**
	 * update cab status of driver without progress bar
	 * 
	 * @param context
	 * @param status
	 * @param listener
	 */
	public static void updateCabStatus(Context context, String status,
			APIResponseListener listener) {
		updateCabStatus(context, status, false, listener);
	}

	/**
	 * update trip status of driver; the trip path is sent only when the
	 * status is TRIP_STATUS.COMPLETED
	 * 
	 * @param context
	 * @param status
	 * @param trip_path
	 * @param showProgessbar
	 * @param listener
	 */
	public static void updateTripStatus(Context context, String status,
			String trip_path, boolean showProgessbar,
			APIResponseListener listener) {

		// Only JSONException is caught here, so other exceptions reach the caller, unlike in
		// updateCabStatus.
		if (SharedPrefUtil.getDriverData(context) != null) {

			try {
				JSONObject jsonObject = new JSONObject();

				jsonObject.put("method", "TRIP_STATUS");

				Driver driver = SharedPrefUtil.getDriverData(context);
				PassengerData passengerData = SharedPrefUtil
						.getPassenger(context);

				JSONObject objectData = new JSONObject();
				objectData.put("cab_id", driver.getSelected_cab());
				objectData.put("driver_id", driver.getID());
				objectData.put("trip_id", passengerData.getTrip_id());
				objectData.put("trip_status", status);
				// trip_path is included only when it is non-null and the status equals COMPLETED,
				// ignoring case; otherwise the key is left out.
				if (trip_path != null
						&& status.equalsIgnoreCase(Constants.TRIP_STATUS.COMPLETED
								.toString())) {
					objectData.put("trip_path", trip_path);

				}
				jsonObject.put("data", objectData);

				Log.d(TAG, "updateTripStatus data:" + jsonObject.toString());
				// call
				APICallTaskForPost apiCallTaskForPost = new APICallTaskForPost(
						context, listener, null, showProgessbar, jsonObject);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					apiCallTaskForPost.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, Constants.BASE_URL);
				else
					apiCallTaskForPost.execute(Constants.BASE_URL);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Overload without a trip path, so trip_path is never sent.
	 */
	public static void updateTripStatus(Context context, String status,
			boolean showProgessbar, APIResponseListener listener) {
		updateTripStatus(context, status, null, showProgessbar, listener);
	}
}
