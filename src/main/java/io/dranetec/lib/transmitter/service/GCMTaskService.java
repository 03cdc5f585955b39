/*
 * Runs when GcmNetworkManager fires a scheduled task and turns it into a local broadcast whose
 * action the subclass supplies, so the actual work is done by whoever listens.
 */
package io.dranetec.lib.transmitter.service;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

abstract class GCMTaskService extends GcmTaskService {

    protected abstract String getGCMTaskIntentAction();

    @Override
    public int onRunTask(TaskParams taskParams) {
        Intent intent = new Intent(getGCMTaskIntentAction());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // Success is reported every time, so the scheduler does not reschedule the task.
        return GcmNetworkManager.RESULT_SUCCESS;
    }
}
