package io.dranetec.lib.transmitter.service;

import io.dranetec.lib.transmitter.model.callback.ErrorCallback;

/**
 * Abstract Callback with extra method for success.
 *
 */

abstract class SDKControlsCallback extends ErrorCallback {

    /**
     * Adds a success hook carrying the controls to the error callback.
     */
    public abstract void onSuccess(SDKControls sdkControls);
}
