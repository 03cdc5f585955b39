/*
 * Callback for starting a lite trip: onSuccess receives the resulting HTLite with its tracking
 * URL, and failures come through the inherited onError.
 */
package io.dranetec.lib.transmitter.model.callback;

import io.dranetec.lib.transmitter.model.HTLite;

public abstract class HTLiteStatusCallback extends ErrorCallback {

    //************************************************************************
    // abstract methods
    //************************************************************************

    abstract public void onSuccess(HTLite trip);
}
