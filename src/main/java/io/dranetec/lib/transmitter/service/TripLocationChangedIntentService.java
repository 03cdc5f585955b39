/*
 * Location-changed intent service that gives its base class the trip action string, also exposed
 * publicly as TRIP_LOCATION_CHANGED_INTENT.
 */
package io.dranetec.lib.transmitter.service;

public class TripLocationChangedIntentService extends LocationChangedIntentService {

    public final static String TRIP_LOCATION_CHANGED_INTENT = "io.dranetec.lib:TripLocationChanged";

    @Override
    protected String getLocationChangedIntentAction() {
        return TRIP_LOCATION_CHANGED_INTENT;
    }
}
