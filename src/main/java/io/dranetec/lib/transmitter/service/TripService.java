/*
 * Runs trip tracking in the background: each fetched GPS fix is tagged with the current trip ID
 * and queued in mLocations, and on every periodic run the queued fixes are uploaded in batches.
 * Task completions and the trip end are sent only after the fixes are posted. A send that fails
 * with a checked exception is kept in mTaskList or mPendingTripManager and retried on a later
 * periodic run, while a RuntimeException is treated as final. The four managers and the inherited
 * ID are the shared state. onConfigureID purges data that belongs to other trips, and ending a
 * trip clears everything and stops the service.
 */
package io.dranetec.lib.transmitter.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.LocationRequest;
import com.google.gson.Gson;

import io.dranetec.lib.common.network.HTGson;
import io.dranetec.lib.common.util.HTLog;
import io.dranetec.lib.transmitter.model.HTTrip;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TripService extends TransmitterService {

    /**
     * Tag passed with every SDK controls request made in updateControls.
     */
    private static final String TRIP_CONTROLS_TAG = "io.dranetec.lib:TripControls";
    private static final String GPS_BULK_URI = "gps/bulk/";

    public static final String STOP_TRIP_SERVICE_INTENT = "io.dranetec.lib:StopTripService";
    public static final String STOP_TRIP_LOCATION_SERVICES_INTENT = "io.dranetec.lib:StopTripLocationServices";
    /**
     * Points to the live instance from onCreate until onDestroy, so it is null whenever no
     * instance exists.
     */
    public static TripService tripService;
    private static final String TAG = TripService.class.getSimpleName();

    /**
     * Loaded lazily from shared preferences by onConfigureID and updateControls while null; it
     * keys the SDK controls request and purge.
     */
    protected String driverID;

    /**
     * Created in onCreate rather than here, because its database helper needs the service as a
     * Context.
     */
    private GPSLocationList mLocations;

    /***** Backup and coordinating services *******/
    private PendingTripManager mPendingTripManager = new PendingTripManager(this);
    /**
     * Task completions that could not reach the server yet; they are retried by
     * completePendingTasks.
     */
    private PendingTaskList mTaskList = new PendingTaskList(this);
    /**
     * Supplies the displacement, interval and batch durations read by the location and alarm
     * getters below.
     */
    private SDKControlsManager mSDKControlsManager = new SDKControlsManager(this);

    public TripService() {
        super(TripService.class.getSimpleName());
    }

    //
    //
    // Life cycle methods
    //
    //

    @Override
    public void onCreate() {
        tripService = this;
        // Built before super.onCreate so that onFetchLocation and onConfigureID, which dereference
        // it, find it set if the base setup triggers them.
        mLocations = new GPSLocationList(new LocationsDatabaseHelper(this));
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        tripService = null;
        super.onDestroy();
    }

    //
    //
    // TransmitterService methods
    //
    //

    @Override
    protected boolean shouldStartGoogleAPIClient() {
        // Location updates are started only while no trip end is deferred; once an end is pending,
        // the service just retries uploads.
        return mPendingTripManager.getPendingEndTrip() == null;
    }

    @Override
    protected Class getLocationIntentService() {
        return TripLocationChangedIntentService.class;
    }

    @Override
    protected float getLocationRequestSmallestDisplacement() {
        // The displacement control is truncated to an int and then widened to the float the
        // request takes, so 12.7 becomes 12.0.
        return mSDKControlsManager.getSDKControls().getMinimumDisplacement().intValue();
    }

    @Override
    protected long getLocationRequestInterval() {
        // Minimum duration is converted from seconds to milliseconds in int arithmetic: 5 gives
        // 5000.
        return mSDKControlsManager.getSDKControls().getMinimumDuration().intValue() * 1000;
    }

    @Override
    protected int getLocationRequestPriority() {
        return LocationRequest.PRIORITY_HIGH_ACCURACY;
    }

    @Override
    protected boolean hasActivityRecognitionSupport() {
        return true;
    }

    @Override
    protected String getLocationChangedIntentAction() {
        return "io.dranetec.lib:TripLocationChanged";
    }

    @Override
    protected Class getGCMTaskService() {
        return TripGCMTaskService.class;
    }

    @Override
    protected boolean hasPeriodicTaskSupport() {
        return true;
    }

    @Override
    protected String getGCMTaskServiceIntentAction() {
        return "io.dranetec.lib:TripGCMTaskOnRunCalled";
    }

    @Override
    protected Class getAlarmReceiver() {
        return TripAlarmReceiver.class;
    }

    @Override
    protected String getAlarmReceiverIntentAction() {
        return "io.dranetec.lib:TripAlarmReceiverOnReceive";
    }

    @Override
    protected long getAlarmReceiverInterval() {
        // Batch duration in seconds becomes the alarm interval in milliseconds: 60 gives 60000.
        return mSDKControlsManager.getSDKControls().getBatchDuration().intValue() * 1000;
    }

    @Override
    protected long getPeriodicTaskFlex() {
        // The flex is taken in the batch duration's own unit minus 5, with no millisecond scaling:
        // 60 gives 55.
        return mSDKControlsManager.getSDKControls().getBatchDuration().intValue() - 5;
    }

    @Override
    protected String getIDKey() {
        return "io.dranetec.lib:SharedPreferenceTripID";
    }

    @Override
    protected String getURL() {
        return "https://app.dranetec.io/api/v1/gps/bulk/";
    }

    @Override
    protected void onFetchLocation(GPSLocation location) {
        // The trip ID tag lets postLocations select this trip's fixes and lets onConfigureID purge
        // other trips' fixes.
        location.setTripID(ID);
        mLocations.addLocation(location);
    }

    /**
     * Refreshes the controls, starts an upload without waiting for it, then drains the queued task
     * completions. A deferred trip end is retried only when every drained task succeeds, or at
     * once when no tasks are queued.
     */
    @Override
    protected void onPeriodicTaskRun() {
        updateControls();
        // A null callback means the upload outcome is not awaited; postLocations re-queues failed
        // batches itself.
        postLocations(null);

        if (mTaskList.hasPendingTasks()) {

            HTLog.i(mTag, "Has pending tasks");
            // This stays null when no end is pending, so the tasks are completed without any
            // follow-up.
            PendingTaskCallback callback = null;

            if (mPendingTripManager.getPendingEndTrip() != null) {
                HTLog.i(mTag, "Has end location");
                callback = new PendingTaskCallback() {

                    @Override
                    public void onPendingTaskCompleted(boolean haveAllTasksCompletedSuccessfully) {
                        if (haveAllTasksCompletedSuccessfully) {
                            endPendingTrip();
                        }
                    }
                };
            }

            completePendingTasks(callback);
        } else {
            if (mPendingTripManager.getPendingEndTrip() != null) {
                HTLog.i(mTag, "Has pending end location");
                endPendingTrip();
            }
        }
    }

    private void endPendingTrip() {
        PendingEndTrip pendingEndTrip = mPendingTripManager.getPendingEndTrip();

        // The record is cleared before the retry; if the retry fails again, endTrip saves a fresh
        // record. A record with a null trip ID or location is dropped here without a retry.
        mPendingTripManager.clearPendingEndTrip();

        String tripID = pendingEndTrip.getTripID();
        Location location = pendingEndTrip.getEndLocation();
        Date endTime = pendingEndTrip.getEndTime();

        if (tripID != null && location != null) {
            endTrip(tripID, endTime, location, new TripClientEndTripCallback() {

                @Override
                public void onError(Exception exception) {
                    // The error path is reached only after endTripWithClient has handled a
                    // RuntimeException and cleared the trip state.
                    broadcastServiceEndingFailed();
                }

                // A null trip means the end was deferred again, so nothing is broadcast yet.
                @Override
                public void onSuccess(HTTrip trip) {
                    if (trip != null) {
                        broadcastServiceEnded();
                    }
                }
            });
        }
    }

    /**
     * Serializes with the shared Gson and reparses the text into an org.json array for
     * postLocation. It returns null if the parse fails, which postLocations handles as a failed
     * batch.
     */
    private JSONArray getJSONArray(List<GPSLocation> locations) {
        Gson gson = HTGson.gson();
        String gpsLocationsJSON = gson.toJson(locations);

        JSONArray payload = null;

        try {
            payload = new JSONArray(gpsLocationsJSON);
        } catch (JSONException exception) {
            HTLog.i(mTag, "Exception while creating JSONObject");
        }

        return payload;
    }

    /**
     * Reports the upload outcome to endTrip and completeTask; it is given true when there was
     * nothing to send.
     */
    private abstract class TripPostLocationCallback {

        public abstract void onPostLocation(boolean locationPostedSuccessfully);

    }

    @Override
    protected String getStopServiceIntentAction() {
        return STOP_TRIP_SERVICE_INTENT;
    }

    /**
     * Takes this trip's fixes and splits them into batches with GPSLogRequestList. Each batch is
     * posted without waiting for the others, and the caller is told once requestList reports every
     * batch finished. A batch counts as a failure only when it is put back into mLocations for a
     * later run.
     */
    private void postLocations(final TripPostLocationCallback callback) {
        final List<GPSLocation> locations = mLocations.getLocationsListWithTripID(ID);

        if (locations == null || locations.isEmpty()) {
            HTLog.w(mTag, "Location size is 0");
            if (callback != null)
                callback.onPostLocation(true);
            return;
        }

        GPSLogRequestList requestList = new GPSLogRequestList(locations);
        final List<GPSLogRequest> requests = requestList.getRequests();

        if (requests == null || requests.isEmpty()) {
            HTLog.w(mTag, "Requests size is 0");
            if (callback != null)
                callback.onPostLocation(true);
            return;
        }

        // Callbacks can arrive in any order, so the overall result is judged through requestList
        // rather than by loop position.
        for (GPSLogRequest request : requests) {

            final List<GPSLocation> requestLocations = request.getGpsLocations();

            JSONArray payload = getJSONArray(requestLocations);

            // A batch that cannot be serialized is re-queued, and the method returns, so the
            // batches after it are not posted in this run.
            if (payload == null) {
                request.setCompleted(false);
                mLocations.addLocations(requestLocations);
                if (callback != null && requestList.haveAllLogsBeenPosted())
                    callback.onPostLocation(false);
                return;
            }

            postLocation(payload, new PostLocationCallback() {

                @Override
                public void onPostLocationSuccess() {
                    HTLog.i(mTag, "Clearing locations");
                    request.setCompleted(true);
                    // Empties this batch's list once the server has accepted it.
                    requestLocations.clear();

                    if (callback != null && requestList.haveAllLogsBeenPosted()) {
                        callback.onPostLocation(requestList.haveAllLogsBeenPostedSuccessfully());
                    }
                }

                @Override
                public void onError(Exception exception) {
                    // A RuntimeException marks the batch finished and does not re-queue it, so
                    // those fixes are never retried. The caller still learns the result through
                    // haveAllLogsBeenPostedSuccessfully.
                    if (exception instanceof RuntimeException) {
                        request.setCompleted(true);
                        HTLog.e(mTag, "OnPostingLocation Failure. Exception occurred: " + exception);

                        if (callback != null && requestList.haveAllLogsBeenPosted()) {
                            callback.onPostLocation(requestList.haveAllLogsBeenPostedSuccessfully());
                        }

                    } else {
                        // Any checked exception puts the batch back into mLocations for the next
                        // periodic run and reports false.
                        request.setCompleted(false);
                        mLocations.addLocations(requestLocations);
                        HTLog.w(mTag, "OnPostingLocation Failure. location count " + mLocations.count());

                        if (callback != null && requestList.haveAllLogsBeenPosted())
                            callback.onPostLocation(false);
                    }
                }
            });

        }
    }

    /**
     * Runs once the ID is known. It drops the fixes, tasks and pending end of other trips, and the
     * controls of other drivers, so that no stale data is sent under the new trip. Any exception
     * is logged rather than thrown.
     */
    @Override
    protected void onConfigureID() {
        try {
            if (driverID == null) {
                driverID = getTripServiceDriverID();
            }

            mLocations.clearLocationsOtherThanTripID(ID);
            mTaskList.clearPendingTasksOtherThanID(ID);
            mPendingTripManager.clearPendingTripOtherThanID(ID);
            mSDKControlsManager.clearSDKControlsOtherThanID(driverID);
        } catch (Exception exception) {
            HTLog.e(TAG, "Exception occurred while TripService.onConfigureID(): " + exception.getMessage());
        }
    }

    @Override
    protected String getStopServicesIntentAction() {
        return STOP_TRIP_LOCATION_SERVICES_INTENT;
    }


    //
    //
    // Start and End
    //
    //

    public void endTrip(final String tripID, final Date endTime, final Location location, final TripClientEndTripCallback callback) {

        // An earlier deferred end is discarded first. Then the fixes are uploaded, the queued
        // tasks are completed, and only then is the server asked to end the trip. If any step
        // fails, the end is saved again and the caller gets onSuccess(null).
        mPendingTripManager.clearPendingEndTrip();

        postLocations(new TripPostLocationCallback() {

            @Override
            public void onPostLocation(boolean locationPostedSuccessfully) {
                if (locationPostedSuccessfully) {
                    if (mTaskList.hasPendingTasks()) {
                        completePendingTasks(new PendingTaskCallback() {
                            @Override
                            public void onPendingTaskCompleted(boolean haveAllTasksCompletedSuccessfully) {
                                if (haveAllTasksCompletedSuccessfully) {
                                    endTripWithClient(tripID, endTime, location, callback);
                                } else {
                                    // The trip end is deferred; a later onPeriodicTaskRun retries
                                    // it through endPendingTrip.
                                    savePendingEndTrip(tripID, location, endTime);
                                    if (callback != null) {
                                        callback.onSuccess(null);
                                    }
                                }
                            }
                        });
                    } else {
                        endTripWithClient(tripID, endTime, location, callback);
                    }

                } else {
                    savePendingEndTrip(tripID, location, endTime);
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
            }
        });
    }

    /**
     * On success, and also on a RuntimeException, all stored data and the ID are cleared, the
     * caller is told, and the service stops. Any other exception defers the end and reports
     * onSuccess(null).
     */
    private void endTripWithClient(final String tripID, Date endTime, final Location location, final TripClientEndTripCallback callback) {
        mHTTPClient.endTrip(tripID, endTime, location, new TripClientEndTripCallback() {

            @Override
            public void onSuccess(HTTrip trip) {
                // Stored data and the ID are cleared before the caller is notified and the service
                // stops.
                clearSharedPreferences();
                clearID();

                if (callback != null)
                    callback.onSuccess(trip);

                stopSelfService();
            }

            @Override
            public void onError(Exception exception) {
                if (exception instanceof RuntimeException) {
                    clearSharedPreferences();
                    clearID();

                    if (callback != null)
                        callback.onError(exception);

                    stopSelfService();
                } else {
                    savePendingEndTrip(tripID, location, endTime);
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
            }
        });

    }

    /**
     * Stores the end request for endPendingTrip to retry on a later periodic run.
     */
    private void savePendingEndTrip(String tripID, Location location, Date endTime) {
        PendingEndTrip pendingEndTrip = new PendingEndTrip(tripID, location, endTime);
        mPendingTripManager.setPendingEndTrip(pendingEndTrip);
    }

    @Override
    protected void broadcastServiceEnded() {
        // Sent only within this app through LocalBroadcastManager, with the service's current ID
        // attached as an extra.
        Intent intent = new Intent("io.dranetec.lib:OnTripEnded");
        intent.putExtra("io.dranetec.lib:OnTripEndedTripID", ID);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void broadcastServiceEndingFailed() {
        Intent intent = new Intent("io.dranetec.lib:OnTripEndingFailed");
        intent.putExtra("io.dranetec.lib:OnTripEndingFailedTripID", ID);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    //
    //
    // Task Completion
    //
    //

    private abstract class PendingTaskCallback {

        /**
         * Receives whether every task in the drained snapshot was actually delivered.
         */
        public abstract void onPendingTaskCompleted(boolean haveAllTasksCompletedSuccessfully);

    }

    /**
     * Each queued task is removed and resent through completeTask, which queues it again if
     * delivery fails. A task counts as completed only if it is absent from mTaskList afterwards.
     * The callback fires once haveAllTasksCompleted holds for the snapshot.
     */
    private void completePendingTasks(final PendingTaskCallback callback) {
        // This reference is kept so that the success of this batch is judged on these tasks alone,
        // not on later additions.
        final ArrayList<PendingTask> tasks = mTaskList.getTasks();

        for (final PendingTask pendingTask : tasks) {
            // The task is removed before the resend so that its presence afterwards signals it was
            // queued again.
            mTaskList.removePendingTask(pendingTask);

            completeTask(pendingTask.getTaskID(), pendingTask.getCompletionTime(), pendingTask.getCompletionLocation(), new ClientCompleteTaskCallback() {

                @Override
                public void onSuccess(String taskID, boolean isDriverLive) {
                    // A completion that was queued again (a network error) is reported as success
                    // too; it counts as not completed, so the trip does not end without it.
                    pendingTask.setCompleted(!mTaskList.getTasks().contains(pendingTask));

                    if (pendingTask.isCompleted()) {
                        broadcastTaskCompleted(taskID);
                    }

                    if (callback != null && PendingTaskList.haveAllTasksCompleted(tasks)) {
                        callback.onPendingTaskCompleted(PendingTaskList.haveAllTasksCompletedSuccessfully(tasks));
                    }
                }

                @Override
                public void onError(Exception exception) {
                    // A server error marks the task as failed, broadcasts the failure, and makes
                    // the batch result false.
                    pendingTask.setCompleted(false);

                    broadcastTaskCompletionFailed(pendingTask.getTaskID());

                    if (callback != null && PendingTaskList.haveAllTasksCompleted(tasks)) {
                        callback.onPendingTaskCompleted(false);
                    }
                }
            });
        }
    }

    /**
     * Posts the queued fixes before the task completion, so the server has the route up to the
     * completion point. If the fixes fail, the completion is queued and reported as a success.
     */
    public void completeTask(final String taskID, final Date completionTime, final Location completionLocation, final ClientCompleteTaskCallback callback) {

        postLocations(new TripPostLocationCallback() {

            @Override
            public void onPostLocation(boolean locationPostedSuccessfully) {
                // Clear pending task
                mTaskList.clearPendingTask(taskID);

                // When the fixes fail, the completion is saved under the current trip and
                // onSuccess(taskID, true) is reported, even though nothing was sent.
                if (locationPostedSuccessfully) {
                    endTaskWithClient(taskID, completionTime, completionLocation, callback);
                } else {
                    savePendingTask(taskID, completionLocation, completionTime);
                    if (callback != null) {
                        callback.onSuccess(taskID, true);
                    }
                }
            }
        });
    }

    /**
     * Passes the server's result to the caller. A RuntimeException is forwarded as an error, and
     * any other exception queues the task and is reported as a success.
     */
    private void endTaskWithClient(final String taskID, final Date completionTime, final Location completionLocation, final ClientCompleteTaskCallback callback) {
        mHTTPClient.completeTask(taskID, completionTime, completionLocation, new ClientCompleteTaskCallback() {
            @Override
            public void onSuccess(String taskID, boolean isDriverLive) {
                if (callback != null) {
                    callback.onSuccess(taskID, isDriverLive);
                }
            }

            @Override
            public void onError(Exception exception) {
                if (exception instanceof RuntimeException) {

                    if (callback != null) {
                        callback.onError(exception);
                    }

                } else {
                    savePendingTask(taskID, completionLocation, completionTime);

                    if (callback != null) {
                        callback.onSuccess(taskID, true);
                    }
                }
            }
        });
    }

    private void broadcastTaskCompleted(String taskID) {
        Intent intent = new Intent("io.dranetec.lib:OnTaskCompleted");
        intent.putExtra("io.dranetec.lib:OnTaskCompletedTaskID", taskID);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastTaskCompletionFailed(String taskID) {
        Intent intent = new Intent("io.dranetec.lib:OnTaskCompletionFailed");
        intent.putExtra("io.dranetec.lib:OnTaskCompletionFailedTaskID", taskID);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void savePendingTask(String taskID, Location location, Date completionTime) {
        HTLog.i(mTag, "Saving task");

        // The task is stored with the current trip ID, so onConfigureID can purge tasks that
        // belong to other trips.
        PendingTask pendingTask = new PendingTask(taskID, location, ID, completionTime);
        mTaskList.addPendingTask(pendingTask);
    }

    //
    //
    // Controls
    //
    //

    @Override
    protected void clearSharedPreferences() {
        // Wipes every piece of persisted trip state: the driver ID, the tasks, the fixes, the
        // pending end and the controls. endTripWithClient calls it before clearID.
        HTLog.i(mTag, "Clearing shared preferences");

        clearTripServiceDriverID();
        mTaskList.clearPendingTasks();
        mLocations.clearSavedLocations();
        mPendingTripManager.clearPendingEndTrip();
        mSDKControlsManager.clearControls();
    }

    @Override
    protected void updateControls(final UpdateControlsCallback callback) {
        // The driver ID is read lazily, so a stored ID is picked up even if onConfigureID has not
        // run yet.
        if (driverID == null) {
            driverID = getTripServiceDriverID();
        }

        final TripService service = this;

        mHTTPClient.getSDKControls(TRIP_CONTROLS_TAG, driverID, new SDKControlsCallback() {

            @Override
            public void onSuccess(SDKControls controls) {
                // The controls are stored through a new SDKControlsManager bound to this service,
                // which also receives the caller's callback.
                SDKControlsManager sdkControlsManager = new SDKControlsManager(service);
                sdkControlsManager.setSDKControls(controls, callback);
            }

            @Override
            public void onError(Exception exception) {
                // On error the callback is never invoked and the stored controls stay as they
                // were.
                HTLog.w(TAG, "Error in getting trip controls.");
            }
        });
    }

    // Shared Preferences

    private String getTripServiceDriverID() {
        // Returns null when no driver ID has been stored.
        SharedPreferences sharedPreferences = getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
        return sharedPreferences.getString("io.dranetec.lib:SharedPreferenceTripServiceDriverID", null);
    }

    private void clearTripServiceDriverID() {
        SharedPreferences sharedPreferences = getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("io.dranetec.lib:SharedPreferenceTripServiceDriverID");
        // apply writes to disk in the background, so a read straight afterwards in this process
        // still sees the removal.
        editor.apply();
    }
}
