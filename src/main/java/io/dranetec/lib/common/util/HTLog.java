/*
 * Passes each tag and message unchanged to android.util.Log at the matching level, so library
 * logging goes through one place.
 */
package io.dranetec.lib.common.util;

import android.util.Log;

/**
 * Library logging, written to the Android log.
 */
public class HTLog {

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Also writes the exception's stack trace.
     */
    public static void e(String tag, String msg, Exception e) {
        Log.e(tag, msg, e);
    }
}
