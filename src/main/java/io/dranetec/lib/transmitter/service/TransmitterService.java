/*
 * Runs a sticky foreground service that passes location fixes, activity recognition results and
 * periodic wake-ups to an abstract subclass, which supplies the ID key, intervals, intent actions
 * and upload URL. onCreate reads a stored ID and then takes one of two paths. It either connects a
 * GoogleApiClient, whose onConnected starts fused location, activity recognition, the periodic
 * task, the foreground notification and a stop receiver, or it starts only the periodic task and
 * the notification. Each source reaches the service as a LocalBroadcastManager action handled by a
 * receiver kept in a field, and onDestroy tears these down and clears the stored ID. Periodic work
 * runs through GcmNetworkManager when Play Services is new enough, otherwise through AlarmManager.
 */
package io.dranetec.lib.transmitter.service;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import io.dranetec.lib.common.util.HTLog;
import io.dranetec.lib.transmitter.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses decide which features run through the has...Support and shouldStartGoogleAPIClient
 * hooks, and receive data through onFetchLocation(GPSLocation) and onPeriodicTaskRun.
 */
abstract class TransmitterService extends IntentService implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Instance-level tag used only by the GPS status and notification logs; all other logs use
     * mTag.
     */
    private final String TAG = TransmitterService.class.getSimpleName();
    /**
     * Minimum installed Play Services versionCode for hasGCMTaskSupport to choose
     * GcmNetworkManager over AlarmManager.
     */
    private static final int GOOGLE_PLAY_SERVICES_7_5_VERSION_CODE = 7500000;
    /**
     * Milliseconds between activity recognition updates: 10 * 1000 = 10 seconds.
     */
    private static final long ACTIVITY_RECOGNITION_INTERVAL = 10 * 1000;
    private static final String PERIODIC_TASK_TAG = "io.dranetec.lib:PeriodicTask";
    /**
     * Notification id passed to startForeground.
     */
    private static final int FOREGROUND_ID = 101010;

    protected ServiceHTTPClient mHTTPClient;

    protected String mTag;
    /**
     * Set by configureID from shared preferences; it stays null if the stored value was missing,
     * in which case the service stops itself.
     */
    protected String ID;

    private String mActivityName;
    /**
     * Boxed, so it is null until the first activity broadcast arrives; updateGPSLocationActivity
     * relies on the name check to avoid unboxing that null.
     */
    private Integer mActivityConfidence;

    // Location
    private GoogleApiClient mGoogleApiClient;
    /**
     * Null whenever no location request is active, which is what removeLocationUpdates checks
     * before asking the fused API to drop it.
     */
    private PendingIntent mLocationPendingIntent;
    private BroadcastReceiver mLocationChangedReceiver;

    // Activity Recognition
    private PendingIntent mActivityPendingIntent;
    private BroadcastReceiver mActivityRecognitionReceiver;

    // Periodic Task
    private BroadcastReceiver mGCMTaskServiceReceiver;

    // AlarmManager
    private PendingIntent mAlarmReceiverPendingIntent;
    private BroadcastReceiver mAlarmManagerReceiver;

    // Stop Location Service
    private BroadcastReceiver mStopLocationServicesBroadcastReceiver;

    // GPSStatus
    private LocationManager locationManager;
    /**
     * Created in startListenForGPSStatus and cleared in stopListenForGPSStatus; onFetchLocation
     * recreates it lazily when null.
     */
    private GPSStatusListener gpsStatusListener;

    /**
     * The tag names the IntentService worker thread and is kept in mTag for logging.
     */
    public TransmitterService(String tag) {
        super(tag);
        mTag = tag;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HTLog.i(mTag, "On Start Command");

        // A missing stored ID ends the service at once; the broadcast in stopSelfService lets
        // listeners know it did not start.
        if (!configureID()) {
            stopSelfService();
        } else {

            onConfigureID();

            // The Google client path is asynchronous: location, activity recognition, the periodic
            // task and the foreground notification only start once onConnected runs.
            if (TransmitterService.this.shouldStartGoogleAPIClient()) {

                connectGoogleClient();

            } else {
                if (hasPeriodicTaskSupport()) {
                    startPeriodicTask();
                }
                startForeground();
            }

        }

        // Created on every path, including the failed-ID path, because stopServices calls
        // cancelRequests on this client without a null check when the service is destroyed.
        setupHttpClient();

        startListenForGPSStatus();
    }

    /**
     * Never reached, because onStartCommand is overridden without calling the IntentService
     * implementation that queues intents for this method.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system recreate the service after it is killed, which runs
        // onCreate again and rereads the stored ID.
        return START_STICKY;
    }

    private void setupHttpClient() {
        mHTTPClient = new ServiceHTTPClient(this, mTag);
    }

    @Override
    public void onDestroy() {
        HTLog.i(mTag, "On Destroy");

        stopServices();
        stopListenForGPSStatus();

        super.onDestroy();
    }

    /**
     * Clearing the ID first means a sticky restart after this teardown finds no ID and stops
     * itself in onCreate. Each stop step is guarded or idempotent, so teardown also works when the
     * Google client was never created or never connected.
     */
    private void stopServices() {

        clearID();
        clearSharedPreferences();

        unregisterForBroadcastIntents();

        stopForeground();
        stopLocationAndActivityUpdates();

        if (hasPeriodicTaskSupport()) {
            stopPeriodicTask();
        }

        disconnectGoogleClient();
        mHTTPClient.cancelRequests();
    }

    /**
     * Sends the subclass's stop action before stopSelf, so listeners learn of the stop even when
     * it happens during onCreate.
     */
    protected void stopSelfService() {
        HTLog.i(mTag, "Self stopping service");
        sendStopServiceBroadcast();
        stopSelf();
    }

    private void sendStopServiceBroadcast() {
        HTLog.i(mTag, "Broadcasting stop signal");
        Intent intent = new Intent(getStopServiceIntentAction());
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(TransmitterService.this);
        localBroadcastManager.sendBroadcast(intent);
    }

    protected abstract String getStopServiceIntentAction();

    // GoogleClient Methods

    private void connectGoogleClient() {

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        HTLog.i(mTag, "Connected");

        // startLocationUpdates returns false only on a SecurityException, meaning location
        // permission is missing, and the whole service then stops rather than running without
        // fixes.
        boolean didStartLocation = startLocationUpdates();

        if (didStartLocation) {

            if (hasActivityRecognitionSupport()) {
                startActivityRecognition();
            }

            if (hasPeriodicTaskSupport()) {
                startPeriodicTask();
            }

            startForeground();

            // The stop-services receiver is registered only on this path; on the path without a
            // Google client no such receiver exists and its unregister is a no-op.
            registerForBroadcastIntents();

        } else {
            HTLog.w(mTag, "Did not start location.");
            stopSelfService();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Only logged; GoogleApiClient reconnects on its own after a suspension, and the existing
        // requests are left in place.
        HTLog.i(mTag, "Connection Suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        HTLog.i(mTag, "Connection Failed");
        stopSelfService();
    }

    private void disconnectGoogleClient() {
        HTLog.i(mTag, "Disconnecting Google Client");
        // A client that is still connecting is disconnected too, so onConnected never runs on a
        // destroyed service.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    protected abstract boolean shouldStartGoogleAPIClient();
    protected abstract void onConfigureID();
    protected abstract String getIDKey();
    protected abstract void clearSharedPreferences();

    /**
     * Reads the subclass's ID key from the shared preference file and copies it into the field on
     * success. The local variable shadows the field ID, so this.ID is needed for the assignment.
     */
    private boolean configureID() {
        boolean didConfigureID;

        SharedPreferences sharedPreferences = getSharedPreferences("io.dranetec.lib:SharedPreference", MODE_PRIVATE);
        String ID = sharedPreferences.getString(getIDKey(), null);

        if (ID == null) {
            HTLog.e(mTag, "ID is null.");
            didConfigureID = false;
        } else {
            this.ID = ID;
            didConfigureID = true;
        }

        return didConfigureID;
    }

    /**
     * apply writes asynchronously; the in-memory preference is removed at once, so a restarted
     * instance reading it next sees null.
     */
    protected void clearID() {
        SharedPreferences.Editor editor = getSharedPreferences("io.dranetec.lib:SharedPreference", MODE_PRIVATE).edit();
        editor.remove(getIDKey());
        editor.apply();
    }

    // ----------------------------------
    //  Location Methods
    // ----------------------------------

    private boolean startLocationUpdates() {
        // Fixes are delivered to the subclass's location service through the pending intent. This
        // service then hears them as local broadcasts on getLocationChangedIntentAction.
        HTLog.i(mTag, "Starting location updates");
        final LocationRequest locationRequest = getLocationRequest();
        setLocationPendingIntent();
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, mLocationPendingIntent);
        } catch (SecurityException e) {
            HTLog.e(mTag, "Security exception in location service " + e.getMessage());
            return false;
        }
        // Registering only after the request succeeded means a permission failure leaves no
        // receiver behind.
        registerForLocationUpdates();
        return true;
    }

    /**
     * The receiver is removed before the request so a fix arriving mid-teardown is not passed on.
     * Calling this when nothing was started is harmless because both steps are null-guarded.
     */
    private void stopLocationUpdates() {
        HTLog.i(mTag, "Stopping location updates");
        unregisterForLocationUpdates();
        removeLocationUpdates();
    }

    private void removeLocationUpdates() {
        // Both checks are needed: the client is null when shouldStartGoogleAPIClient returned
        // false, and the intent is null when updates were never started or were already removed.
        if (mGoogleApiClient != null && mLocationPendingIntent != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationPendingIntent);
            mLocationPendingIntent = null;
        }
    }

    /**
     * Stopping first drops the old request and its local receiver, so the new one is built from
     * the current subclass priority, interval and displacement and each fix is received once.
     */
    private void restartLocationUpdates() {
        HTLog.v(mTag, "Restarting location updates");
        stopLocationUpdates();
        startLocationUpdates();
    }

    private void setLocationPendingIntent() {
        HTLog.i(mTag, "Setting location pending intent");
        final Intent intent = new Intent(TransmitterService.this, getLocationIntentService());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 1 with flags 0 returns the same PendingIntent for an equal intent, so the
        // removeLocationUpdates call matches the one used in the request.
        mLocationPendingIntent = PendingIntent.getService(TransmitterService.this, 1, intent, 0);
    }

    // Helper Methods for Location
    protected abstract int getLocationRequestPriority();
    protected abstract long getLocationRequestInterval();
    protected abstract float getLocationRequestSmallestDisplacement();
    protected abstract Class getLocationIntentService();
    protected abstract String getLocationChangedIntentAction();

    /**
     * Interval and fastest interval are the same value, so fixes triggered by other apps' requests
     * never arrive more often than the subclass's interval; with 30000 ms, for example, at most
     * one fix every 30 s.
     */
    private LocationRequest getLocationRequest() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(getLocationRequestPriority());

        locationRequest.setInterval(getLocationRequestInterval());
        locationRequest.setFastestInterval(getLocationRequestInterval());

        locationRequest.setSmallestDisplacement(getLocationRequestSmallestDisplacement());
        return locationRequest;
    }

    private void registerForLocationUpdates() {
        HTLog.i(mTag, "Registering for location updates");

        IntentFilter intentFilter = new IntentFilter();
        String action = getLocationChangedIntentAction();

        intentFilter.addAction(action);
        mLocationChangedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Expects the Location under LocationChangedIntentService.LOCATION_EXTRA_FIELD in
                // the local broadcast.
                Location location = intent.getParcelableExtra(LocationChangedIntentService.LOCATION_EXTRA_FIELD);
                onFetchLocation(location);
            }
        };

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(mLocationChangedReceiver, intentFilter);
    }

    private void unregisterForLocationUpdates() {
        HTLog.i(mTag, "Unregistering for location updates");
        if (mLocationChangedReceiver != null) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
            localBroadcastManager.unregisterReceiver(mLocationChangedReceiver);
            mLocationChangedReceiver = null;
        }
    }

    /**
     * Wraps the raw fix with the current GPS provider reported by the status listener and the last
     * recognised activity, then hands it to the subclass overload of the same name.
     */
    private void onFetchLocation(Location location) {

        // The listener is null after stopListenForGPSStatus, so it is rebuilt here before
        // getProvider is called on it.
        if (gpsStatusListener == null) {
            startListenForGPSStatus();
        }

        String locationProvider = gpsStatusListener.getProvider();

        GPSLocation gpsLocation = new GPSLocation(location, locationProvider);
        updateGPSLocationActivity(gpsLocation);

        onFetchLocation(gpsLocation);

    }

    protected abstract void onFetchLocation(GPSLocation gpsLocation);

    // Update the GPSLocation object with recent activity detected
    private void updateGPSLocationActivity(GPSLocation gpsLocation) {
        // The receiver sets the name and the confidence together, and getIntExtra never returns
        // null. So once the name is non-null the confidence is boxed and safe to unbox; -1 is the
        // default used when the confidence extra is absent.
        if (mActivityName != null && mActivityConfidence != -1) {
            List<String> activities = new ArrayList<>();
            activities.add(mActivityName);
            // Only the latest activity is kept, so the list always has exactly one entry.
            gpsLocation.setActivityDetails(activities, mActivityConfidence);
        }
    }

    // GPSStatus methods

    private void startListenForGPSStatus() {
        try {

            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // The listener is built before the permission check, so it exists even when it is not
            // registered, and onFetchLocation can still read its provider.
            gpsStatusListener = new GPSStatusListener(locationManager);

            // Without fine location permission the listener stays unregistered but locationManager
            // remains set, so stopListenForGPSStatus still runs its removal.
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                HTLog.w(TAG, "Could not start Listen For GPS Status: ACCESS_FINE_LOCATION permission unavailable");
            } else {
                locationManager.addGpsStatusListener(gpsStatusListener);
            }
        } catch (Exception e) {
            HTLog.w(TAG, "Could not start Listen For GPS Status: Exception " + e.getMessage() + " occurred.");
            // Nothing was registered (GpsStatus APIs throw from API 31), so onDestroy has nothing to remove.
            locationManager = null;
        }
    }

    /**
     * A null locationManager marks that there is nothing to remove, which covers the case where
     * the exception branch was taken in startListenForGPSStatus.
     */
    private void stopListenForGPSStatus() {
        if (locationManager != null) {
            locationManager.removeGpsStatusListener(gpsStatusListener);
            locationManager = null;
            gpsStatusListener = null;
        }
    }

    // Stop location and activity
    private void stopLocationAndActivityUpdates() {
        stopLocationUpdates();
        if (hasActivityRecognitionSupport()) {
            stopActivityRecognition();
        }
    }

    /**
     * Runs on the stop-services broadcast and halts only location and activity updates; the
     * foreground notification, periodic task and Google client keep running until the service is
     * destroyed.
     */
    private void onStopLocationServices() {
        stopLocationAndActivityUpdates();
    }

    protected abstract String getStopServicesIntentAction();

    // ---------------------------------
    //  Activity Recognition methods
    // ---------------------------------

    private void startActivityRecognition() {
        HTLog.i(mTag, "Starting activity recognition");
        Intent intent = new Intent(this, ActivityRecognitionIntentService.class);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing PendingIntent for this
        // service, replacing its extras, and removeActivityUpdates later passes the same object.
        mActivityPendingIntent =
                PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(mGoogleApiClient,
                ACTIVITY_RECOGNITION_INTERVAL,
                mActivityPendingIntent);

        // Results come back to this service as local broadcasts on the fixed action registered
        // below.
        registerForActivityRecgonitionIntents();
    }

    protected abstract boolean hasActivityRecognitionSupport();

    private void stopActivityRecognition() {
        HTLog.i(mTag, "Stopping activity recognition");
        unregisterForActivityRecognitionIntents();
        removeActivityUpdates();
    }

    private void removeActivityUpdates() {
        // Same guards as removeLocationUpdates: no client on the non-Google path, and no intent
        // once updates were removed or never started.
        if (mGoogleApiClient != null && mActivityPendingIntent != null) {
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(mGoogleApiClient, mActivityPendingIntent);
            mActivityPendingIntent = null;
        }
    }

    private void unregisterForActivityRecognitionIntents() {
        HTLog.i(mTag, "Unregistering for Activity recognition");

        if (mActivityRecognitionReceiver != null) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
            localBroadcastManager.unregisterReceiver(mActivityRecognitionReceiver);
            mActivityRecognitionReceiver = null;
        }
    }

    private void registerForActivityRecgonitionIntents() {
        HTLog.i(mTag, "Registering for activity recognition");

        IntentFilter intentFilter = new IntentFilter();
        String action = "io.dranetec.lib:ActivityRecognized";
        intentFilter.addAction(action);

        mActivityRecognitionReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the latest result is kept; each later location fix is tagged with it in
                // updateGPSLocationActivity.
                mActivityName = intent.getStringExtra("activity");
                mActivityConfidence = intent.getIntExtra("activityConfidence", -1);
            }
        };

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(mActivityRecognitionReceiver, intentFilter);
    }

    // ------------------------------------------
    //  Google Cloud Messaging Task Service methods
    // ------------------------------------------

    private void startPeriodicTask() {
        // Start and stop each re-evaluate hasGCMTaskSupport, so they pick the same mechanism as
        // long as Play Services availability and version do not change in between.
        if (hasGCMTaskSupport()) {
            startGCMTaskService();
        } else {
            startAlarmManager();
        }
    }

    private void stopPeriodicTask() {
        if (hasGCMTaskSupport()) {
            stopGCMTaskService();
        } else {
            stopAlarmManager();
        }
    }

    private void restartPeriodicTask() {
        stopPeriodicTask();
        startPeriodicTask();
    }

    /**
     * Returns true only when Play Services reports SUCCESS and the installed
     * com.google.android.gms package has a versionCode of at least 7500000. A missing package or
     * any other availability result gives false and so the AlarmManager path.
     */
    private boolean hasGCMTaskSupport() {
        boolean hasGCMSupport = false;
        int connectionResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (connectionResult == ConnectionResult.SUCCESS) {
            PackageManager pm = getPackageManager();
            try {
                PackageInfo info = pm.getPackageInfo("com.google.android.gms", 0);
                if (info.versionCode < GOOGLE_PLAY_SERVICES_7_5_VERSION_CODE)
                    HTLog.w(mTag, "Play Services Version Code: " + info.versionCode);
                else {
                    hasGCMSupport = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Google Play Services not installed.
            }
        } else {
            HTLog.w(mTag, "Connection result is not success.");
        }
        return hasGCMSupport;
    }

    private void startGCMTaskService() {
        HTLog.i(mTag, "Start GCM Task");
        schedulePeriodicTask();
        registerForGCMTaskServiceIntents();
    }

    private void stopGCMTaskService() {
        HTLog.i(mTag, "Stopping GCM Task");
        unregisterForGCMTaskServiceIntents();
        // Cancels every task scheduled for the subclass's task service class, not only the one
        // tagged PERIODIC_TASK_TAG.
        GcmNetworkManager.getInstance(this).cancelAllTasks(getGCMTaskService());
    }

    protected abstract Class getGCMTaskService();

    private void schedulePeriodicTask() {
        HTLog.i(mTag, "Scheduling Periodic Task");
        // The alarm interval is in milliseconds while PeriodicTask takes seconds, so 60000 ms
        // becomes a 60 s period. The flex value is passed through unchanged. The task is not
        // persisted across reboots, needs a connected network, and with setUpdateCurrent(false)
        // does not replace an existing task with the same tag.
        PeriodicTask task = new PeriodicTask.Builder()
                .setService(getGCMTaskService())
                .setPeriod(getAlarmReceiverInterval() / 1000)
                .setFlex(getPeriodicTaskFlex())
                .setTag(PERIODIC_TASK_TAG)
                .setPersisted(false)
                .setUpdateCurrent(false)
                .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                .setRequiresCharging(false)
                .build();

        GcmNetworkManager.getInstance(this).schedule(task);
    }

    protected abstract long getPeriodicTaskFlex();

    private void registerForGCMTaskServiceIntents() {
        HTLog.i(mTag, "Registering for GCM Task");
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(getGCMTaskServiceIntentAction());
        // Wake-ups from the task service arrive as local broadcasts on the subclass's action and
        // are routed to onPeriodicTaskRun.
        mGCMTaskServiceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                HTLog.i(mTag, "Received GCM Intent");
                onPeriodicTask();
            }
        };

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(mGCMTaskServiceReceiver, intentFilter);
    }

    private void unregisterForGCMTaskServiceIntents() {
        HTLog.i(mTag, "Unregister for GCM Task");
        if (mGCMTaskServiceReceiver != null) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
            localBroadcastManager.unregisterReceiver(mGCMTaskServiceReceiver);
            mGCMTaskServiceReceiver = null;
        }
    }

    protected abstract String getGCMTaskServiceIntentAction();

    // --------------------------------------------
    //  Periodic Task
    // --------------------------------------------

    // Callback for when the periodic task is run
    protected abstract void onPeriodicTaskRun();

    /**
     * Shared entry point for both the GCM and the AlarmManager receivers, so the subclass sees one
     * callback whichever mechanism is in use.
     */
    private void onPeriodicTask() {
        onPeriodicTaskRun();
    }

    // Periodic Task

    protected abstract boolean hasPeriodicTaskSupport();

    protected abstract void updateControls(UpdateControlsCallback controlsCallback);

    /**
     * The subclass fetches its controls and reports back through this callback. Restarts rebuild
     * the location request or periodic schedule from the subclass's current getters, and the ended
     * callbacks only act on the matching subclass type.
     */
    protected void updateControls() {

        updateControls(new UpdateControlsCallback() {
            @Override
            public void OnControlsUpdate(boolean shouldRestartLocation, boolean shouldRestartPeriodicTask) {

                if (shouldRestartLocation) {
                    restartLocationUpdates();
                }

                if (shouldRestartPeriodicTask) {
                    restartPeriodicTask();
                }

            }

            @Override
            public void OnControlsTaskEnded() {
                // A task-ended signal stops only TripService or TaskService instances; a
                // ShiftService ignores it and waits for onControlsShiftEnded.
                if (TransmitterService.this instanceof TripService || TransmitterService.this instanceof TaskService) {
                    // The ended broadcast goes out first; stopSelfService then also sends the
                    // generic stop action.
                    broadcastServiceEnded();
                    stopSelfService();
                }
            }

            @Override
            public void onControlsShiftEnded() {
                if (TransmitterService.this instanceof ShiftService) {
                    broadcastServiceEnded();
                    stopSelfService();
                }
            }
        });
    }

    // --------------------------------------------
    //  Alarm Manager Methods
    // --------------------------------------------

    private void startAlarmManager() {
        HTLog.i(mTag, "Start alarm manager");
        scheduleRepeatingAlarm();
        registerForAlarmManagerIntents();
    }

    protected abstract Class getAlarmReceiver();

    protected abstract long getAlarmReceiverInterval();

    private void scheduleRepeatingAlarm() {
        HTLog.i(mTag, "Scheduling repeating alarm");
        Intent intent  = new Intent(this, getAlarmReceiver());
        // Request code 0 with flags 0 returns the same PendingIntent for an equal intent, so
        // cancel removes this alarm.
        mAlarmReceiverPendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // The first alarm is due immediately and later ones roughly every interval; being inexact,
        // the system may batch them, and RTC_WAKEUP wakes the device for each.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                getAlarmReceiverInterval(), mAlarmReceiverPendingIntent);
    }

    private void stopAlarmManager() {
        HTLog.i(mTag, "Stopping Alarm manager");
        unregisterForAlarmManagerIntents();
        cancelAlarmManager();
    }

    private void cancelAlarmManager() {
        // Null when the alarm was never scheduled or was already cancelled, which makes repeated
        // stops harmless.
        if (mAlarmReceiverPendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(mAlarmReceiverPendingIntent);
            mAlarmReceiverPendingIntent = null;
        }
    }

    private void registerForAlarmManagerIntents() {
        HTLog.i(mTag, "Register for Alarm manager");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getAlarmReceiverIntentAction());
        // The alarm receiver class is expected to relay each alarm as a local broadcast on the
        // subclass's action, which is routed to onPeriodicTaskRun.
        mAlarmManagerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onPeriodicTask();
            }
        };

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(mAlarmManagerReceiver, intentFilter);
    }

    private void unregisterForAlarmManagerIntents() {
        HTLog.i(mTag, "Unregister alarm manager");
        if (mAlarmManagerReceiver != null) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
            localBroadcastManager.unregisterReceiver(mAlarmManagerReceiver);
            mAlarmManagerReceiver = null;
        }
    }

    protected abstract String getAlarmReceiverIntentAction();

    // ------------------ -------------
    //  Foreground Service methods
    // --------------------------------

    private void startForeground() {
        HTLog.i(mTag, "Starting foreground");
        startForeground(FOREGROUND_ID, getForegroundNotification());
    }

    /**
     * Builds the ongoing notification that is required to keep the service in the foreground. If
     * the class name fails to load, the intent stays null and the notification opens nothing. If
     * the app info lookup fails, the builder is returned without title, text or icons.
     */
    private Notification getForegroundNotification() {

        PendingIntent pendingIntent = null;
        try {

            Intent intent;
            // Class name stored by the host app in shared preferences; null when it was never set.
            String className = getNotificationClassName();

            // If there is no class/activity to launch, then launch the root activity
            if (!TextUtils.isEmpty(className)) {
                Class mainActivity = Class.forName(className);
                intent = new Intent(getApplicationContext(), mainActivity);
                // SINGLE_TOP reuses an activity already at the top instead of stacking a new copy
                // when the notification is tapped.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            } else {
                intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }

            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            HTLog.i(TAG, "Assigning PendingIntent to Foreground Service");

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            int appIconResId = ai.icon;
            String applicationName = (String) getPackageManager().getApplicationLabel(ai);

            String notificationTitle = getString(R.string.ht_service_notification_title, applicationName);
            String notificationText = getString(R.string.ht_service_notification_text);

            int largeIconResId, smallIconResId;
            // getIdentifier returns 0 when the host app defines no drawable with that name; the
            // small icon then falls back to the app icon.
            largeIconResId = getResources().getIdentifier("ic_ht_service_notification_large", "drawable", getPackageName());
            smallIconResId = getResources().getIdentifier("ic_ht_service_notification_small", "drawable", getPackageName());
            smallIconResId = (smallIconResId == 0) ? appIconResId : smallIconResId;

            NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
            textStyle.bigText(notificationText);

            mBuilder.setStyle(textStyle)
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationText)
                    .setSmallIcon(smallIconResId)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                            largeIconResId))
                    .setContentIntent(pendingIntent);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return mBuilder.build();
    }

    private String getNotificationClassName() {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("io.dranetec.lib:SharedPreference", MODE_PRIVATE);
        return sharedPreferences.getString("io.dranetec.lib:SharedPreferenceNotificationIntentClassName", null);
    }

    private void stopForeground() {
        HTLog.i(mTag, "Stopping foreground");
        // true removes the foreground notification as well as leaving the foreground state.
        stopForeground(true);
    }

    // ---------------------------------
    //  Network Methods
    // ---------------------------------

    protected abstract String getURL();

    /**
     * Sends one location object to the subclass's URL; the overload below sends a batch as an
     * array through postLocations.
     */
    protected void postLocation(JSONObject locationsJSON, PostLocationCallback postLocationCallback) {
        String heartbeatURL = getURL();
        mHTTPClient.postLocation(heartbeatURL, locationsJSON, postLocationCallback);
    }

    protected void postLocation(JSONArray locationsJsonArray, PostLocationCallback postLocationCallback) {
        String heartbeatURL = getURL();
        mHTTPClient.postLocations(heartbeatURL, locationsJsonArray, postLocationCallback);
    }

    // Stop Location Service methods

    private void registerForBroadcastIntents() {
        registerForStopLocationServiceIntent();
    }

    private void unregisterForBroadcastIntents() {
        unregisterForStopLocationServiceIntent();
    }

    private void registerForStopLocationServiceIntent() {
        HTLog.i(mTag, "Register for Stop Location Services Intent");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getStopServicesIntentAction());

        mStopLocationServicesBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onStopLocationServices();
            }
        };

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(mStopLocationServicesBroadcastReceiver, intentFilter);
    }

    private void unregisterForStopLocationServiceIntent() {
        if (mStopLocationServicesBroadcastReceiver != null) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
            localBroadcastManager.unregisterReceiver(mStopLocationServicesBroadcastReceiver);
            mStopLocationServicesBroadcastReceiver = null;
        }
    }

    protected abstract void broadcastServiceEnded();
    protected abstract void broadcastServiceEndingFailed();

    /**
     * Scans the running services for a matching class name and returns false if none matches or if
     * anything throws. Integer.MAX_VALUE lifts the cap on how many entries are returned; on newer
     * platforms getRunningServices lists only the caller's own services.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        boolean isServiceRunning = false;
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    isServiceRunning = true;
                    break;
                }
            }
        } catch (Exception e) {
            HTLog.e(serviceClass.getSimpleName(), "Exception in isServiceRunning: " + e);
            e.printStackTrace();
        }
        return isServiceRunning;
    }

}
