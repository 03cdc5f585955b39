/*
 * Callback for shift requests: onSuccess receives the resulting HTShift, and failures come through
 * the onError inherited from ErrorCallback.
 */
package io.dranetec.lib.transmitter.model.callback;

import io.dranetec.lib.transmitter.model.HTShift;

public abstract class HTShiftStatusCallback extends ErrorCallback {

    //************************************************************************
    // abstract methods
    //************************************************************************

    abstract public void onSuccess(HTShift shift);
}
