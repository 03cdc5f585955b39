/*
 * Callback for trip requests, including ending a lite trip: onSuccess is handed the HTTrip result,
 * and failures go to the inherited onError.
 */
package io.dranetec.lib.transmitter.model.callback;

import io.dranetec.lib.transmitter.model.HTTrip;

public abstract class HTTripStatusCallback extends ErrorCallback {

    //************************************************************************
    // abstract methods
    //************************************************************************

    abstract public void onSuccess(HTTrip trip);
}
