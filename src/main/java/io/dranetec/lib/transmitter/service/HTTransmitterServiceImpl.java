/*
 * Lazily creates one service facade that starts, refreshes and ends trips, tasks and shifts, and
 * completes tasks, against a backend HTTP client. Most state-changing calls follow the same chain:
 * check arguments (a missing callback or params throws, other problems go to the callback),
 * connect a GoogleApiClient, read the fused last known location, then pass params and location to
 * ServiceHTTPClient or to a running TripService or TaskService. The active trip ID, the shift
 * driver, the task driver and a remembered driver ID are kept in one private SharedPreferences
 * file. A trip or shift counts as active exactly while its key is present there. Local broadcasts
 * link the facade to the background services: it listens for stop-service actions to clear those
 * keys, and it sends stop-location actions before ending a trip or shift.
 */
package io.dranetec.lib.transmitter.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import io.dranetec.lib.common.model.HTLocation;
import io.dranetec.lib.common.model.HTTask;
import io.dranetec.lib.common.util.HTLog;
import io.dranetec.lib.transmitter.model.HTLite;
import io.dranetec.lib.transmitter.model.HTLiteParams;
import io.dranetec.lib.transmitter.model.HTShift;
import io.dranetec.lib.transmitter.model.HTShiftParams;
import io.dranetec.lib.transmitter.model.HTTaskParams;
import io.dranetec.lib.transmitter.model.HTTrip;
import io.dranetec.lib.transmitter.model.HTTripParams;
import io.dranetec.lib.transmitter.model.HTTripParamsBuilder;
import io.dranetec.lib.transmitter.model.callback.ErrorCallback;
import io.dranetec.lib.transmitter.model.callback.HTCompleteTaskStatusCallback;
import io.dranetec.lib.transmitter.model.callback.HTLiteStatusCallback;
import io.dranetec.lib.transmitter.model.callback.HTShiftStatusCallback;
import io.dranetec.lib.transmitter.model.callback.HTTaskStatusCallback;
import io.dranetec.lib.transmitter.model.callback.HTTripStatusCallback;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Package-private, and the constructor is private, so callers reach it only through getInstance;
 * every call on the instance works against the Context that getInstance received first.
 */
class HTTransmitterServiceImpl extends HTTransmitterService {
    private static final String TAG = HTTransmitterServiceImpl.class.getSimpleName();
    /**
     * Set on the first getInstance call and never replaced afterwards, so mContext and mHTTPClient
     * stay bound to that first Context for as long as the class is loaded.
     */
    private static HTTransmitterServiceImpl sInstance;
    /**
     * Built once in the constructor with this class's tag. It handles every backend call that is
     * not handed to a live TripService or TaskService instance.
     */
    private ServiceHTTPClient mHTTPClient;
    /**
     * Every SharedPreferences read or write, service start or stop and local broadcast goes
     * through this field. It is null only if getInstance received null, and several public methods
     * check for that and report ContextRequiredMessage.
     */
    private Context mContext;
    /**
     * Replaced whenever connectGoogleClient finds it absent or not connected. The location helpers
     * read the last location from this field, so they run only from the OnSuccess path of
     * connectGoogleClient.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Each of the three receivers is null while nothing is registered for its stop action; the
     * unregister methods use that null to skip a second unregister.
     */
    private BroadcastReceiver mStopTripBroadcastReceiver;
    private BroadcastReceiver mStopTaskBroadcastReceiver;
    private BroadcastReceiver mStopShiftBroadcastReceiver;

    /**
     * The Context passed on later calls is ignored once the instance exists, because the
     * constructor runs only while sInstance is still null.
     */
    public static HTTransmitterServiceImpl getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new HTTransmitterServiceImpl(context);
        }

        return sInstance;
    }

    /**
     * Only reachable from getInstance; the HTTP client shares the same Context and is tagged with
     * this class's name for logging.
     */
    private HTTransmitterServiceImpl(Context context) {
        mContext = context;
        mHTTPClient = new ServiceHTTPClient(context, TAG);
    }

    /**
     * Stores the class name only when the class is non-null with a non-empty name and returns
     * whether it did. commit() writes synchronously, so the name is on disk before this method
     * returns; a null class leaves any earlier stored name untouched.
     */
    @Override
    public boolean setServiceNotificationIntentClass(Context context, Class notificationIntentClass) {
        boolean isNotificationIntentClassNameValid = false;

        if (notificationIntentClass != null && !TextUtils.isEmpty(notificationIntentClass.getName())) {
            isNotificationIntentClassNameValid = true;
            SharedPreferences sharedpreferences = context.getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString("io.dranetec.lib:SharedPreferenceNotificationIntentClassName", notificationIntentClass.getName());
            editor.commit();
        }

        return isNotificationIntentClassNameValid;
    }

    /**
     * Removes the stored notification class name from the same preferences file as the setter;
     * commit() blocks until the removal is written.
     */
    @Override
    public void clearServiceNotificationIntentClass(Context context) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.remove("io.dranetec.lib:SharedPreferenceNotificationIntentClassName");
        editor.commit();
    }


    /**
     * Callback for connectGoogleClient: OnSuccess on the first connect, onError on a suspension or
     * connection failure before it.
     */
    private abstract class GoogleAPIClientCallback extends ErrorCallback {
        public abstract void OnSuccess();
    }

    /**
     * A client that is already connected is reused and OnSuccess runs at once, on the calling
     * thread. Otherwise a new client with LocationServices is built and connected, and the answer
     * arrives later through its callbacks, so callers must treat the result as possibly
     * asynchronous.
     */
    private void connectGoogleClient(final GoogleAPIClientCallback callback) {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            if (callback != null) {
                callback.OnSuccess();
            }
        } else {
            // An existing client that is not connected is disconnected and dropped before a new
            // one is built, so this class holds at most one client at a time.
            if (mGoogleApiClient != null) {
                mGoogleApiClient.disconnect();
                mGoogleApiClient = null;
            }

            // The callback stays attached to this client, so it is answered only until the first
            // connect: a later suspension or reconnect does not run it again.
            final boolean[] connected = {false};
            mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(@Nullable Bundle bundle) {
                            if (callback != null && !connected[0]) {
                                connected[0] = true;
                                callback.OnSuccess();
                            }
                        }

                        @Override
                        public void onConnectionSuspended(int cause) {
                            // The integer cause reported by GoogleApiClient is appended to the
                            // fixed message so the log and the error both carry it.
                            String reason = ExceptionMessages.GoogleAPIClientConnectionSuspendedMessage
                                    + "Status : " + cause;
                            if (callback != null && !connected[0]) {
                                callback.onError(new RuntimeException(reason));
                            }
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                            String reason = ExceptionMessages.GoogleAPIClientConnectionFailedMessage
                                    + connectionResult.toString();
                            if (callback != null && !connected[0]) {
                                callback.onError(new RuntimeException(reason));
                            }
                        }
                    })
                    .build();
            // connect() returns at once; success or failure is reported through the listeners
            // registered on the builder above.
            mGoogleApiClient.connect();
        }
    }


    /**
     * Local reset only: stops TripService and removes the stored trip ID with no backend call and
     * no location. The trip driver ID written by onTripStart is left in place, and nothing happens
     * when mContext is null.
     */
    @Override
    public void clearCurrentTrip() {
        if (mContext != null) {
            Intent intent = new Intent(mContext, TripService.class);
            mContext.stopService(intent);
            clearTripID();
        }
    }

    /**
     * A null callback or null params throws at once; every later problem, such as a missing driver
     * ID, a failed validation or an already active trip, is reported through callback.onError and
     * returns before anything is stored or started.
     */
    @Override
    public void startTrip(final HTTripParams htTripParams, final HTTripStatusCallback callback) throws IllegalArgumentException {
        if (callback == null) {
            HTLog.e(TAG, ExceptionMessages.StartTripCallbackRequiredMessage);
            throw new IllegalArgumentException(ExceptionMessages.StartTripCallbackRequiredMessage);
        }

        if (htTripParams == null) {
            HTLog.e(TAG, ExceptionMessages.HTTripParamsRequiredMessage);
            throw new IllegalArgumentException(ExceptionMessages.HTTripParamsRequiredMessage);
        }

        // Only null is rejected here; an empty driver ID passes, unlike startTask, which checks
        // with TextUtils.isEmpty.
        if (htTripParams.getDriverID() == null) {
            HTLog.e(TAG, ExceptionMessages.StartTripDriverIDRequiredMessage);
            callback.onError(new IllegalArgumentException(ExceptionMessages.StartTripDriverIDRequiredMessage));
            return;
        }

        if (mContext == null) {
            HTLog.e(TAG, ExceptionMessages.ContextRequiredMessage);
            callback.onError(new IllegalStateException(ExceptionMessages.ContextRequiredMessage));
            return;
        } else {
            // ValidationUtility returns an exception to report, or null when nothing blocks the
            // start; the returned exception is passed to the caller as it is.
            Exception exception = ValidationUtility.getValidationException(mContext);
            if (exception != null) {
                HTLog.e(TAG, exception.toString());
                callback.onError(exception);
                return;
            }
        }

        // A stored trip ID marks an active trip, and only one is allowed. The ID is removed by
        // clearTripID, which clearCurrentTrip, the client branch of onEndTripLocationOnFetch and
        // the stop-trip receiver call.
        String tripID = getTripID();
        if (tripID != null) {
            HTLog.e(TAG, ExceptionMessages.StartTripActiveTripMessage);
            callback.onError(new IllegalStateException(ExceptionMessages.StartTripActiveTripMessage));
            return;
        }

        // The location can be read only after the client connects, so the start continues
        // asynchronously in onTripStartGoogleAPIClientConnect and this method returns before any
        // result.
        connectGoogleClient(new GoogleAPIClientCallback() {
            @Override
            public void OnSuccess() {
                onTripStartGoogleAPIClientConnect(htTripParams, callback);
            }

            @Override
            public void onError(Exception exception) {
                HTLog.e(TAG, exception.toString());
                callback.onError(exception);
            }
        });
    }

    /**
     * getLastLocation throws SecurityException when location permission is not granted; that is
     * reported to the caller as a RuntimeException with a fixed message instead of escaping the
     * connect callback.
     */
    private void onTripStartGoogleAPIClientConnect(final HTTripParams htTripParams, final HTTripStatusCallback callback) {
        try {
            Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            // The fused provider returns null when it has no recent fix; the start then fails at
            // once rather than waiting for a fix.
            if (location == null) {
                HTLog.e(TAG, ExceptionMessages.FusedLocationNullMessage);
                callback.onError(new IllegalStateException(ExceptionMessages.FusedLocationNullMessage));
                return;
            }

            // This writes into the caller's params object, so the start location from this call
            // stays on it if the object is reused.
            htTripParams.setStartLocation(new HTLocation(location));
            mHTTPClient.startTrip(htTripParams, new HTTripStatusCallback() {

                @Override
                public void onSuccess(HTTrip trip) {
                    // onTripStart runs before the caller's onSuccess, so isTripActive and
                    // getActiveTripID already report the new trip inside that callback.
                    onTripStart(trip);
                    callback.onSuccess(trip);
                }

                @Override
                public void onError(Exception exception) {
                    HTLog.e(TAG, exception.toString());
                    callback.onError(exception);
                }
            });
        } catch (SecurityException e) {
            HTLog.e(TAG, ExceptionMessages.FusedLocationSecurityMessage);
            callback.onError(new RuntimeException(ExceptionMessages.FusedLocationSecurityMessage));
        }
    }

    /**
     * Stores the trip ID and trip driver ID, starts TripService and listens for its stop
     * broadcast. apply() writes to disk in the background, but later reads through the same
     * SharedPreferences see the new values at once.
     */
    private void onTripStart(HTTrip trip) {
        HTLog.i(TAG, "Trip started : Trip ID " + trip.toString() + " Driver ID " + trip.getDriverID());
        setTripID(trip.getId());
        setTripServiceDriverID(trip.getDriverID());
        Intent mIntent = new Intent(mContext, TripService.class);
        mContext.startService(mIntent);
        registerForStopTripServiceIntent();
    }


    /**
     * Needs a stored trip ID and passes it with the caller's callback straight to the backend
     * client; no Google client, location or context validation is involved.
     */
    @Override
    public void refreshTrip(HTTripStatusCallback callback) throws IllegalArgumentException{
        if (callback == null) {
            HTLog.e(TAG, ExceptionMessages.RefreshTripCallbackRequiredMessage);
            throw new IllegalArgumentException(ExceptionMessages.RefreshTripCallbackRequiredMessage);
        }

        String tripID = getTripID();
        if (tripID == null) {
            HTLog.e(TAG, ExceptionMessages.RefreshTripNoTripMessage);
            callback.onError(new IllegalStateException(ExceptionMessages.RefreshTripNoTripMessage));
            return;
        }

        mHTTPClient.refreshTrip(tripID, callback);
    }

    /**
     * Ends the stored trip: connects the Google client, reads the last location and hands over to
     * onEndTripLocationOnFetch. Unlike startTrip, no ValidationUtility check runs here.
     */
    @Override
    public void endTrip(final HTTripStatusCallback callback) throws IllegalArgumentException {
        if (callback == null) {
            HTLog.e(TAG, ExceptionMessages.EndTripCallbackRequiredMessage);
            throw new IllegalArgumentException(ExceptionMessages.EndTripCallbackRequiredMessage);
        }

        // Captured before connecting, so the asynchronous connect callback ends the trip that was
        // active when endTrip was called.
        final String tripID = getTripID();
        if (tripID == null) {
            HTLog.e(TAG, ExceptionMessages.EndTripNoTripMessage);
            callback.onError(new IllegalStateException(ExceptionMessages.EndTripNoTripMessage));
            return;
        }

        if (mContext == null) {
            HTLog.e(TAG, ExceptionMessages.ContextRequiredMessage);
            callback.onError(new IllegalStateException(ExceptionMessages.ContextRequiredMessage));
            return;
        }


        connectGoogleClient(new GoogleAPIClientCallback() {
            @Override
            public void OnSuccess() {
                onEndTripGoogleAPIClientConnect(tripID, callback);
            }

            // Connection errors are passed to the caller without the log entry that the start
            // paths write.
            @Override
            public void onError(Exception exception) {
                callback.onError(exception);
            }
        });
    }

    /**
     * Same null-location and SecurityException handling as the start path; when the location is
     * missing nothing is broadcast or ended, and the trip stays active.
     */
    private void onEndTripGoogleAPIClientConnect(final String tripID, final HTTripStatusCallback callback) {
        try {
            Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (location == null) {
                HTLog.e(TAG, ExceptionMessages.FusedLocationNullMessage);
                callback.onError(new IllegalStateException(ExceptionMessages.FusedLocationNullMessage));
                return;
            }
            onEndTripLocationOnFetch(tripID, location, callback);

        } catch (SecurityException e) {
            HTLog.e(TAG, ExceptionMessages.FusedLocationSecurityMessage);
            callback.onError(new RuntimeException(ExceptionMessages.FusedLocationSecurityMessage));
        }
    }

    /**
     * Broadcasts the stop-location action, then ends the trip through the live TripService if
     * there is one, otherwise through the backend client. endTime is taken here, after the
     * location read, and both branches unregister the stop-trip receiver only on success, so a
     * failed end keeps the trip and receiver in place for another try.
     */
    private void onEndTripLocationOnFetch(final String tripID, Location location, final HTTripStatusCallback callback) {
        // Sent before the end request and whatever its outcome, so an end that later fails has
        // still sent the stop-location action.
        broadcastStopTripLocationServicesIntent();

        final Date endTime = new Date();
        // TripService.tripService is a static field of the service; non-null means a live instance
        // takes over the end, which the log calls flushing locations.
        TripService tripService = TripService.tripService;
        if (tripService != null) {
            HTLog.i(TAG, "Trip service is not null. Flushing locations.");
            tripService.endTrip(tripID, endTime, location, new TripClientEndTripCallback() {
                @Override
                public void onError(Exception error) {
                    callback.onError(error);
                }

                @Override
                public void onSuccess(HTTrip trip) {
                    // This branch does not call clearTripID itself, unlike the client branch
                    // below; the caller is told of success before the receiver is removed.
                    callback.onSuccess(trip);

                    unregisterForStopTripServiceIntent();
                }
            });
        } else {
            HTLog.i(TAG, "Trip service is null. Ending trip.");
            mHTTPClient.endTrip(tripID, endTime, location, new TripClientEndTripCallback() {
                @Override
                public void onError(Exception error) {
                    callback.onError(error);
                }

                @Override
                public void onSuccess(HTTrip trip) {
                    // The trip ID is removed before the caller's onSuccess, so the caller already
                    // sees no active trip there.
                    clearTripID();
                    callback.onSuccess(trip);
                    unregisterForStopTripServiceIntent();
                }
            });
        }
    }

    /**
     * Null means no active trip. Every trip check in this class reads this key rather than asking
     * whether TripService is running.
     */
    private String getTripID() {
        SharedPreferences sharedpreferences = mContext.getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
        return sharedpreferences.getString("io.dranetec.lib:SharedPreferenceTripID", null);
    }

    private void setTripID(String tripID) {
        SharedPreferences sharedpreferences = mContext.getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("io.dranetec.lib:SharedPreferenceTripID", tripID);
        editor.apply();
    }

    /**
     * Kept under its own key, apart from the shift driver and the task driver; nothing in this
     * class reads it back.
     */
    private void setTripServiceDriverID(String driverID) {
        SharedPreferences sharedpreferences = mContext.getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("io.dranetec.lib:SharedPreferenceTripServiceDriverID", driverID);
        editor.apply();
    }


    /**
     * Removes only the trip ID; the trip driver ID stored by onTripStart stays.
     */
    private void clearTripID() {
        SharedPreferences sharedpreferences = mContext.getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.remove("io.dranetec.lib:SharedPreferenceTripID");
        editor.apply();
    }


    /**
     * Stops TaskService and forgets which driver owns the running tasks, with no backend call. The
     * start-task wrapper also calls it to undo a start that failed when no tasks ran before.
     */
    @Override
    public void clearAllCurrentTasks() {
        if (mContext != null) {
            Intent intent = new Intent(mContext, TaskService.class);
            mContext.stopService(intent);
            clearTaskServiceDriverID();
        }
    }


    /**
     * Like startTrip, but all running tasks must share one driver, and a missing driver ID is
     * filled from the remembered one. Unlike the trip path, an empty task ID throws rather than
     * going to the callback.
     */
    @Override
    public void startTask(final HTTaskParams htTaskParams, final HTTaskStatusCallback callback) throws IllegalArgumentException {
        if (callback == null) {
            HTLog.e(TAG, ExceptionMessages.StartTaskCallbackRequiredMessage);
            throw new IllegalArgumentException(ExceptionMessages.StartTaskCallbackRequiredMessage);
        }

        if (htTaskParams == null) {
            HTLog.e(TAG, ExceptionMessages.HTTaskParamsRequiredMessage);
            throw new IllegalArgumentException(ExceptionMessages.HTTaskParamsRequiredMessage);
        }

        if (TextUtils.isEmpty(htTaskParams.getTaskID())) {
            HTLog.e(TAG, ExceptionMessages.TaskIDRequiredMessage);
            throw new IllegalArgumentException(ExceptionMessages.TaskIDRequiredMessage);
        }

        if (mContext == null) {
            HTLog.e(TAG, ExceptionMessages.ContextRequiredMessage);
            callback.onError(new IllegalStateException(ExceptionMessages.ContextRequiredMessage));
            return;
        } else {
            Exception exception = ValidationUtility.getValidationException(mContext);
            if (exception != null) {
                HTLog.e(TAG, exception.toString());
                callback.onError(exception);
                return;
            }
        }

        // Tasks cannot start while a trip is active; the error reuses the trip-start message.
        String tripID = getTripID();
        if (tripID != null) {
            HTLog.e(TAG, ExceptionMessages.StartTripActiveTripMessage);
            callback.onError(new IllegalStateException(ExceptionMessages.StartTripActiveTripMessage));
            return;
        }

        // Driver of the tasks already running under TaskService, or null when none run.
        String driverID = getTaskServiceDriverID();

        // Example: stored driver "d1" with params driver "D1" passes because the match ignores
        // case; params driver "d2" fails; with no stored driver any params driver passes and
        // becomes the stored one below.
        if (!TextUtils.isEmpty(htTaskParams.getDriverID())) {
            if (!TextUtils.isEmpty(driverID) && !driverID.equalsIgnoreCase(htTaskParams.getDriverID())) {
                HTLog.e(TAG, ExceptionMessages.StartTaskActiveTaskForDriverMessage);
                callback.onError(new IllegalStateException(ExceptionMessages.StartTaskActiveTaskForDriverMessage));
                return;
            }
        } else {
            // With no driver in the params, the driver remembered from an earlier online task
            // start or any shift start is written into the params, if one exists.
            if (!TextUtils.isEmpty(getAutoGeneratedDriverID())) {
                htTaskParams.setDriverID(getAutoGeneratedDriverID());
            }
        }

        // Still empty means neither the params nor the remembered ID supplied a driver, so nothing
        // has been stored or started yet.
        if (TextUtils.isEmpty(htTaskParams.getDriverID())) {
            HTLog.e(TAG, ExceptionMessages.StartTaskDriverIDRequiredMessage);
            callback.onError(new IllegalStateException(ExceptionMessages.StartTaskDriverIDRequiredMessage));
            return;
        }

        HTLog.i(TAG, "Task start initiated : Task Params" + htTaskParams.toString());

        // The driver is stored and the service started before location is fetched, so the service
        // can already be coming up when onStartTaskLocationOnFetch looks for
        // TaskService.taskService. If this start fails while no task of the driver ran before,
        // both are undone, so a start that never happened blocks no other driver.
        final boolean hadTasks = !TextUtils.isEmpty(driverID);
        setTaskServiceDriverID(htTaskParams.getDriverID());
        startTaskService();
        // From here on the caller hears of failure only through this wrapper, so every later error
        // runs the undo described above; success passes through unchanged.
        final HTTaskStatusCallback startCallback = new HTTaskStatusCallback() {
            @Override
            public void onSuccess(boolean isOffline, HTTask task) {
                callback.onSuccess(isOffline, task);
            }

            @Override
            public void onError(Exception exception) {
                if (!hadTasks) {
                    clearAllCurrentTasks();
                }
                callback.onError(exception);
            }
        };

        // Start time is stamped as a UTC timestamp in this pattern; onStartTaskLocationOnFetch
        // stamps it again when a live TaskService handles the start.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        htTaskParams.setStartTime(df.format(new Date()));

        // Connection failures go through startCallback, so they undo the stored driver and service
        // as well.
        connectGoogleClient(new GoogleAPIClientCallback() {
            @Override
            public void OnSuccess() {
                onTaskStartGoogleAPIClientConnect(htTaskParams, startCallback);
            }

            @Override
            public void onError(Exception exception) {
                HTLog.e(TAG, exception.toString());
                startCallback.onError(exception);
            }
        });
    }

    /**
     * Sets the start location on the params and hands over to onStartTaskLocationOnFetch. A null
     * location or SecurityException reaches the wrapper callback, which undoes the start when no
     * earlier tasks ran.
     */
    private void onTaskStartGoogleAPIClientConnect(final HTTaskParams htTaskParams, final HTTaskStatusCallback callback) {
        try {
            Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (location == null) {
                HTLog.e(TAG, ExceptionMessages.FusedLocationNullMessage);
                callback.onError(new IllegalStateException(ExceptionMessages.FusedLocationNullMessage));
                return;
            }

            htTaskParams.setStartLocation(new HTLocation(location));
            onStartTaskLocationOnFetch(htTaskParams, callback);
        } catch (SecurityException e) {
            HTLog.e(TAG, ExceptionMessages.FusedLocationSecurityMessage);
            callback.onError(new RuntimeException(ExceptionMessages.FusedLocationSecurityMessage));
        }
    }

    /**
     * Chooses between the live TaskService and the backend client. On the service path a failure
     * stops the service and clears the task driver and stop receiver before the wrapper runs; on
     * the client path success records the task and asks for the service again.
     */
    private void onStartTaskLocationOnFetch(final HTTaskParams htTaskParams, final HTTaskStatusCallback callback) {
        // May still be null because startTask only just asked for the service to start; the
        // backend client then performs the start instead.
        TaskService taskService = TaskService.taskService;
        if (taskService != null) {
            HTLog.i(TAG, "Started Task Service. Initiating startTask.");

            // The start time is taken again here, replacing the value set in startTask just before
            // the request goes to the service.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            htTaskParams.setStartTime(df.format(new Date()));
            taskService.startTask(htTaskParams, new HTTaskStatusCallback() {
                @Override
                public void onError(Exception exception) {
                    HTLog.e(TAG, "Task start failed: " + exception.toString());
                    // Unlike the wrapper's undo, this teardown runs whether or not tasks of the
                    // same driver were running before.
                    if (taskService != null) {
                        taskService.stopSelfService();
                    }
                    clearTaskServiceDriverID();
                    unregisterForStopTaskServiceIntent();
                    if (callback != null) {
                        callback.onError(exception);
                    }
                }

                @Override
                public void onSuccess(boolean isOffline, HTTask task) {
                    // An offline start skips onTaskStart, so the stored and remembered driver IDs
                    // are not taken from the returned task; the driver stored in startTask stays.
                    if (!isOffline) {
                        onTaskStart(task);
                    } else {
                        HTLog.i(TAG, "Task started offline: Task Params " + htTaskParams.toString());
                    }

                    if (callback != null) {
                        callback.onSuccess(isOffline, task);
                    }
                }
            });
        } else {
            HTLog.i(TAG, "TaskService is null. Calling startTask with client.");

            mHTTPClient.startTask(htTaskParams, new HTTaskStatusCallback() {
                @Override
                public void onSuccess(boolean isOffline, HTTask task) {
                    // Both calls run before the caller is told of success; startTaskService starts
                    // the service only if it is still absent and registers the stop receiver
                    // again.
                    onTaskStart(task);
                    startTaskService();

                    if (callback != null) {
                        callback.onSuccess(isOffline, task);
                    }
                }

                @Override
                public void onError(Exception exception) {
                    HTLog.e(TAG, exception.toString());
                    if (callback != null) {
                        callback.onError(exception);
                    }
                }
            });
        }
    }

    /**
     * Overwrites the task driver with the one the backend returned and, when that is non-empty,
     * remembers it for later starts that give no driver ID.
     */
    private void onTaskStart(HTTask taskDetails) {
        HTLog.i(TAG, "Task started : Task ID " + taskDetails.toString());
        setTaskServiceDriverID(taskDetails.getDriverID());
        if (!TextUtils.isEmpty(taskDetails.getDriverID())) {
            setAutoGeneratedDriverID(taskDetails.getDriverID());
        }
    }

    /**
     * Starts TaskService only if no instance exists yet. The stop-task receiver is registered anew
     * on every call, replacing the earlier one.
     */
    private void startTaskService() {
        // TaskService.taskService is a static field set by the service; while it is null another
        // start request is sent, and the receiver is registered either way.
        if (TaskService.taskService == null) {
            Intent mIntent = new Intent(mContext, TaskService.class);
            mContext.startService(mIntent);
        }
        registerForStopTaskServiceIntent();
    }

    /**
     * Unlike refreshTrip, the task ID comes from the caller and is not checked against stored
     * state; only null is rejected, and an empty ID reaches the client.
     */
    @Override
    public void refreshTask(String taskID, HTTaskStatusCallback callback) throws IllegalArgumentException {
        if (callback == null) {
            HTLog.e(TAG, ExceptionMessages.RefreshTaskCallbackRequiredMessage);
            throw new IllegalArgumentException(ExceptionMessages.RefreshTaskCallbackRequiredMessage);
        }

        if (taskID == null) {
            HTLog.e(TAG, ExceptionMessages.RefreshTaskNoTaskMessage);
            callback.onError(new IllegalStateException(ExceptionMessages.RefreshTaskNoTaskMessage));
            return;
        }

        mHTTPClient.refreshTask(taskID, callback);
    }

    /**
     * No task ID is stored by this class, so any non-empty ID is sent. The Google client connects
     * first, then the last location is read and the task is completed through whichever service is
     * running.
     */
    @Override
    public void completeTask(final String taskID, final HTCompleteTaskStatusCallback callback) throws IllegalArgumentException {
        if (callback == null) {
            HTLog.e(TAG, ExceptionMessages.CompleteTaskCallbackRequiredMessage);
            throw new IllegalArgumentException(ExceptionMessages.CompleteTaskCallbackRequiredMessage);
        }

        if (taskID == null || taskID.isEmpty()) {
            HTLog.e(TAG, ExceptionMessages.CompleteTaskEmptyTaskIDMessage);
            callback.onError(new IllegalArgumentException(ExceptionMessages.CompleteTaskEmptyTaskIDMessage));
            return;
        }

        if (mContext == null) {
            HTLog.e(TAG, ExceptionMessages.ContextRequiredMessage);
            callback.onError(new IllegalStateException(ExceptionMessages.ContextRequiredMessage));
            return;
        }

        connectGoogleClient(new GoogleAPIClientCallback() {
            @Override
            public void OnSuccess() {
                onCompleteTaskGoogleAPIClientConnect(taskID, callback);
            }

            @Override
            public void onError(Exception exception) {
                HTLog.e(TAG, exception.toString());
                callback.onError(exception);
            }
        });
    }

    /**
     * completionTime is taken after the location read. The wrapper callback drops isDriverLive and
     * reports only the task ID, and it checks for a null callback although completeTask has
     * already rejected one.
     */
    private void onCompleteTaskGoogleAPIClientConnect(String taskID, final HTCompleteTaskStatusCallback callback) {
        try {
            Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (location == null) {
                HTLog.e(TAG, ExceptionMessages.FusedLocationNullMessage);
                callback.onError(new IllegalStateException(ExceptionMessages.FusedLocationNullMessage));
                return;
            }

            Date completionTime = new Date();
            ClientCompleteTaskCallback completeTaskCallback = new ClientCompleteTaskCallback() {
                @Override
                public void onError(Exception error) {
                    if (callback != null) {
                        callback.onError(error);
                    }
                }

                @Override
                public void onSuccess(String taskID, boolean isDriverLive) {
                    if (callback != null) {
                        callback.onSuccess(taskID);
                    }
                }
            };

            // TripService is checked first, so while both run a task is completed through the trip
            // path. isServiceRunning asks the system, while the helpers below read the static
            // instance field, so each helper still falls back to the client when the two disagree.
            if (TransmitterService.isServiceRunning(mContext, TripService.class)) {
                onCompleteTaskFromTripService(taskID, completionTime, location, completeTaskCallback);
            } else if (TransmitterService.isServiceRunning(mContext, TaskService.class)) {
                onCompleteTaskFromTaskService(taskID, completionTime, location, completeTaskCallback);
            } else {
                HTLog.i(TAG, "Both Trip service & Trip Service is null. Completing task.");
                mHTTPClient.completeTask(taskID, completionTime, location, completeTaskCallback);
            }
        } catch (SecurityException e) {
            HTLog.e(TAG, ExceptionMessages.FusedLocationSecurityMessage);
            callback.onError(new RuntimeException(ExceptionMessages.FusedLocationSecurityMessage));
        }
    }

    /**
     * Uses the live TripService instance when present, otherwise the backend client, with the same
     * completion time, location and callback either way.
     */
    public void onCompleteTaskFromTripService(String taskID, Date completionTime, Location location, ClientCompleteTaskCallback completeTaskCallback) {
        TripService tripService = TripService.tripService;
        if (tripService != null) {
            HTLog.i(TAG, "Trip service is not null. Flushing locations.");
            tripService.completeTask(taskID, completionTime, location, completeTaskCallback);

        } else {
            HTLog.i(TAG, "Trip service is null. Completing task.");
            mHTTPClient.completeTask(taskID, completionTime, location, completeTaskCallback);
        }
    }

    /**
     * Same choice as onCompleteTaskFromTripService but for TaskService; completing a task leaves
     * the stored task driver and TaskService running.
     */
    public void onCompleteTaskFromTaskService(String taskID, Date completionTime, Location location, ClientCompleteTaskCallback completeTaskCallback) {
        TaskService taskService = TaskService.taskService;
        if (taskService != null) {
            HTLog.i(TAG, "Trip service is not null. Flushing locations.");
            taskService.completeTask(taskID, completionTime, location, completeTaskCallback);

        } else {
            HTLog.i(TAG, "Trip service is null. Completing task.");
            mHTTPClient.completeTask(taskID, completionTime, location, completeTaskCallback);
        }
    }

    /**
     * Null when no tasks run; written by startTask and onTaskStart, removed by
     * clearTaskServiceDriverID.
     */
    private String getTaskServiceDriverID() {
        SharedPreferences sharedpreferences = mContext.getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
        return sharedpreferences.getString("io.dranetec.lib:SharedPreferenceTaskServiceDriverID", null);

    }

    private void setTaskServiceDriverID(String driverID) {
        SharedPreferences sharedpreferences = mContext.getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("io.dranetec.lib:SharedPreferenceTaskServiceDriverID", driverID);
        editor.apply();
    }

    /**
     * Driver remembered from the last online task start or shift start. Nothing in this class
     * removes it, so it outlives ended trips, tasks and shifts.
     */
    private String getAutoGeneratedDriverID() {
        SharedPreferences sharedpreferences = mContext.getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
        return sharedpreferences.getString("io.dranetec.lib:SharedPreferenceAutoGeneratedDriverID", null);
    }

    private void setAutoGeneratedDriverID(String autoGeneratedDriverID) {
        SharedPreferences sharedpreferences = mContext.getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("io.dranetec.lib:SharedPreferenceAutoGeneratedDriverID", autoGeneratedDriverID);
        editor.apply();
    }


    /**
     * Called by clearAllCurrentTasks, the stop-task receiver and the service-path start failure;
     * the remembered driver ID is kept.
     */
    private void clearTaskServiceDriverID() {
        SharedPreferences sharedpreferences = mContext.getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.remove("io.dranetec.lib:SharedPreferenceTaskServiceDriverID");
        editor.apply();
    }


    /**
     * One shift at a time; the shift driver key doubles as the active-shift marker. Unlike
     * startTask, a missing driver ID in the params is not filled from the remembered one.
     */
    @Override
    public void startShift(final HTShiftParams htShiftParams, final HTShiftStatusCallback callback) throws IllegalArgumentException{
        if (callback == null) {
            HTLog.e(TAG, ExceptionMessages.StartShiftCallbackRequiredMessage);
            throw new IllegalArgumentException(ExceptionMessages.StartShiftCallbackRequiredMessage);
        }

        if (htShiftParams == null) {
            HTLog.e(TAG, ExceptionMessages.HTShiftParamsRequiredMessage);
            throw new IllegalArgumentException(ExceptionMessages.HTShiftParamsRequiredMessage);
        }

        if (htShiftParams.getDriverID() == null) {
            HTLog.e(TAG, ExceptionMessages.ShiftDriverIDRequiredMessage);
            callback.onError(new IllegalArgumentException(ExceptionMessages.ShiftDriverIDRequiredMessage));
            return;
        }

        if (mContext == null) {
            HTLog.e(TAG, ExceptionMessages.ContextRequiredMessage);
            callback.onError(new IllegalStateException(ExceptionMessages.ContextRequiredMessage));
            return;
        } else {
            Exception exception = ValidationUtility.getValidationException(mContext);
            if (exception != null) {
                HTLog.e(TAG, exception.toString());
                callback.onError(exception);
                return;
            }
        }

        // Reads the shift driver key, which is separate from the task driver and trip keys, so a
        // shift can start while tasks or a trip run.
        String driverID = getDriverID();
        if (driverID != null) {
            HTLog.e(TAG, ExceptionMessages.StartShiftActiveShiftMessage);
            callback.onError(new IllegalStateException(ExceptionMessages.StartShiftActiveShiftMessage));
            return;
        }

        connectGoogleClient(new GoogleAPIClientCallback() {
            @Override
            public void OnSuccess() {
                onShiftStartGoogleAPIClientConnect(htShiftParams, callback);
            }

            @Override
            public void onError(Exception exception) {
                HTLog.e(TAG, exception.toString());
                callback.onError(exception);
            }
        });

    }

    /**
     * Same location step as the trip start; on backend success onShiftStart stores the driver and
     * starts ShiftService before the caller is told.
     */
    private void onShiftStartGoogleAPIClientConnect(final HTShiftParams htShiftParams, final HTShiftStatusCallback callback) {
        try {
            Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (location == null) {
                HTLog.e(TAG, ExceptionMessages.FusedLocationNullMessage);
                callback.onError(new IllegalStateException(ExceptionMessages.FusedLocationNullMessage));
                return;
            }

            htShiftParams.setStartLocation(new HTLocation(location));
            mHTTPClient.startShift(htShiftParams, new HTShiftStatusCallback() {
                        @Override
                        public void onSuccess(HTShift shift) {
                            onShiftStart(shift);
                            callback.onSuccess(shift);
                        }

                        @Override
                        public void onError(Exception exception) {
                            HTLog.e(TAG, exception.toString());
                            callback.onError(exception);
                        }
                    }
            );
        } catch (SecurityException e) {
            HTLog.e(TAG, ExceptionMessages.FusedLocationSecurityMessage);
            callback.onError(new RuntimeException(ExceptionMessages.FusedLocationSecurityMessage));
        }
    }

    /**
     * The shift driver also becomes the remembered driver, so a later startTask without a driver
     * ID uses it.
     */
    private void onShiftStart(HTShift shiftDetails) {
        setDriverID(shiftDetails.getDriverID());
        setAutoGeneratedDriverID(shiftDetails.getDriverID());
        Intent mIntent = new Intent(mContext, ShiftService.class);
        mContext.startService(mIntent);
        registerForStopShiftServiceIntent();
    }

    /**
     * Local reset only: stops ShiftService and removes the shift driver key with no backend call
     * or location; the remembered driver stays.
     */
    @Override
    public void clearCurrentShift() {
        if (mContext != null) {
            Intent intent = new Intent(mContext, ShiftService.class);
            mContext.stopService(intent);
            clearDriverID();
        }
    }

    /**
     * As in endTrip, the stored shift driver is captured before connecting and no
     * ValidationUtility check runs; the driver is sent to the backend with the location.
     */
    @Override
    public void endShift(final HTShiftStatusCallback callback) {

        if (callback == null) {
            HTLog.e(TAG, ExceptionMessages.EndShiftCallbackRequiredMessage);
            throw new IllegalArgumentException(ExceptionMessages.EndShiftCallbackRequiredMessage);
        }

        final String driverID = getDriverID();
        if (driverID == null) {
            HTLog.e(TAG, ExceptionMessages.EndShiftNoShiftMessage);
            callback.onError(new IllegalStateException(ExceptionMessages.EndShiftNoShiftMessage));
            return;
        }

        if (mContext == null) {
            HTLog.e(TAG, ExceptionMessages.ContextRequiredMessage);
            callback.onError(new IllegalStateException(ExceptionMessages.ContextRequiredMessage));
            return;
        }

        connectGoogleClient(new GoogleAPIClientCallback() {
            @Override
            public void OnSuccess() {
                onEndShiftGoogleAPIClient(driverID, callback);
            }

            @Override
            public void onError(Exception exception) {
                HTLog.e(TAG, exception.toString());
                callback.onError(exception);
            }
        });
    }

    /**
     * Same null-location and SecurityException handling as the other location helpers; nothing is
     * broadcast or ended when the location is missing.
     */
    private void onEndShiftGoogleAPIClient(final String driverID, final HTShiftStatusCallback callback) {
        try {
            Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (location == null) {
                HTLog.e(TAG, ExceptionMessages.FusedLocationNullMessage);
                callback.onError(new IllegalStateException(ExceptionMessages.FusedLocationNullMessage));
                return;
            }

            onEndShiftLocationFetch(driverID, location, callback);
        } catch (SecurityException e) {
            HTLog.e(TAG, ExceptionMessages.FusedLocationSecurityMessage);
            callback.onError(new RuntimeException(ExceptionMessages.FusedLocationSecurityMessage));
        }
    }


    /**
     * The stop-location broadcast goes out before the stop request, and only backend success runs
     * onShiftEnd. On failure the shift driver key stays, so isShiftActive still reports true and
     * endShift can run again.
     */
    private void onEndShiftLocationFetch(String driverID, Location location, final HTShiftStatusCallback callback) {
        broadcastStopShiftLocationServicesIntent();

        Date endTime = new Date();

        mHTTPClient.stopShift(driverID, location, endTime, new HTShiftStatusCallback() {
            @Override
            public void onSuccess(HTShift shift) {
                onShiftEnd();
                callback.onSuccess(shift);
            }

            @Override
            public void onError(Exception exception) {
                HTLog.e(TAG, exception.toString());
                callback.onError(exception);
            }
        });
    }

    /**
     * Unregisters the receiver before stopping ShiftService, so a stop-shift broadcast sent during
     * that stop is not handled here; clearDriverID then removes the marker directly.
     */
    private void onShiftEnd() {
        unregisterForStopShiftServiceIntent();
        Intent stopIntent = new Intent(mContext, ShiftService.class);
        mContext.stopService(stopIntent);
        clearDriverID();
    }


    /**
     * Reads only the shift driver key, not the trip or task driver; null means no active shift.
     */
    private String getDriverID() {
        SharedPreferences sharedpreferences = mContext.getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
        return sharedpreferences.getString("io.dranetec.lib:SharedPreferenceDriverID", null);
    }

    private void setDriverID(String driverID) {
        SharedPreferences sharedpreferences = mContext.getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("io.dranetec.lib:SharedPreferenceDriverID", driverID);
        editor.apply();
    }

    private void clearDriverID() {
        SharedPreferences sharedpreferences = mContext.getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.remove("io.dranetec.lib:SharedPreferenceDriverID");
        editor.apply();
    }

    /**
     * Two steps: the backend creates the lite record first, then a normal trip starts for its
     * driver with its single task ID. If that trip start fails, the caller gets the error while
     * the lite record from the first step stays.
     */
    @Override
    public void startLiteTrip(HTLiteParams liteParams, final HTLiteStatusCallback callback) throws IllegalArgumentException{
        if (callback == null) {
            HTLog.e(TAG, ExceptionMessages.StartLiteTripCallbackRequiredMessage);
            throw new IllegalArgumentException(ExceptionMessages.StartLiteTripCallbackRequiredMessage);
        }

        if (liteParams == null) {
            HTLog.e(TAG, ExceptionMessages.StartLiteParamsRequiredMessage);
            throw new IllegalArgumentException(ExceptionMessages.StartLiteParamsRequiredMessage);
        }

        // Only the presence of driver and destination is checked; context validation and the
        // active-trip check happen only when startTrip runs in the second step.
        if (liteParams.getDriver() == null) {
            HTLog.e(TAG, ExceptionMessages.StartLiteDriverRequiredMessage);
            callback.onError(new IllegalArgumentException(ExceptionMessages.StartLiteDriverRequiredMessage));
            return;
        }

        if (liteParams.getDestination() == null) {
            HTLog.e(TAG, ExceptionMessages.StartLiteDestinationRequiredMessage);
            callback.onError(new IllegalArgumentException(ExceptionMessages.StartLiteDestinationRequiredMessage));
            return;
        }

        mHTTPClient.startLiteTrip(liteParams, new HTLiteStatusCallback() {
            @Override
            public void onSuccess(HTLite lite) {
                onLiteTripStart(lite, callback);
            }

            @Override
            public void onError(Exception exception) {
                HTLog.e(TAG, exception.toString());
                callback.onError(exception);
            }
        });

    }

    /**
     * Builds trip params holding just the lite's driver and task. startTrip then runs all its own
     * checks, so an active trip or a missing location fails this step.
     */
    private void onLiteTripStart(final HTLite lite, final HTLiteStatusCallback callback) {
        ArrayList<String> taskIDs = new ArrayList<>();
        taskIDs.add(lite.getTaskID());
        HTTripParams htTripParams = new HTTripParamsBuilder().setDriverID(lite.getDriverID()).setTaskIDs(taskIDs).createHTTripParams();

        startTrip(htTripParams, new HTTripStatusCallback() {
            @Override
            public void onError(Exception exception) {
                callback.onError(exception);
            }

            @Override
            public void onSuccess(HTTrip trip) {
                // The trip's ETA is copied onto the lite object before it is returned, so the
                // caller gets one object carrying both.
                lite.setETA(trip.getETA());
                callback.onSuccess(lite);
            }
        });
    }

    /**
     * A lite trip is ended as the single active trip, so this is endTrip with the same callback,
     * checks and errors.
     */
    @Override
    public void endLiteTrip(HTTripStatusCallback callback) throws IllegalArgumentException{
        endTrip(callback);
    }

    /**
     * Listens for the stop-trip action on LocalBroadcastManager; on receipt the trip ID is removed
     * and the receiver unregisters itself, so it handles one broadcast.
     */
    private void registerForStopTripServiceIntent() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("io.dranetec.lib:StopTripService");
        mStopTripBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                clearTripID();
                unregisterForStopTripServiceIntent();
            }

        };
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mStopTripBroadcastReceiver, filter);
    }

    /**
     * Clearing the field after unregistering lets later calls see that nothing is registered and
     * skip the unregister.
     */
    private void unregisterForStopTripServiceIntent() {
        if (mStopTripBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mStopTripBroadcastReceiver);
            mStopTripBroadcastReceiver = null;
        }
    }

    /**
     * On the stop-shift action only the shift driver key is removed, and the receiver unregisters
     * itself; ShiftService is not stopped from here.
     */
    private void registerForStopShiftServiceIntent() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("io.dranetec.lib:StopShiftService");
        mStopShiftBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                clearDriverID();
                unregisterForStopShiftServiceIntent();
            }

        };
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mStopShiftBroadcastReceiver, filter);
    }

    private void unregisterForStopShiftServiceIntent() {
        if (mStopShiftBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mStopShiftBroadcastReceiver);
            mStopShiftBroadcastReceiver = null;
        }
    }

    /**
     * Unregisters any earlier receiver first, so repeated startTaskService calls leave exactly one
     * registered.
     */
    private void registerForStopTaskServiceIntent() {
        unregisterForStopTaskServiceIntent();
        IntentFilter filter = new IntentFilter();
        filter.addAction("io.dranetec.lib:StopTaskService");
        mStopTaskBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the task driver is removed; the remembered driver stays for later starts.
                clearTaskServiceDriverID();
                unregisterForStopTaskServiceIntent();
            }

        };
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mStopTaskBroadcastReceiver, filter);
    }

    private void unregisterForStopTaskServiceIntent() {
        if (mStopTaskBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mStopTaskBroadcastReceiver);
            mStopTaskBroadcastReceiver = null;
        }
    }

    /**
     * Sent through LocalBroadcastManager, so it reaches only receivers registered in this process,
     * and nothing here waits for them to run.
     */
    private void broadcastStopTripLocationServicesIntent() {
        Intent intent = new Intent("io.dranetec.lib:StopTripLocationServices");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sent by onEndShiftLocationFetch before the stop request, in the same way as the trip
     * variant.
     */
    private void broadcastStopShiftLocationServicesIntent() {
        Intent intent = new Intent("io.dranetec.lib:StopShiftLocationServices");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Based only on the stored trip ID, not on whether TripService is running.
     */
    @Override
    public boolean isTripActive() {
        return getTripID() != null;
    }

    @Override
    public String getActiveTripID() {
        return getTripID();
    }

    /**
     * Based only on the shift driver key, not on whether ShiftService is running.
     */
    @Override
    public boolean isShiftActive() {
        return getDriverID() != null;
    }

    @Override
    public String getDriverIDForActiveShift() {
        return getDriverID();
    }


    /**
     * Fixed texts used both for HTLog entries and as exception messages; the two connection
     * messages are prefixes that get a status code or ConnectionResult text appended.
     */
    private static class ExceptionMessages {
        private static final String StartTripCallbackRequiredMessage = "Required Parameter: 'callback' is required to start a trip and handle errors.";
        private static final String RefreshTripCallbackRequiredMessage = "Required Parameter: 'callback' is required to refresh a trip and handle errors.";
        private static final String EndTripCallbackRequiredMessage = "Required Parameter: 'callback' is required to end a trip and handle errors.";
        private static final String StartTaskCallbackRequiredMessage = "Required Parameter: 'callback' is required to start a task and handle errors.";
        private static final String RefreshTaskCallbackRequiredMessage = "Required Parameter: 'callback' is required to refresh a task and handle errors.";
        private static final String CompleteTaskCallbackRequiredMessage = "Required Parameter: 'callback' is required to complete a task and handle errors.";
        private static final String CompleteTaskEmptyTaskIDMessage = "Cannot complete task. Empty taskID.";
        private static final String StartShiftCallbackRequiredMessage = "Required Parameter: 'callback' is required to start a shift and handle errors.";
        private static final String EndShiftCallbackRequiredMessage = "Required Parameter: 'callback' is required to end a shift and handle errors.";
        private static final String StartLiteTripCallbackRequiredMessage = "Required Parameter: 'callback' is required to start a lite trip and handle errors.";

        private static final String HTTripParamsRequiredMessage = "Required Parameter: 'htTripParams' is required to start a trip.";
        private static final String HTTaskParamsRequiredMessage = "Required Parameter: 'htTaskParams' is required to start a task.";
        private static final String HTShiftParamsRequiredMessage = "Required Parameter: 'htTripParams' is required to start a shift.";
        private static final String StartLiteParamsRequiredMessage = "Required Parameter: 'htLiteParams' is required to start a lite trip.";

        private static final String StartLiteDriverRequiredMessage = "Required Parameter: 'driver' is required to start a lite trip.";
        private static final String StartTripDriverIDRequiredMessage = "Required Parameter: 'driverID' is required to start a trip";
        private static final String ShiftDriverIDRequiredMessage = "Required Parameter: 'driverID' is required to start a shift";
        private static final String StartTaskDriverIDRequiredMessage = "Required Parameter: 'driverID' is required to start a task";
        private static final String TaskIDRequiredMessage = "Required Parameter: 'taskID' is required to start a task";
        private static final String StartLiteDestinationRequiredMessage = "Required Parameter: 'destination' is required to start a lite trip.";


        private static final String ContextRequiredMessage = "Context is required for this method. Please use HTTransmitterServiceImpl singleton constructor to call this method.";
        private static final String GoogleAPIClientConnectionSuspendedMessage = "GoogleAPIClient connection suspended.";
        private static final String GoogleAPIClientConnectionFailedMessage = "GoogleAPIClient connection failed. Reason : ";
        private static final String FusedLocationSecurityMessage = "Failed to get location from FusedLocationAPI. SecurityException.";
        private static final String FusedLocationNullMessage = "Failed to get location from FusedLocationAPI. Location is null.";
        /**
         * Also reported by startTask when a trip is active, since tasks and trips may not run
         * together.
         */
        private static final String StartTripActiveTripMessage = "Cannot start another trip when already a trip is in progress. End the current trip before starting a new one.";
        private static final String StartShiftActiveShiftMessage = "Cannot start another shift when already a shift is in progress. End the current shift before starting a new one.";
        private static final String StartTaskActiveTaskForDriverMessage = "Cannot start tasks for another driver when already tasks for a driver is in progress. End the tasks for current driver before starting for a new one.";

        private static final String EndTripNoTripMessage = "Cannot end trip. No active trip.";
        private static final String RefreshTripNoTripMessage  = "Cannot refresh. No active trip.";

        private static final String RefreshTaskNoTaskMessage = "Cannot refresh. No active task.";
        private static final String EndShiftNoShiftMessage  = "Cannot end shift. No active shift.";

    }

}
