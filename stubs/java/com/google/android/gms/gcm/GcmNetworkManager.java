// Stand-in for Google Play services' GcmNetworkManager, handed on to Android's AlarmManager: a
// periodic task is an inexact repeating alarm that starts its GcmTaskService (one task per
// service). The result onRunTask returns changes nothing: the alarm repeats anyway.
package com.google.android.gms.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class GcmNetworkManager {

    public static final int RESULT_SUCCESS = 0;

    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager(context.getApplicationContext());
    }

    /** Unless the task says to update the current one, a task already scheduled for its service stays. */
    public void schedule(PeriodicTask task) {
        Intent intent = new Intent(context, task.getService()).putExtra(GcmTaskService.EXTRA_TAG, task.getTag());
        if (!task.isUpdateCurrent()
                && PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_NO_CREATE) != null) {
            return;
        }
        PendingIntent operation = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        long periodMillis = task.getPeriod() * 1000;
        alarmManager().setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + periodMillis, periodMillis, operation);
    }

    public void cancelAllTasks(Class<? extends GcmTaskService> gcmTaskService) {
        PendingIntent operation = PendingIntent.getService(context, 0,
                new Intent(context, gcmTaskService), PendingIntent.FLAG_NO_CREATE);
        if (operation != null) {
            alarmManager().cancel(operation);
            operation.cancel();
        }
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
