/*
 * Records location fixes for the current driver ID and uploads them in batches on a periodic
 * schedule. onFetchLocation tags each fix with ID and stores it in the GPSLocationList database,
 * but only while neither TaskService nor TripService is running. The location request displacement
 * and interval, the alarm interval and the periodic task flex are all read from the SDK controls
 * held by mSDKControlsManager. onPeriodicTaskRun refreshes those controls from the server and then
 * posts the stored locations. The Shift* receiver and service classes and their action strings
 * reach the base TransmitterService through the overridden getters.
 */
package io.dranetec.lib.transmitter.service;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.LocationRequest;
import com.google.gson.Gson;

import io.dranetec.lib.common.network.HTGson;
import io.dranetec.lib.common.util.HTLog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ShiftService extends TransmitterService {

    /* ======================================================================================
    *  SDK Controls
    * ======================================================================================*/

    private SDKControlsManager mSDKControlsManager = new SDKControlsManager(this);

    /* ======================================================================================
      Constants
     ======================================================================================*/

    public static final String STOP_SHIFT_LOCATION_SERVICES_INTENT = "io.dranetec.lib:StopShiftLocationServices";
    public static final String STOP_SHIFT_SERVICE_INTENT = "io.dranetec.lib:StopShiftService";

    /**
     * Tag passed with the SDK controls HTTP request in updateControls.
     */
    private static final String SHIFT_CONTROL_TAG = "io.dranetec.lib:ShiftControls";

    /* ======================================================================================
      Logging
     ======================================================================================*/

    private static final String TAG = ShiftService.class.getSimpleName();

    /* ======================================================================================
      Network Configuration
     ======================================================================================*/

    private static final String GPS_BULK_URI = "gps/bulk/";

    /* ======================================================================================
      Database
     ======================================================================================*/
    /* Database */
    private GPSLocationList mLocations;

    /* ======================================================================================
      Constructor
     ======================================================================================*/

    public ShiftService() {
        // Passes the class's simple name to the TransmitterService constructor, the same value TAG
        // holds.
        super(ShiftService.class.getSimpleName());
    }

    /* ======================================================================================
      Intent Service life cycle methods
     ======================================================================================*/

    @Override
    protected void onFetchLocation(GPSLocation location) {
        // Fixes that arrive while either TaskService or TripService is running are dropped here
        // rather than queued, so this service stores only fixes taken when it is the sole one of
        // the three running.
        if (!TransmitterService.isServiceRunning(getApplicationContext(), TaskService.class) &&
                !TransmitterService.isServiceRunning(getApplicationContext(), TripService.class)) {
            /*
             * Tag the location with the driver ID.
             */
            location.setDriverID(ID);
            /* Save */
            mLocations.addLocation(location);
        }
    }

    /*-----------------------------------------------------------------------------------------
     * Service Lifecycle Methods
     *-----------------------------------------------------------------------------------------*/

    @Override
    public void onCreate() {
        /* Initialize database */
        mLocations = new GPSLocationList(new LocationsDatabaseHelper(this));

        // The database is built before the base class's onCreate runs, so mLocations is already
        // set for onFetchLocation and onConfigureID.
        super.onCreate();
    }

    /*-----------------------------------------------------------------------------------------
     * Abstract Methods
     *-----------------------------------------------------------------------------------------*/
    @Override
    protected boolean shouldStartGoogleAPIClient() {
        return true;
    }

    @Override
    protected Class getLocationIntentService() {
        return ShiftLocationChangedIntentService.class;
    }

    @Override
    protected float getLocationRequestSmallestDisplacement() {
        // intValue() drops any fractional part before the value widens back to float, so a control
        // of 12.7 becomes 12.0.
        return mSDKControlsManager.getSDKControls().getMinimumDisplacement().intValue();
    }

    @Override
    protected long getLocationRequestInterval() {
        // The control is in seconds and the request interval is in milliseconds; a minimum
        // duration of 30 gives 30000.
        return mSDKControlsManager.getSDKControls().getMinimumDuration().intValue() * 1000;
    }

    @Override
    protected int getLocationRequestPriority() {
        return LocationRequest.PRIORITY_LOW_POWER;
    }

    @Override
    protected String getLocationChangedIntentAction() {
        return ShiftLocationChangedIntentService.SHIFT_LOCATION_CHANGED_INTENT;
    }

    @Override
    protected Class getGCMTaskService() {
        return ShiftGCMTaskService.class;
    }

    @Override
    protected Class getAlarmReceiver() {
        return ShiftAlarmReceiver.class;
    }

    @Override
    protected String getAlarmReceiverIntentAction() {
        return ShiftAlarmReceiver.SHIFT_ALARM_RECEIVER_INTENT;
    }

    @Override
    protected long getAlarmReceiverInterval() {
        // Batch duration in seconds converted to milliseconds for the alarm, so 300 gives 300000.
        return mSDKControlsManager.getSDKControls().getBatchDuration().intValue() * 1000;
    }

    @Override
    protected long getPeriodicTaskFlex() {
        // Unlike the alarm interval, this is not multiplied by 1000; a batch duration of 300 gives
        // a flex of 295, and a duration under 5 gives a negative flex.
        return mSDKControlsManager.getSDKControls().getBatchDuration().intValue() - 5;
    }

    @Override
    protected boolean hasPeriodicTaskSupport() {
        return true;
    }

    @Override
    protected String getIDKey() {
        return "io.dranetec.lib:SharedPreferenceDriverID";
    }

    @Override
    protected String getURL() {
        return "https://app.dranetec.io/api/v1/gps/bulk/";
    }

    @Override
    protected String getStopServiceIntentAction() {
        return STOP_SHIFT_SERVICE_INTENT;
    }

    @Override
    protected String getGCMTaskServiceIntentAction() {
        return ShiftGCMTaskService.SHIFT_GCM_TASK_INTENT;
    }

    @Override
    protected void onConfigureID() {
        /* Configure location database */
        mLocations.clearLocationsOtherThanDriverID(ID);
        // Stored locations for any other driver ID are removed, and the cached controls are
        // cleared, so controls fetched for a previous ID are not reused.
        mSDKControlsManager.clearControls();
    }

    @Override
    protected boolean hasActivityRecognitionSupport() {
        return false;
    }

    @Override
    protected String getStopServicesIntentAction() {
        return STOP_SHIFT_LOCATION_SERVICES_INTENT;
    }

    @Override
    protected void onPeriodicTaskRun() {
        // postLocations starts without waiting for the controls request to answer; passing null
        // means no completion callback is invoked and failures show only in the log.
        updateControls();
        postLocations(null);
    }

    @Override
    protected void broadcastServiceEnded() {
        Intent intent = new Intent("io.dranetec.lib:OnShiftEnded");
        intent.putExtra("io.dranetec.lib:OnShiftEndedDriverID", ID);
        // Sent through LocalBroadcastManager, so only receivers registered in this app's process
        // get it; the driver ID travels as an extra.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void broadcastServiceEndingFailed() {
        Intent intent = new Intent("io.dranetec.lib:OnShiftEndingFailed");
        intent.putExtra("io.dranetec.lib:OnShiftEndingFailedDriverID", ID);
        // Same local broadcast pattern as broadcastServiceEnded, with the ending-failed action and
        // extra key.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void clearSharedPreferences() {
        /* Clear saved locations and SDK controls */
        mLocations.clearSavedLocations();
        // Both the location store and the cached SDK controls are wiped, leaving nothing to post
        // and no controls until the next fetch.
        mSDKControlsManager.clearControls();
    }

    @Override
    protected void updateControls(final UpdateControlsCallback callback) {
        final ShiftService service = this;
        // The request is keyed by SHIFT_CONTROL_TAG and the current ID.
        mHTTPClient.getSDKControls(SHIFT_CONTROL_TAG, ID, new SDKControlsCallback() {
            @Override
            public void onSuccess(SDKControls sdkControls) {
                SDKControlsManager sdkControlsManager = new SDKControlsManager(service);
                // A fresh SDKControlsManager stores the new controls and forwards the caller's
                // callback to it.
                sdkControlsManager.setSDKControls(sdkControls, callback);
            }

            @Override
            public void onError(Exception e) {
                // On error only a warning is logged; the callback is never called on this path.
                HTLog.w(TAG, "Error in getting shift controls.");
            }
        });
    }

    /* ======================================================================================
      Abstract Private Classes
     ======================================================================================*/
    private abstract class ShiftPostLocationCallback {
        /**
         * Receives true only when no batch had to be put back for a retry.
         */
        public abstract void onPostLocation(boolean hasSuccess);
    }

    /* ======================================================================================
      Posting location
     ======================================================================================*/


    private void postLocations(final ShiftPostLocationCallback callback) {
        // Only locations tagged with the current ID are posted.
        List<GPSLocation> locations = mLocations.getLocationsListWithDriverID(ID);
        if (locations != null && !locations.isEmpty()) {
            /* Create GPS Log Requests */
            final GPSLogRequestList requestList = new GPSLogRequestList(locations);
            // Each request carries its own sublist of locations and is posted as a separate call,
            // so several responses can arrive independently.
            List<GPSLogRequest> requests = requestList.getRequests();
            /* Post Bulk Log request */
            if (requests != null && !requests.isEmpty()) {
                for (final GPSLogRequest request : requests) {
                    /* get location list for posting */
                    final List<GPSLocation> requestLocations = request.getGpsLocations();
                    /* Post location to the server */
                    JSONArray jsonArray = getJSONArray(requestLocations);
                    // A null array means the JSON round trip failed; this batch is marked
                    // incomplete, and the return also skips every later request left in the loop.
                    if (jsonArray == null) {
                        request.setCompleted(false);
                        /* Put the locations back so they can be posted later */
                        mLocations.addLocations(requestLocations);
                        // The callback fires only from whichever handler finds every request
                        // completed, so it runs once, after the last response.
                        if (callback!= null && requestList.haveAllLogsBeenPosted()) {
                            callback.onPostLocation(false);
                        }
                        return;
                    }
                    postLocation(jsonArray, new PostLocationCallback() {

                        @Override
                        public void onPostLocationSuccess() {
                            HTLog.i(mTag, "Clearing locations");
                            // Marking the request completed before checking haveAllLogsBeenPosted
                            // lets the last response to arrive see the whole list done.
                            request.setCompleted(true);
                            /* Clear Location List */
                            requestLocations.clear();
                            if (callback != null && requestList.haveAllLogsBeenPosted()) {
                                callback.onPostLocation(requestList.haveAllLogsBeenPostedSuccessfully());
                            }
                        }

                        @Override
                        public void onError(Exception exception) {
                            // A RuntimeException counts the batch as completed, and its locations
                            // are not re-added, so they are not retried. Any other exception
                            // re-adds them for a later run and reports false. For example, with
                            // two requests where the second fails with a checked exception, its
                            // handler re-adds that batch and passes false.
                            if (exception instanceof RuntimeException) {
                                request.setCompleted(true);
                                HTLog.e(mTag, "OnPostingLocation Failure. Exception occurred: " + exception);
                                if (callback != null && requestList.haveAllLogsBeenPosted()) {
                                    callback.onPostLocation(requestList.haveAllLogsBeenPostedSuccessfully());
                                }
                            }
                            else {
                                request.setCompleted(false);
                                mLocations.addLocations(requestLocations);
                                HTLog.w(mTag, "OnPostingLocation Failure. location count " + mLocations.count());
                                if (callback != null && requestList.haveAllLogsBeenPosted()) {
                                    callback.onPostLocation(false);
                                }
                            }
                        }
                    });
                }
            }
            else {
                HTLog.w(mTag, "Requests size is 0");
                if (callback != null) {
                    // No requests built from a non-empty list still reports success, since nothing
                    // is left to post.
                    callback.onPostLocation(true);
                }
            }
        }
        else {
            HTLog.w(mTag, "Location size is 0");
            if (callback != null) {
                // An empty or null location list is treated as a successful post.
                callback.onPostLocation(true);
            }
        }
    }

    private JSONArray getJSONArray(List<GPSLocation> locations) {
        /* Create Gson */
        Gson gson = HTGson.gson();
        // Serialized with the shared HTGson configuration.
        String jsonString = gson.toJson(locations);
        JSONArray jsonArray = null;

        /*
         * A fail safe to check the validity of JSONArray created.
         */
        try {
            // Re-parsing the Gson output into a JSONArray checks that it is valid; on a
            // JSONException the method returns null, which postLocations treats as a failed batch.
            jsonArray = new JSONArray(jsonString);
        } catch (JSONException e) {
            HTLog.i(mTag, "Exception while creating JSONObject");
        }
        return jsonArray;
    }
}
