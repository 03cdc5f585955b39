/*
 * Receives a controls refresh outcome: shift ended, task ended, or new settings with restart
 * flags.
 */
package io.dranetec.lib.transmitter.service;

abstract class UpdateControlsCallback {

    public abstract void onControlsShiftEnded();

    public abstract void OnControlsTaskEnded();

    public abstract void OnControlsUpdate(boolean shouldRestartLocation, boolean shouldRestartPeriodicTask);

}
