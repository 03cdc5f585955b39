/*
 * Receives Play services location results on the IntentService worker thread and rebroadcasts the
 * most recent Location inside the app under LOCATION_EXTRA_FIELD, using an action each subclass
 * provides.
 */
package io.dranetec.lib.transmitter.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.LocationResult;

import io.dranetec.lib.common.util.HTLog;

abstract class LocationChangedIntentService extends IntentService {

    private static final String TAG = LocationChangedIntentService.class.getSimpleName();

    public LocationChangedIntentService() {
        super(TAG);
    }

    public static String LOCATION_EXTRA_FIELD = "location";

    protected abstract String getLocationChangedIntentAction();

    @Override
    protected void onHandleIntent(Intent intent) {
        if (LocationResult.hasResult(intent)) {
            LocationResult locResult = LocationResult.extractResult(intent);
            Location location = locResult.getLastLocation();
            // getLastLocation() may return null; in that case nothing is sent and nothing is
            // logged.
            if (location != null) {
                broadcastLocation(location);
            }
        } else {
            HTLog.e(TAG, "Location result has no result");
        }
    }

    private void broadcastLocation(Location location) {
        Intent intent = new Intent(getLocationChangedIntentAction());
        // Location is Parcelable, so receivers read it back with getParcelableExtra using this
        // same key.
        intent.putExtra(LOCATION_EXTRA_FIELD, location);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
