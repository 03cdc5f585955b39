package io.dranetec.lib.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Entry point for the library's account settings.
 */
public class DraneTec {

    /**
     * Name of the application meta-data entry (AndroidManifest.xml) that holds the publishable key.
     */
    public static final String PUBLISHABLE_KEY_META_DATA = "io.dranetec.lib.PublishableKey";

    /**
     * Returns the publishable key from the application's meta-data, or null when the app ships
     * none; requests are then sent without an Authorization header.
     */
    public static String getPublishableKey(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            return metaData != null ? metaData.getString(PUBLISHABLE_KEY_META_DATA) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
