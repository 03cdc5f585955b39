// Stand-in for Google Play services' activity recognition API. Android has no public activity
// detector to hand on to, so no update comes from here. An update is an intent sent to the
// caller's PendingIntent with the extras ActivityRecognitionResult names.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

public class ActivityRecognitionApi {

    ActivityRecognitionApi() {
    }

    public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis,
            PendingIntent callbackIntent) {
    }

    public void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
    }
}
