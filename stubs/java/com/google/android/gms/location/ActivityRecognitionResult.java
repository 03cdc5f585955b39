// Stand-in for Google Play services' ActivityRecognitionResult. An activity update intent
// carries two int extras:
//   EXTRA_ACTIVITY_TYPE       "activity_type"       a DetectedActivity type
//   EXTRA_ACTIVITY_CONFIDENCE "activity_confidence" 0 to 100 (0 when missing)
package com.google.android.gms.location;

import android.content.Intent;

public final class ActivityRecognitionResult {

    public static final String EXTRA_ACTIVITY_TYPE = "activity_type";
    public static final String EXTRA_ACTIVITY_CONFIDENCE = "activity_confidence";

    private final DetectedActivity mostProbableActivity;

    private ActivityRecognitionResult(DetectedActivity mostProbableActivity) {
        this.mostProbableActivity = mostProbableActivity;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_ACTIVITY_TYPE);
    }

    /** Null when the intent carries no activity. */
    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        return new ActivityRecognitionResult(new DetectedActivity(
                intent.getIntExtra(EXTRA_ACTIVITY_TYPE, DetectedActivity.UNKNOWN),
                intent.getIntExtra(EXTRA_ACTIVITY_CONFIDENCE, 0)));
    }

    public DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }
}
