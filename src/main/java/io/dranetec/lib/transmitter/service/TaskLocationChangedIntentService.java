/*
 * Subclasses LocationChangedIntentService, returning the task-specific action string for its
 * location change intents.
 */
package io.dranetec.lib.transmitter.service;

public class TaskLocationChangedIntentService extends LocationChangedIntentService {

    public static final String TASK_LOCATION_CHANGED_INTENT = "io.dranetec.lib:TaskLocationChanged";

    @Override
    protected String getLocationChangedIntentAction() {
        return TASK_LOCATION_CHANGED_INTENT;
    }

}
