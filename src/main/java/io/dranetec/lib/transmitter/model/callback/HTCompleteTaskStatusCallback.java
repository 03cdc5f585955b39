/*
 * Callback for completing a task: onSuccess receives the completed task's ID, and failures arrive
 * through the inherited onError.
 */
package io.dranetec.lib.transmitter.model.callback;

public abstract class HTCompleteTaskStatusCallback extends ErrorCallback {

    //************************************************************************
    // abstract methods
    //************************************************************************

    abstract public void onSuccess(String taskID);
}
