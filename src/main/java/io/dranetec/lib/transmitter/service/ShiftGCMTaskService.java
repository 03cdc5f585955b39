/*
 * Subclasses GCMTaskService so that its task run intents carry the shift-specific action string.
 */
package io.dranetec.lib.transmitter.service;

public class ShiftGCMTaskService extends GCMTaskService {

    public static final String SHIFT_GCM_TASK_INTENT = "io.dranetec.lib:ShiftGCMTaskOnRunCalled";

    @Override
    protected String getGCMTaskIntentAction() {
        return SHIFT_GCM_TASK_INTENT;
    }

}
