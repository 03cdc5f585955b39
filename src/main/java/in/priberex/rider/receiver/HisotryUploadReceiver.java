/*
 * Uploads the locally stored location history on each broadcast. It reads every stored row, joins
 * their coordinates into a path string and posts a LOC_HISTORY request. The request carries cab
 * id, driver id, the status of the last row, the first row's time as start and the current time as
 * end. mCabLocationDAO and mContext are set in onReceive and read by cabHistoryStatusTaskListener
 * when the post completes. Rows are deleted only after a successful upload, so a failed one leaves
 * them for the next broadcast.
 */
package in.priberex.rider.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import in.priberex.rider.api.APICallTaskForPost;
import in.priberex.rider.api.APIResponseListener;
import in.priberex.rider.db.CabLocationDAO;
import in.priberex.rider.pojo.CabLocation;
import in.priberex.rider.pojo.Driver;
import in.priberex.rider.utils.Constants;
import in.priberex.rider.utils.SharedPrefUtil;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class HisotryUploadReceiver extends BroadcastReceiver {
    private String TAG = "HisotryUploadReceiver";
    private String status;
    private CabLocationDAO mCabLocationDAO;
    private Context mContext;
    /**
     * Runs when the post finishes. Success records the current cab status as the last status sent,
     * deletes the uploaded rows and closes the DAO; an error only closes the DAO.
     */
    APIResponseListener cabHistoryStatusTaskListener = new APIResponseListener() {
        @Override
        public void onSuccess(Object response) {
            SharedPrefUtil.setCabStatusLast(mContext, SharedPrefUtil.getCabStatus(mContext));
            mCabLocationDAO.deleteLocation();
            mCabLocationDAO.close();
        }

        @Override
        public void onError(String message) {
            mCabLocationDAO.close();
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        if (SharedPrefUtil.getDriverData(context) != null) {
            Log.d(TAG, "on receive");
            try {
                mCabLocationDAO = new CabLocationDAO(context);
                mCabLocationDAO.open();
                ArrayList<CabLocation> cabLocations = mCabLocationDAO.getAllCabLocation();
                // With no stored rows the DAO is closed and no request is made.
                if (cabLocations.size() > 0) {
                    String path = getPath(cabLocations);
                    String startTime = cabLocations.get(0).getDateTime();
                    // Status is taken from the last row returned by getAllCabLocation, start time
                    // from the first.
                    String status = cabLocations.get(cabLocations.size() - 1).getCabStatus();
                    updateCabHistory(context, path, status, startTime);
                } else {
                    mCabLocationDAO.close();
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a JSON-style array of [lat,longi] pairs from the rows' string values, inserted
     * unquoted. For example, rows (12.9, 77.5) and (13.0, 77.6) give "[[12.9,77.5],[13.0,77.6]]".
     */
    private String getPath(ArrayList<CabLocation> cabLocations) {
        String path = "[";
        for (int i = 0; i < cabLocations.size(); i++) {
            CabLocation cabLoc = cabLocations.get(i);
            // Only the final pair is written without a trailing comma, keeping the array
            // well-formed.
            if (i == cabLocations.size() - 1) {
                path = path + "[" + cabLoc.getLat() + "," + cabLoc.getLongi() + "]";
            } else {
                path = path + "[" + cabLoc.getLat() + "," + cabLoc.getLongi() + "],";
            }
        }
        path = path + "]";
        Log.d("test", "Path: " + path);
        return path;
    }

    /**
     * Posts the history only when the stored driver has a selected cab; otherwise it closes the
     * DAO and the rows stay for a later upload.
     */
    private void updateCabHistory(Context context, String path, String status, String startTime) {
        JSONObject object = new JSONObject();
        final Driver driver = SharedPrefUtil.getDriverData(context);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (!TextUtils.isEmpty(driver.getSelected_cab())) {
            try {
                object.put("method", "LOC_HISTORY");
                JSONObject objData = new JSONObject();
                objData.put("cab_id", driver.getSelected_cab());
                objData.put("driver_id", driver.getID());
                objData.put("status", status);
                objData.put("path", path);
                objData.put("end_time", sdf.format(Calendar.getInstance().getTime()));
                objData.put("start_time", startTime);
                object.put("data", objData);
                Log.d(TAG, "updateCabHistory status: DATA:" + object.toString());
                APICallTaskForPost historyUploadTask = new APICallTaskForPost(context, cabHistoryStatusTaskListener, null, false, object);
                // From Honeycomb on, the task runs on the thread-pool executor so it does not wait
                // behind other AsyncTasks on the default serial executor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    historyUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Constants.BASE_URL);
                } else {
                    historyUploadTask.execute(Constants.BASE_URL);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mCabLocationDAO.close();
        }
    }

}
