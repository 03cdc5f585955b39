/*
 * Runs the task-tracking flavor of the transmitter service: it gives the base service its
 * location, alarm and periodic-task settings, stores each fetched location tagged with the current
 * driver ID, and uploads stored locations in batches. Task starts and completions go to the server
 * through mHTTPClient. When a call fails with a non-runtime exception, the start or completion is
 * saved in mStartTaskList or mTaskList and reported to the caller as an offline success. Each
 * periodic run refreshes controls, replays saved starts, posts locations and then replays saved
 * completions, in that order. Outcomes are announced through local broadcasts carrying the task
 * ID.
 */
package io.dranetec.lib.transmitter.service;

import android.content.Intent;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.location.LocationRequest;
import com.google.gson.Gson;

import io.dranetec.lib.common.model.HTDriverVehicleType;
import io.dranetec.lib.common.model.HTLocation;
import io.dranetec.lib.common.model.HTTask;
import io.dranetec.lib.common.network.HTGson;
import io.dranetec.lib.common.util.HTLog;
import io.dranetec.lib.transmitter.model.HTTaskParams;
import io.dranetec.lib.transmitter.model.HTTaskParamsBuilder;
import io.dranetec.lib.transmitter.model.callback.HTTaskStatusCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TaskService extends TransmitterService {

    public final static String STOP_TASK_SERVICE_INTENT = "io.dranetec.lib:StopTaskService";
    public final static String STOP_TASK_LOCATION_SERVICES_INTENT = "io.dranetec.lib:StopTaskLocationServices";
    private static final String TASK_CONTROLS_TAG = "io.dranetec.lib:TaskControls";
    /**
     * Static handle to the live instance: set in onCreate and reset to null in onDestroy, so it is
     * null whenever the service is not running.
     */
    public static TaskService taskService;

    private static final String TAG = TaskService.class.getSimpleName();
    private static final String GPS_BULK_URI = "gps/bulk/";

    /**
     * Saved completions and saved starts that still need to reach the server; their entries carry
     * an ID, so onConfigureID can drop those of any other driver.
     */
    private PendingTaskList mTaskList = new PendingTaskList(this);
    private PendingStartTaskList mStartTaskList = new PendingStartTaskList(this);
    /**
     * Locations waiting to be uploaded, backed by a database helper and created in onCreate rather
     * than here.
     */
    private GPSLocationList mLocations;
    private SDKControlsManager mSDKControlsManager = new SDKControlsManager(this);

    /**
     * True while a batch of saved starts is being replayed; as long as it stays true and no starts
     * remain, periodic runs skip posting locations, so nothing is sent ahead of those starts.
     */
    private boolean pendingStartTaskInitiated = false;

    public TaskService() {
        super(TaskService.class.getSimpleName());
    }

    @Override
    protected void onFetchLocation(GPSLocation location) {
        // Tagging with the driver ID lets postLocations select these points and lets onConfigureID
        // discard points of any other ID.
        location.setDriverID(ID);
        mLocations.addLocation(location);
    }

    @Override
    public void onCreate() {
        taskService = this;
        // Assigned before super.onCreate(), so anything the base class starts from there already
        // finds the location store.
        mLocations = new GPSLocationList(new LocationsDatabaseHelper(this));
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        taskService = null;
        super.onDestroy();
    }

    @Override
    protected boolean shouldStartGoogleAPIClient() {
        return true;
    }

    @Override
    protected Class getLocationIntentService() {
        return TaskLocationChangedIntentService.class;
    }

    @Override
    protected float getLocationRequestSmallestDisplacement() {
        // The minimum displacement from the stored controls is truncated to a whole number before
        // being widened back to float.
        return mSDKControlsManager.getSDKControls().getMinimumDisplacement().intValue();
    }

    @Override
    protected long getLocationRequestInterval() {
        // The controls value is multiplied by 1000, e.g. a minimum duration of 5 gives a location
        // interval of 5000 ms.
        return mSDKControlsManager.getSDKControls().getMinimumDuration().intValue() * 1000;
    }

    @Override
    protected int getLocationRequestPriority() {
        return LocationRequest.PRIORITY_HIGH_ACCURACY;
    }

    @Override
    protected String getLocationChangedIntentAction() {
        return "io.dranetec.lib:TaskLocationChanged";
    }

    @Override
    protected Class getGCMTaskService() {
        return TaskGCMTaskService.class;
    }

    @Override
    protected Class getAlarmReceiver() {
        return TaskAlarmReceiver.class;
    }

    @Override
    protected String getAlarmReceiverIntentAction() {
        return "io.dranetec.lib:TaskAlarmReceiverOnReceive";
    }

    @Override
    protected long getAlarmReceiverInterval() {
        // Same scaling as the location interval: a batch duration of 60 gives an alarm every 60000
        // ms.
        return mSDKControlsManager.getSDKControls().getBatchDuration().intValue() * 1000;
    }

    @Override
    protected long getPeriodicTaskFlex() {
        // Flex is the batch duration minus 5, without the times-1000 scaling, e.g. a batch
        // duration of 60 gives 55.
        return (mSDKControlsManager.getSDKControls().getBatchDuration().intValue() - 5);
    }

    @Override
    protected boolean hasPeriodicTaskSupport() {
        return true;
    }

    @Override
    protected String getIDKey() {
        return "io.dranetec.lib:SharedPreferenceTaskServiceDriverID";
    }

    @Override
    protected String getURL() {
        return "https://app.tracking.example/api/v1/" + GPS_BULK_URI;
    }

    @Override
    protected String getStopServiceIntentAction() {
        return STOP_TASK_SERVICE_INTENT;
    }

    @Override
    protected String getGCMTaskServiceIntentAction() {
        return "io.dranetec.lib:TaskGCMTaskOnRunCalled";
    }

    @Override
    protected void onConfigureID() {
        // Drops stored locations, saved tasks, saved starts and controls that belong to any ID
        // other than the newly configured one; a failure in any step is only logged, and the steps
        // after it are skipped.
        try {
            mLocations.clearLocationsOtherThanDriverID(ID);
            mTaskList.clearPendingTasksOtherThanID(ID);
            mStartTaskList.clearPendingStartTasksOtherThanID(ID);
            mSDKControlsManager.clearSDKControlsOtherThanID(ID);
        } catch (Exception e) {
            HTLog.e(TAG, "Exception occurred while TaskService.onConfigureID(): " + e.getMessage());
        }
    }

    @Override
    protected boolean hasActivityRecognitionSupport() {
        return true;
    }

    @Override
    protected String getStopServicesIntentAction() {
        return STOP_TASK_LOCATION_SERVICES_INTENT;
    }

    @Override
    protected void onPeriodicTaskRun() {
        updateControls();
        // Saved starts are replayed first. Locations are posted only once those starts all
        // succeed, and saved completions are replayed only after a successful post, so uploads
        // follow the starts they belong to.
        if (mStartTaskList.hasPendingStartTasks()) {
            HTLog.i(mTag, "Has pending start tasks");
            pendingStartTaskInitiated = true;
            startPendingTasks(new PendingStartTaskCallback() {
                @Override
                public void onPendingTaskStarted(boolean result) {
                    // A false result means no location post on this run; startPendingTasks has
                    // already reset the flag, so the next run posts normally.
                    if (result) {
                        postLocations(new TaskPostLocationCallback() {
                            @Override
                            public void onPostLocation(boolean result) {
                                if (result && mTaskList.hasPendingTasks()) {
                                    HTLog.i(mTag, "Has pending complete tasks");
                                    completePendingTasks(null);
                                }
                            }
                        });
                    }
                }
            });
        } else if (!pendingStartTaskInitiated) {
            // Reached only when no saved starts exist and no start batch is still in flight; while
            // one is, the run only refreshes controls.
            postLocations(new TaskPostLocationCallback() {
                @Override
                public void onPostLocation(boolean result) {
                    if (result && mTaskList.hasPendingTasks()) {
                        HTLog.i(mTag, "Has pending complete tasks");
                        completePendingTasks(null);
                    }
                }
            });
        }
    }

    @Override
    protected void broadcastServiceEnded() {
        // LocalBroadcastManager delivers only to receivers registered within this app process.
        Intent intent = new Intent("io.dranetec.lib:OnAllTasksCompleted");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void broadcastServiceEndingFailed() {
        Intent intent = new Intent("io.dranetec.lib:OnAllTasksCompletionFailed");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void clearSharedPreferences() {
        // Only the saved locations and stored controls are cleared; saved starts and completions
        // stay in their lists.
        mLocations.clearSavedLocations();
        mSDKControlsManager.clearControls();
    }

    @Override
    protected void updateControls(final UpdateControlsCallback callback) {
        final TaskService service = this;
        // Fetches controls for the current ID and stores them through a fresh SDKControlsManager,
        // which receives the caller's callback; on error only a warning is logged and the callback
        // is not called.
        mHTTPClient.getSDKControls(TASK_CONTROLS_TAG, ID, new SDKControlsCallback() {
            @Override
            public void onSuccess(SDKControls controls) {
                SDKControlsManager controlsManager = new SDKControlsManager(service);
                controlsManager.setSDKControls(controls, callback);
            }

            @Override
            public void onError(Exception exception) {
                HTLog.w(TAG, "Error in getting trip controls.");
            }
        });
    }

    /**
     * Told true once every start in a replayed batch has succeeded, or false when a start fails
     * for good.
     */
    private abstract class PendingStartTaskCallback {
        public abstract void onPendingTaskStarted(boolean result);
    }

    /**
     * Each saved start is removed before it is retried. If the retry fails with a non-runtime
     * error, startTask saves it again, so it is neither lost nor kept twice. An offline success
     * counts as started just like a server success.
     */
    private void startPendingTasks(final PendingStartTaskCallback callback) {
        final ArrayList<PendingStartTask> tasks = mStartTaskList.getPendingStartTasks();

        for (final PendingStartTask pendingStartTask : tasks) {
            mStartTaskList.removePendingStartTask(pendingStartTask);
            final HTTaskParams taskParams = new HTTaskParamsBuilder()
                    .setTaskID(pendingStartTask.getTaskID())
                    .setDriverID(pendingStartTask.getDriverID())
                    .setVehicleType(pendingStartTask.getVehicleType())
                    .createHTTaskParams();
            taskParams.setStartTime(pendingStartTask.getStartTime());
            taskParams.setStartLocation(pendingStartTask.getStartLocation());

            startTask(taskParams, new HTTaskStatusCallback() {
                @Override
                public void onError(Exception error) {
                    HTLog.e(TAG, "Task start push to Server failed: " + error.toString());
                    pendingStartTask.setStarted(false);
                    broadcastTaskStartFailed(pendingStartTask.getTaskID());
                    // A start that fails for good ends the batch: pendingStartTaskInitiated is
                    // cleared, so later runs post locations again, and the callback hears of it.
                    if (callback != null) {
                        pendingStartTaskInitiated = false;
                        callback.onPendingTaskStarted(false);
                    }
                }

                @Override
                public void onSuccess(boolean isOffline, HTTask task) {
                    pendingStartTask.setStarted(true);
                    broadcastTaskStarted(taskParams.getTaskID());
                    // Only the success that makes haveAllTasksStartedSuccessfully true for the
                    // whole batch clears the flag and reports; because the same test is repeated
                    // as the argument, the value reported here is true.
                    if (callback != null && PendingStartTaskList.haveAllTasksStartedSuccessfully(tasks)) {
                        pendingStartTaskInitiated = false;
                        callback.onPendingTaskStarted(PendingStartTaskList.haveAllTasksStartedSuccessfully(tasks));
                    }
                }
            });
        }
    }

    /**
     * Removes any saved start for this task ID first, so an entry saved while offline is not
     * replayed after this call takes over. The callback gets a server success, an error passed
     * through for a RuntimeException or a missing driver ID, or an offline success with isOffline
     * true and a null task when the start is saved for later.
     */
    public void startTask(final HTTaskParams taskParams, final HTTaskStatusCallback callback) {
        mStartTaskList.clearPendingStartTask(taskParams.getTaskID());

        mHTTPClient.startTask(taskParams, new HTTaskStatusCallback() {
            @Override
            public void onSuccess(boolean isOffline, HTTask task) {
                HTLog.i(TAG, "Task start pushed to Server: Task Details: " + task.toString());
                if (callback != null) {
                    callback.onSuccess(isOffline, task);
                }
            }

            @Override
            public void onError(Exception error) {
                // A RuntimeException is treated as final; any other exception is taken as a
                // failure to retry on a later periodic run.
                if (error instanceof RuntimeException) {
                    if (callback != null) {
                        callback.onError(error);
                    }
                } else {
                    if (TextUtils.isEmpty(taskParams.getDriverID())) {
                        if (callback != null) {
                            callback.onError(new IllegalArgumentException("Required Parameter: 'driverID' is required to start a task offline"));
                        }
                    } else {
                        HTLog.i(TAG, "Saving Start Task: " + taskParams.getTaskID() + ", error while StartTaskWithClient: " + error.toString());
                        savePendingStartTask(taskParams.getTaskID(), taskParams.getStartTime(), taskParams.getStartLocation(), taskParams.getVehicleType());
                        if (callback != null) {
                            callback.onSuccess(true, null);
                        }
                    }
                }
            }
        });
    }

    /**
     * The saved start is bound to this service's current ID, not the one in taskParams, so
     * onConfigureID drops it if the ID changes.
     */
    private void savePendingStartTask(String taskID, String startTime, HTLocation startLocation, HTDriverVehicleType vehicleType) {
        PendingStartTask pendingStartTask = new PendingStartTask(taskID, ID, startTime, startLocation, vehicleType);
        mStartTaskList.addPendingStartTask(pendingStartTask);
    }

    private abstract class PendingCompleteTaskCallback {
        public abstract void onPendingTaskCompleted(boolean result);
    }

    /**
     * Each saved completion is removed and handed back to completeTask, which re-saves it if the
     * location post or the server call fails with a non-runtime error. A re-saved completion still
     * comes back through onSuccess, so it is broadcast as completed. The callback is consulted
     * only once haveAllTasksCompleted holds for the batch.
     */
    private void completePendingTasks(final PendingCompleteTaskCallback callback) {
        final ArrayList<PendingTask> tasks = mTaskList.getTasks();
        for (final PendingTask task : tasks) {
            mTaskList.removePendingTask(task);
            completeTask(task.getTaskID(), task.getCompletionTime(), task.getCompletionLocation(), new ClientCompleteTaskCallback() {
                @Override
                public void onError(Exception error) {
                    task.setCompleted(false);
                    broadcastTaskCompletionFailed(task.getTaskID());
                    if (callback != null && PendingTaskList.haveAllTasksCompleted(tasks)) {
                        callback.onPendingTaskCompleted(false);
                    }
                }

                @Override
                public void onSuccess(String taskID, boolean isDriverLive) {
                    task.setCompleted(true);
                    broadcastTaskCompleted(taskID);
                    if (callback != null && PendingTaskList.haveAllTasksCompleted(tasks)) {
                        callback.onPendingTaskCompleted(PendingTaskList.haveAllTasksCompletedSuccessfully(tasks));
                    }
                }
            });
        }
    }

    /**
     * Locations are posted before the completion is sent. If the post fails, the completion is
     * saved instead and the caller is told it succeeded with isDriverLive true.
     */
    public void completeTask(final String taskID, final Date completionTime, final Location location, final ClientCompleteTaskCallback callback) {
        postLocations(new TaskPostLocationCallback() {
            @Override
            public void onPostLocation(boolean result) {
                // Any older saved completion for this ID is dropped before either path, so at most
                // one entry per task is kept.
                mTaskList.clearPendingTask(taskID);
                if (result) {
                    endTaskWithClient(taskID, completionTime, location, callback);
                } else {
                    savePendingCompleteTask(taskID, location, completionTime);
                    if (callback != null) {
                        callback.onSuccess(taskID, true);
                    }
                }
            }
        });
    }

    private abstract class TaskPostLocationCallback {
        public abstract void onPostLocation(boolean result);
    }

    /**
     * A RuntimeException is passed to the caller; any other error saves the completion for a later
     * periodic run and reports success with isDriverLive true.
     */
    private void endTaskWithClient(final String taskID, final Date completionTime, final Location location, final ClientCompleteTaskCallback callback) {
        mHTTPClient.completeTask(taskID, completionTime, location, new ClientCompleteTaskCallback() {
            @Override
            public void onError(Exception error) {
                if (error instanceof RuntimeException) {
                    HTLog.e(TAG, "Task complete push to Server failed: " + error.toString());
                    if (callback != null) {
                        callback.onError(error);
                    }
                } else {
                    savePendingCompleteTask(taskID, location, completionTime);
                    if(callback != null) {
                        callback.onSuccess(taskID, true);
                    }
                }
            }

            @Override
            public void onSuccess(String taskID, boolean isDriverLive) {
                HTLog.i(TAG, "Task complete pushed to Server: Task ID: " + taskID);

                // When the server reports the driver as not live, the service is stopped before
                // the caller is told.
                if (!isDriverLive) {
                    stopSelfService();
                }

                if(callback != null) {
                    callback.onSuccess(taskID, isDriverLive);
                }
            }
        });
    }

    private void savePendingCompleteTask(String taskID, Location location, Date completionTime) {
        HTLog.i(TAG, "Saving Complete Task: " + taskID);
        PendingTask task = new PendingTask(taskID, location, "", this.ID, completionTime);
        mTaskList.addPendingTask(task);
    }

    /**
     * Reports true at once when nothing is stored for the current ID or the locations split into
     * no requests. Otherwise each GPSLogRequest is posted on its own, and the callback fires once
     * requestList reports every request posted: false if any batch was put back, else
     * haveAllLogsBeenPostedSuccessfully.
     */
    private void postLocations(final TaskPostLocationCallback callback) {
        List<GPSLocation> locations = mLocations.getLocationsListWithDriverID(ID);
        if (locations == null || locations.isEmpty()) {
            HTLog.w(mTag, "Location size is 0");
            if (callback != null) {
                callback.onPostLocation(true);
            }
        } else {
            final GPSLogRequestList requestList = new GPSLogRequestList(locations);
            List<GPSLogRequest> requests = requestList.getRequests();
            if (requests == null || requests.isEmpty()) {
                HTLog.w(mTag, "Requests size is 0");
                if (callback != null) {
                    callback.onPostLocation(true);
                }
            } else {
                for (final GPSLogRequest request : requests) {
                    final List<GPSLocation> requestLocations = request.getGpsLocations();
                    JSONArray jsonArray = getJSONArray(requestLocations);
                    // A batch that cannot be turned into JSON is put back in the store and the
                    // method returns, so requests after it in the loop are not posted on this run.
                    if (jsonArray == null) {
                        request.setCompleted(false);
                        mLocations.addLocations(requestLocations);
                        if (callback != null && requestList.haveAllLogsBeenPosted()) {
                            callback.onPostLocation(false);
                        }
                        return;
                    }
                    postLocation(jsonArray, new PostLocationCallback() {
                        @Override
                        public void onPostLocationSuccess() {
                            HTLog.i(mTag, "Clearing locations");
                            request.setCompleted(true);

                            // Empties the in-memory batch once the server has accepted it; only
                            // failed batches are added back to mLocations.
                            requestLocations.clear();

                            if (callback != null && requestList.haveAllLogsBeenPosted()) {
                                callback.onPostLocation(requestList.haveAllLogsBeenPostedSuccessfully());
                            }
                        }

                        @Override
                        public void onError(Exception error) {
                            // A RuntimeException marks the batch done without re-adding it, so
                            // those points are not retried; other errors put the points back for
                            // the next run and report false.
                            if (error instanceof RuntimeException) {
                                request.setCompleted(true);
                                HTLog.e(mTag, "OnPostingLocation Failure. Exception occurred: " + error);
                                if (callback != null && requestList.haveAllLogsBeenPosted()) {
                                    callback.onPostLocation(requestList.haveAllLogsBeenPostedSuccessfully());
                                }
                            } else {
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
        }

    }

    /**
     * Round-trips through a Gson string so the list can be sent as an org.json JSONArray; returns
     * null when that string does not parse.
     */
    private JSONArray getJSONArray(List<GPSLocation> locations) {
        JSONArray jsonArray = null;
        Gson gson = HTGson.gson();
        String jsonString = gson.toJson(locations);
        try {
            jsonArray = new JSONArray(jsonString);
        } catch (JSONException e) {
            HTLog.i(mTag, "Exception while creating JSONObject");
        }
        return jsonArray;
    }

    /**
     * Each of the four task broadcasts carries the task ID in an extra whose key is the action
     * name followed by TaskID.
     */
    private void broadcastTaskStarted(String taskID) {
        Intent intent = new Intent("io.dranetec.lib:OnTaskStarted");
        intent.putExtra("io.dranetec.lib:OnTaskStartedTaskID", taskID);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastTaskStartFailed(String taskID) {
        Intent intent = new Intent("io.dranetec.lib:OnTaskStartFailed");
        intent.putExtra("io.dranetec.lib:OnTaskStartFailedTaskID", taskID);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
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
}
