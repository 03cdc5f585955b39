// Stand-in for the GCM client library's GCMRegistrar. register gets an id from
// GoogleCloudMessaging and hands it to the app's intent service, <package>.GCMIntentService, in
// a registration intent (see GCMBaseIntentService), which stores it for getRegistrationId.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public final class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_SENDER_IDS = "senderIds";

    private GCMRegistrar() {
    }

    /** The stand-in push service needs nothing from the device. */
    public static void checkDevice(Context context) {
    }

    /** @throws IllegalStateException when the manifest does not declare the app's intent service */
    public static void checkManifest(Context context) {
        String serviceName = intentServiceClassName(context);
        try {
            context.getPackageManager().getServiceInfo(new ComponentName(context, serviceName), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define service " + serviceName);
        }
    }

    /** The stored registration id, or "" when there is none. */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        preferences(context).edit().putString(PROPERTY_SENDER_IDS, TextUtils.join(",", senderIds)).apply();
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
                .setClassName(context, intentServiceClassName(context));
        try {
            intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID,
                    GoogleCloudMessaging.getInstance(context).register(senderIds));
        } catch (IOException e) {
            intent.putExtra(GCMBaseIntentService.EXTRA_ERROR, GCMBaseIntentService.ERROR_SERVICE_NOT_AVAILABLE);
        }
        context.startService(intent);
    }

    /** Registers again with the sender ids of the last register call. */
    static void retryRegistration(Context context) {
        String senderIds = preferences(context).getString(PROPERTY_SENDER_IDS, "");
        register(context, TextUtils.split(senderIds, ","));
    }

    static void setRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString(PROPERTY_REG_ID, registrationId).apply();
    }

    static String intentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
