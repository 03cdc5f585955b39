/*
 * On any broadcast it receives, restarts the background services whose IDs are still stored in the
 * shared preferences file. TripService starts when a trip ID is stored, ShiftService when a driver
 * ID is stored, and TaskService when a task-service driver ID is stored. The three checks are
 * independent, so between zero and three services may start from one broadcast. This receiver only
 * reads those keys, so what restarts depends on whichever code writes and removes them.
 */
package io.dranetec.lib.transmitter.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import io.dranetec.lib.common.util.HTLog;
import io.dranetec.lib.transmitter.model.TransmitterConstants;

public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = BootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        HTLog.i(TAG, "Boot receiver on received");
        // Only a missing key, read back as null, skips starting the service.
        if (getTripID(context) != null) {
            HTLog.i(TAG, "Trip ID is not null. Starting trip service.");
            Intent service = new Intent(context, TripService.class);
            context.startService(service);
        }

        if (getDriverID(context) != null) {
            HTLog.i(TAG, "Driver ID is not null. Starting shift service.");
            Intent service = new Intent(context, ShiftService.class);
            context.startService(service);
        }

        if (getTaskServiceDriverID(context) != null) {
            HTLog.i(TAG, "Driver ID for Task Service is not null. Starting task service.");
            Intent service = new Intent(context, TaskService.class);
            context.startService(service);
        }
    }

    private String getTripID(Context context) {
        // All three lookups open the same private preferences file that ControlsManager also
        // reads.
        SharedPreferences prefs = context.getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
        return prefs.getString(TransmitterConstants.HT_SHARED_PREFERENCES_TRIP_ID_KEY, null);
    }

    private String getDriverID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
        return prefs.getString(TransmitterConstants.HT_SHARED_PREFERENCE_DRIVER_ID_KEY, null);
    }

    private String getTaskServiceDriverID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
        return prefs.getString(TransmitterConstants.HT_SHARED_PREFERENCE_TASK_SERVICE_DRIVER_ID_KEY, null);
    }
}
