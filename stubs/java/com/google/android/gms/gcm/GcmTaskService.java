// Stand-in for Google Play services' GcmTaskService. GcmNetworkManager's alarm starts the service
// with the task's tag in the EXTRA_TAG ("tag") extra; each start runs onRunTask once, on the main
// thread, and the service stops when it has no more starts to run.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {

    public static final String EXTRA_TAG = "tag";

    public abstract int onRunTask(TaskParams params);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            onRunTask(new TaskParams(intent.getStringExtra(EXTRA_TAG)));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
