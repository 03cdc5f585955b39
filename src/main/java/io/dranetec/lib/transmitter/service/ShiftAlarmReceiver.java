/*
 * Subclasses AlarmReceiver so that its alarm intents carry the shift-specific action string
 * constant.
 */
package io.dranetec.lib.transmitter.service;

public class ShiftAlarmReceiver extends AlarmReceiver {

    public static final String SHIFT_ALARM_RECEIVER_INTENT = "io.dranetec.lib:ShiftAlarmReceiverOnReceive";

    @Override
    protected String getAlarmReceiverIntentAction() {
        return SHIFT_ALARM_RECEIVER_INTENT;
    }

}
