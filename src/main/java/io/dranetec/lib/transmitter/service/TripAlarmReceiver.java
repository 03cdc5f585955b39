/*
 * Alarm receiver whose only customization is the intent action it answers to, also public as
 * TRIP_ALARM_RECEIVER_INTENT.
 */
package io.dranetec.lib.transmitter.service;

public class TripAlarmReceiver extends AlarmReceiver {

    public static final String TRIP_ALARM_RECEIVER_INTENT = "io.dranetec.lib:TripAlarmReceiverOnReceive";

    @Override
    protected String getAlarmReceiverIntentAction() {
        return TRIP_ALARM_RECEIVER_INTENT;
    }
}
