/*
 * Fetches the directions JSON on a background thread, flattens the legs and steps of the first
 * route into one list of points, and draws that list on the main thread in onPostExecute. A read
 * or parse failure returns null, which onPostExecute turns into a "Route not found" toast, as it
 * does for a list of fewer than two points.
 */
package in.priberex.rider.route;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import in.priberex.rider.gcm.HttpHelper;
import in.priberex.rider.utils.FireToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads a directions reply (see IOUtils.makeURL) and draws its first route on the map as one
 * polyline through the start and end of every step.
 */
public class DrawRouteTask extends AsyncTask<Void, Void, List<LatLng>> {

	private static final String TAG = "DrawRouteTask";
	private Context mContext;
	private GoogleMap mMap;
	private String mUrl;

	public DrawRouteTask(Context context, GoogleMap map, String url) {
		mContext = context;
		mMap = map;
		mUrl = url;
	}

	@Override
	protected List<LatLng> doInBackground(Void... params) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
			JSONObject reply;
			// The finally block disconnects even when reading or parsing the reply throws.
			try {
				reply = new JSONObject(HttpHelper.read(connection.getInputStream()));
			} finally {
				connection.disconnect();
			}
			// Only the first route is used; an empty routes array throws JSONException and the
			// task yields null.
			JSONArray legs = reply.getJSONArray("routes").getJSONObject(0).getJSONArray("legs");
			List<LatLng> points = new ArrayList<LatLng>();
			for (int i = 0; i < legs.length(); i++) {
				JSONArray steps = legs.getJSONObject(i).getJSONArray("steps");
				for (int j = 0; j < steps.length(); j++) {
					JSONObject step = steps.getJSONObject(j);
					// A step starts where the one before it ended, so only the very first start is
					// added; steps A to B and B to C give the points A, B, C.
					if (points.isEmpty()) {
						points.add(toLatLng(step.getJSONObject("start_location")));
					}
					points.add(toLatLng(step.getJSONObject("end_location")));
				}
			}
			return points;
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
		return null;
	}

	private LatLng toLatLng(JSONObject location) throws JSONException {
		return new LatLng(location.getDouble("lat"), location.getDouble("lng"));
	}

	@Override
	protected void onPostExecute(List<LatLng> points) {
		if (points == null || points.size() < 2) {
			FireToast.makeToast(mContext, "Route not found");
			return;
		}
		mMap.addPolyline(new PolylineOptions().add(points.toArray(new LatLng[points.size()]))
				.width(5).color(Color.BLUE).geodesic(true));
	}
}
