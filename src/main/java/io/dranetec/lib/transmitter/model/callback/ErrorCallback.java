/*
 * Base class for result callbacks: subclasses add their own onSuccess, and failures arrive through
 * the shared onError as an Exception.
 */
package io.dranetec.lib.transmitter.model.callback;

public abstract class ErrorCallback {

    //************************************************************************
    // abstract methods
    //************************************************************************

    abstract public void onError(Exception error);
}
