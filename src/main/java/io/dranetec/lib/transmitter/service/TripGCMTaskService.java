/*
 * GCM task service that differs from its base only in the intent action it reports,
 * TRIP_GCM_TASK_INTENT.
 */
package io.dranetec.lib.transmitter.service;

public class TripGCMTaskService extends GCMTaskService {
    public static final String TRIP_GCM_TASK_INTENT = "io.dranetec.lib:TripGCMTaskOnRunCalled";
    @Override
    protected String getGCMTaskIntentAction() {
        return TRIP_GCM_TASK_INTENT;
    }
}
