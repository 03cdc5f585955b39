/*
 * Callback for ending a trip: success delivers the resulting HTTrip, and error handling comes from
 * ErrorCallback.
 */
package io.dranetec.lib.transmitter.service;

import io.dranetec.lib.transmitter.model.HTTrip;
import io.dranetec.lib.transmitter.model.callback.ErrorCallback;

abstract class TripClientEndTripCallback extends ErrorCallback {
    public abstract void onSuccess(HTTrip trip);
}
