package io.dranetec.lib.transmitter.service;

import android.os.Build;

import java.util.HashMap;

/**
 * Names the device a request comes from. Built without a Context, so it uses the hardware serial
 * number, which needs none.
 */
class DeviceID {

    public static final String DEVICE_ID_HEADER = "X-Device-ID";

    public HashMap<String, String> getDeviceHeader() {
        HashMap<String, String> header = new HashMap<>();
        header.put(DEVICE_ID_HEADER, Build.SERIAL);
        return header;
    }
}
