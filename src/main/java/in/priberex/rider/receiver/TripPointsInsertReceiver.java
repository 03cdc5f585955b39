/*
 * Records trip points on each broadcast, but only while driver data is stored and the trip status
 * is START. It saves the last location held in preferences with a "yyyy-MM-dd HH:mm:ss" timestamp
 * through TripPointDAO. The DAO is opened first and closed at the end on every path.
 */
package in.priberex.rider.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import in.priberex.rider.db.TripPointDAO;
import in.priberex.rider.pojo.TripPoint;
import in.priberex.rider.utils.Constants;
import in.priberex.rider.utils.SharedPrefUtil;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TripPointsInsertReceiver extends BroadcastReceiver {
    private String TAG = "TripPointsInsertReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        TripPointDAO tripPointDAO = new TripPointDAO(context);
        try {
            // A failed open is logged and the method carries on with the same DAO.
            tripPointDAO.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (SharedPrefUtil.getDriverData(context) != null && SharedPrefUtil.getTripStatus(context) == Constants.TRIP_STATUS.START) {
            Log.d(TAG, "on receive TripPointsInsertReceiver");
            TripPoint tripPoint = new TripPoint();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            final Location location = SharedPrefUtil.getLocation(context);
            if (location != null) {
                tripPoint.setLat(location.getLatitude() + "");
                tripPoint.setLongi(location.getLongitude() + "");
            }
            tripPoint.setDateTime(sdf.format(Calendar.getInstance().getTime()));
            // A missing location or a latitude of exactly 0 is treated as no fix, so no point is
            // stored for that broadcast.
            if (location != null && location.getLatitude() != 0) {
                tripPointDAO.insertTripPoint(tripPoint);
            } else {
                Log.d(TAG, "location empty");
            }
        }
        tripPointDAO.close();
    }
}
