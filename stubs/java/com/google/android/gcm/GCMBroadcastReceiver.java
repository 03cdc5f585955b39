// Stand-in for the GCM client library's GCMBroadcastReceiver: hands each registration or message
// intent it receives to the app's intent service, <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClassName(context, GCMRegistrar.intentServiceClassName(context)));
    }
}
