/*
 * Checks in a fixed order whether Play services are available, whether location is enabled and
 * whether fine location is granted. It returns an exception describing the first check that fails,
 * or null when all pass.
 */
package io.dranetec.lib.transmitter.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

class ValidationUtility {

    private static boolean isGPSEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsIsEnabled = false;
        // Both the GPS and the network providers must be on, which matches the high-accuracy
        // location mode the error message asks for.
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                gpsIsEnabled = true;
            }
        }
        return gpsIsEnabled;
    }

    private static boolean arePermissionsEnabled(Context context) {
        // Before API 23, permissions are granted at install time, so no runtime check is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
    }

    private static int getPlayServicesAvailability(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    /**
     * The exception is returned, not thrown. A settings problem gives IllegalArgumentException,
     * and a Play services or permission problem gives IllegalStateException.
     */
    public static Exception getValidationException(Context context) {
        Exception exception = null;
        int result = getPlayServicesAvailability(context);
        if (result != ConnectionResult.SUCCESS) {
            exception = new IllegalStateException("Cannot start trip. Please update play services");
        } else if (!isGPSEnabled(context)) {
            exception = new IllegalArgumentException("Please verify Location Settings. Have you enabled Location and set Location Mode to High Accuracy ?");
        } else if (!arePermissionsEnabled(context)) {
            exception = new IllegalStateException("Please verify permissions. Have you enabled the required permissions ?");
        }
        return exception;
    }
}
