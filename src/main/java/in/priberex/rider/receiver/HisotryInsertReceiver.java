/*
 * On each broadcast, writes one row of cab location history to the local database. The row holds
 * the driver id, the current cab status, the last location stored in preferences and a timestamp.
 * A row is written only when driver data exists and the saved location has a non-zero latitude.
 * The DAO is opened first and closed at the end on every path.
 */
package in.priberex.rider.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import in.priberex.rider.db.CabLocationDAO;
import in.priberex.rider.pojo.CabLocation;
import in.priberex.rider.utils.SharedPrefUtil;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class HisotryInsertReceiver extends BroadcastReceiver {
    private String TAG = "HisotryInsertReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        CabLocationDAO cabLocationDAO = new CabLocationDAO(context);
        try {
            // If opening fails, the exception is logged and the method continues with the same
            // DAO.
            cabLocationDAO.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (SharedPrefUtil.getDriverData(context) != null) {
            Log.d(TAG, "on receive");
            CabLocation cabLocation = new CabLocation();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            cabLocation.setDriverId(SharedPrefUtil.getDriverData(context).getID());
            cabLocation.setCabStatus(SharedPrefUtil.getCabStatus(context).toString());
            final Location location = SharedPrefUtil.getLocation(context);
            if (location != null) {
                cabLocation.setLat(location.getLatitude() + "");
                cabLocation.setLongi(location.getLongitude() + "");
            }
            // Timestamp in "yyyy-MM-dd HH:mm:ss" format in the device's default time zone, for
            // example "2000-01-31 14:05:09".
            cabLocation.setDateTime(sdf.format(Calendar.getInstance().getTime()));
            // A latitude of exactly 0 counts as no fix, so such a reading is logged and dropped
            // instead of stored.
            if (location != null && location.getLatitude() != 0) {
                cabLocationDAO.insertCabLocation(cabLocation);
            } else {
                Log.d(TAG, "location empty");
            }
        }
        cabLocationDAO.close();
    }
}
