package io.dranetec.lib.transmitter.service;

import io.dranetec.lib.transmitter.model.callback.ErrorCallback;

/**
 * Abstract Callback with extra method for success.
 *
 */

abstract class PostLocationCallback extends ErrorCallback {

    /**
     * Adds a success hook with no payload to the error callback.
     */
    public abstract void onPostLocationSuccess();
}
