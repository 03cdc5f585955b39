package io.dranetec.lib.transmitter.service;

import io.dranetec.lib.transmitter.model.callback.ErrorCallback;

/**
 * Unlike HTCompleteTaskStatusCallback, this package-private callback also reports whether the driver
 * is still live.
 */
abstract class ClientCompleteTaskCallback extends ErrorCallback {

    //************************************************************************
    // abstract methods
    //************************************************************************

    public abstract void onSuccess(String taskID, boolean isDriverLive);

}
