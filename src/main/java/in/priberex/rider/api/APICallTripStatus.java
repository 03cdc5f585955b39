/*
 * Static helper that posts {"method":"TRIP_STATUS","data":{trip_id, trip_status}} to BASE_URL. One
 * static listener, shared by all calls, toasts the server's MSG. Each call overwrites the static
 * mContext, so toasts use the context passed most recently.
 */
package in.priberex.rider.api;

import android.content.Context;
import android.util.Log;

import in.priberex.rider.utils.Constants;
import in.priberex.rider.utils.FireToast;

import org.json.JSONException;
import org.json.JSONObject;

public class APICallTripStatus {

	private static final String TAG = "APICallTripStatus";
	private static Context mContext;

	public static void sendTripStatusToServer(String tripId, 
			String tripStatus,Context context) {
		mContext = context;
		JSONObject object = new JSONObject();
		try {
			object.put("method", "TRIP_STATUS");

			JSONObject objectData = new JSONObject();
			objectData.put("trip_id", tripId);
			objectData.put("trip_status", tripStatus);
			object.put("data", objectData);

			APICallTaskForPost apiCallTaskForPost = new APICallTaskForPost(
					context, apiResponseListener, null, true,object);
			apiCallTaskForPost.execute(Constants.BASE_URL);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	static APIResponseListener apiResponseListener = new APIResponseListener() {
		@Override
		public void onSuccess(Object response) {
			JSONObject result = (JSONObject) response;
			try {
				FireToast.makeToast(mContext,result.getString("MSG"));
				Log.e(TAG, result.getString("MSG"));
			} catch (JSONException e) {
				FireToast.makeToast(mContext, "Trip Update error : "+ e.toString());
				Log.e(TAG, e.toString());
			}
		}

		@Override
		public void onError(String message) {
			// Errors are only logged, and the user sees no toast.
			Log.e(TAG, message);
		}
	};
}
