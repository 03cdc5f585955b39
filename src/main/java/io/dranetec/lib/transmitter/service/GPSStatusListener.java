/*
 * Tracks from GPS status events whether the receiver has a satellite fix and reports this as a
 * provider name. It returns LocationManager.GPS_PROVIDER while a fix holds and "non_gps"
 * otherwise. The status is re-read from the constructor's LocationManager on every event. With a
 * null manager, every event is ignored and the provider stays "non_gps".
 */
package io.dranetec.lib.transmitter.service;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;

class GPSStatusListener implements GpsStatus.Listener {

    //************************************************************************
    // instance variables
    //************************************************************************

    private boolean gpsFix;
    private LocationManager locationManager;

    //************************************************************************
    // init
    //************************************************************************

    public GPSStatusListener(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    //************************************************************************
    // public interface
    //************************************************************************

    @Override
    public void onGpsStatusChanged(int event) {
        if (locationManager != null) {
            GpsStatus currentStatus = locationManager.getGpsStatus(null);
            switch (event) {
                case GpsStatus.GPS_EVENT_STARTED:
                    gpsFix = false;
                    break;

                case GpsStatus.GPS_EVENT_STOPPED:
                    gpsFix = false;
                    break;

                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    gpsFix = true;
                    break;
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    // A fix exists if any satellite was used in it
                    for (GpsSatellite gpsSatellite : currentStatus.getSatellites()) {
                        if (gpsSatellite.usedInFix()) {
                            gpsFix = true;
                            break;
                        }
                        // Reached only for a satellite that is not used in the fix. After the
                        // loop, gpsFix is true if any satellite was used and false otherwise. If
                        // the satellite list is empty, the loop body never runs and the previous
                        // value is kept.
                        gpsFix = false;
                    }
                    break;
                default:
                    gpsFix = false;
                    break;
            }
        }
    }

    public String getProvider() {
        return gpsFix ? LocationManager.GPS_PROVIDER : "non_gps";
    }
}
