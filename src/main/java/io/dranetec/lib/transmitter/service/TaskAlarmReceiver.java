/*
 * Subclasses AlarmReceiver so that its alarm intents carry the task-specific action string
 * constant.
 */
package io.dranetec.lib.transmitter.service;

public class TaskAlarmReceiver extends AlarmReceiver {

    public static final String TASK_ALARM_RECEIVER_INTENT = "io.dranetec.lib:TaskAlarmReceiverOnReceive";

    @Override
    protected String getAlarmReceiverIntentAction() {
        return TASK_ALARM_RECEIVER_INTENT;
    }

}
