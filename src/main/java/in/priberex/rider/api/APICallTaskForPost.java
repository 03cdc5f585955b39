package in.priberex.rider.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the request JSON to the url it is executed with. A reply with STATUS "OK" goes to
 * onSuccess as the whole JSONObject; any other STATUS goes to onError with its MSG, and a failed
 * connection or a reply that is not JSON goes to onError with the exception text.
 */
public class APICallTaskForPost extends AsyncTask<String, Void, JSONObject> {

	private static final String TAG = "APICallTaskForPost";
	private Context mContext;
	private APIResponseListener mListener;
	private String mProgressMessage;
	private boolean mShowProgress;
	private JSONObject mRequest;
	private ProgressDialog mProgressDialog;
	private String mError;

	/**
	 * @param progressMessage text of the progress dialog, or null for the default text
	 * @param showProgress    whether a progress dialog is shown while the request runs
	 */
	public APICallTaskForPost(Context context, APIResponseListener listener,
			String progressMessage, boolean showProgress, JSONObject request) {
		mContext = context;
		mListener = listener;
		mProgressMessage = progressMessage;
		mShowProgress = showProgress;
		mRequest = request;
	}

	@Override
	protected void onPreExecute() {
		if (mShowProgress) {
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setMessage(mProgressMessage != null ? mProgressMessage : "Please wait...");
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		try {
			Log.d(TAG, "POST: " + params[0] + " " + mRequest);
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(params[0]);
			post.setHeader("Content-Type", "application/json");
			post.setEntity(new StringEntity(mRequest.toString(), "UTF-8"));
			HttpResponse response = client.execute(post);
			return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (IOException e) {
			mError = e.toString();
		} catch (JSONException e) {
			mError = e.toString();
		}
		Log.e(TAG, mError);
		return null;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		if (result == null) {
			mListener.onError(mError);
		} else if (result.optString("STATUS").equalsIgnoreCase("OK")) {
			mListener.onSuccess(result);
		} else {
			mListener.onError(result.optString("MSG"));
		}
	}
}
