/*
 * Turns a JSON array of number pairs into LatLng points in the same order; an empty array gives an
 * empty list.
 */
package in.priberex.rider.route;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reads a path sent as "[[lat,lng],[lat,lng],...]".
 */
public class RouteJSONParser {

	public static List<LatLng> parse(String path) throws JSONException {
		List<LatLng> points = new ArrayList<LatLng>();
		JSONArray array = new JSONArray(path);
		for (int i = 0; i < array.length(); i++) {
			JSONArray point = array.getJSONArray(i);
			// Index 0 is the latitude and index 1 the longitude; further numbers in a pair are
			// ignored.
			points.add(new LatLng(point.getDouble(0), point.getDouble(1)));
		}
		return points;
	}
}
