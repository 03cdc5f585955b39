package io.dranetec.lib.transmitter.model.callback;

import io.dranetec.lib.common.model.HTTask;

/**
 * The flag tells the caller whether the start was only queued offline; the task is then null.
 */
public abstract class HTTaskStatusCallback extends ErrorCallback {

    //************************************************************************
    // abstract methods
    //************************************************************************

    abstract public void onSuccess(boolean isOffline, HTTask task);
}
