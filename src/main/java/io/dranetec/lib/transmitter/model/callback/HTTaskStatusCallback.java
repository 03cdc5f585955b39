package io.dranetec.lib.transmitter.model.callback;

import io.dranetec.lib.common.model.HTTask;

/**
 * The flag tells the caller whether the task has already completed, alongside the task itself.
 */
public abstract class HTTaskStatusCallback extends ErrorCallback {

    //************************************************************************
    // abstract methods
    //************************************************************************

    abstract public void onSuccess(boolean isTaskCompleted, HTTask task);
}
