package io.dranetec.lib.transmitter.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.HashMap;

/**
 * Battery state sent with each request, read from the sticky ACTION_BATTERY_CHANGED broadcast.
 */
class BatteryLevel {

    /**
     * Charge in percent, 0 to 100.
     */
    public static final String BATTERY_LEVEL_HEADER = "X-Battery-Level";

    private Context mContext;

    public BatteryLevel(Context context) {
        mContext = context;
    }

    /**
     * Empty when the battery state is not known.
     */
    public HashMap<String, String> getBatteryHeader() {
        HashMap<String, String> header = new HashMap<>();
        Intent battery = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level >= 0 && scale > 0) {
                header.put(BATTERY_LEVEL_HEADER, String.valueOf(level * 100 / scale));
            }
        }
        return header;
    }
}
