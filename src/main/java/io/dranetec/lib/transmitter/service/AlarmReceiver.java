/*
 * Relays any broadcast it receives as an empty local broadcast whose action the subclass supplies
 * through getAlarmReceiverIntentAction. The incoming intent's action and extras are not passed on.
 */
package io.dranetec.lib.transmitter.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

abstract class AlarmReceiver extends BroadcastReceiver {

    protected abstract String getAlarmReceiverIntentAction();

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent locIntent = new Intent(getAlarmReceiverIntentAction());
        LocalBroadcastManager.getInstance(context).sendBroadcast(locIntent);
    }
}
