/*
 * Receives activity-recognition results from Google Play services on the IntentService worker
 * thread, keeps only the most probable detected activity, and rebroadcasts it inside the app
 * through LocalBroadcastManager. The outgoing intent uses ACTIVITY_CHANGED_INTENT_ACTION. It
 * carries the activity as a short lowercase name under ACTIVITY_NAME_EXTRA_FIELD and its
 * confidence, an int from 0 to 100, under ACTIVITY_CONFIDENCE_EXTRA_FIELD. Listeners therefore
 * need no Play services types to read it.
 */
package io.dranetec.lib.transmitter.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

public class ActivityRecognitionIntentService extends IntentService {

    private static final String TAG = ActivityRecognitionIntentService.class.getSimpleName();

    public ActivityRecognitionIntentService() {
        super(TAG);
    }

    public static final String ACTIVITY_CHANGED_INTENT_ACTION = "io.dranetec.lib:ActivityRecognized";
    public static final String ACTIVITY_NAME_EXTRA_FIELD = "activity";
    public static final String ACTIVITY_CONFIDENCE_EXTRA_FIELD = "activityConfidence";

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents that carry no recognition result are ignored, so nothing is broadcast for them.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            DetectedActivity mostProbableActivity = result.getMostProbableActivity();
            broadcastIntent(mostProbableActivity);
        }
    }

    private void broadcastIntent(DetectedActivity detectedActivity) {
        Intent intent = new Intent(ACTIVITY_CHANGED_INTENT_ACTION);
        intent.putExtra(ACTIVITY_NAME_EXTRA_FIELD, getActivityName(detectedActivity));
        intent.putExtra(ACTIVITY_CONFIDENCE_EXTRA_FIELD, detectedActivity.getConfidence());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Get a human readable String of the activity
     *
     * @param detectedActivity the activity
     * @return the human readable string
     */
    private static String getActivityName(DetectedActivity detectedActivity) {
        // Any type not matched below, for example TILTING or WALKING, keeps this default. Only
        // ON_FOOT becomes "walking", so a WALKING result is reported as "unknown".
        String activityName = "unknown";

        switch (detectedActivity.getType()) {
            case DetectedActivity.IN_VEHICLE:
                activityName = "automotive";
                break;
            case DetectedActivity.ON_BICYCLE:
                activityName = "cycling";
                break;
            case DetectedActivity.ON_FOOT:
                activityName = "walking";
                break;
            case DetectedActivity.STILL:
                activityName = "stationary";
                break;
            case DetectedActivity.RUNNING:
                activityName = "running";
                break;
        }

        return activityName;
    }
}
