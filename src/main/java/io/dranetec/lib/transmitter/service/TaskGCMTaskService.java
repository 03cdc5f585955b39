/*
 * Subclasses GCMTaskService so that its task run intents carry the task-specific action string.
 */
package io.dranetec.lib.transmitter.service;

public class TaskGCMTaskService extends GCMTaskService {

    public static final String TASK_GCM_TASK_INTENT = "io.dranetec.lib:TaskGCMTaskOnRunCalled";

    @Override
    protected String getGCMTaskIntentAction() {
        return TASK_GCM_TASK_INTENT;
    }

}
