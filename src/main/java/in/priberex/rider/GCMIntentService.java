/*
 * Receives push-messaging callbacks and sends each incoming message to the right driver screen. On
 * registration it stores the device id, which the login and cab selection requests later send as
 * reg_id. A message is acted on only while a driver record is stored. Its extras decide between
 * the cancellation screen and the ride request screen, and that screen is started directly from
 * the service.
 */
package in.priberex.rider;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.gson.Gson;

import in.priberex.rider.gcm.CommonUtilities;
import in.priberex.rider.pojo.Driver;
import in.priberex.rider.pojo.PassengerData;
import in.priberex.rider.utils.SharedPrefUtil;

public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        Log.d(TAG, "My GCM intent service intiated");
    }

    public static final String TAG = "GCMIntentService";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "GCM service created ");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.i(TAG, "GCM service started ");
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
        // Errors are passed to the shared display helper as a formatted string resource.
        CommonUtilities.displayMessage(context, getString(R.string.gcm_error, errorId));
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(TAG, "Received message" + intent);
        Log.i(TAG, "Extras "+ intent.getExtras());
        Driver data = SharedPrefUtil.getDriverData(context);
        // No screen opens without stored driver data, so messages that arrive while none is stored
        // are dropped.
        if (data != null) {
            generateNotification(context, intent);
        }

    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.e(TAG, "GCM Device registered: regId = " + registrationId);
        // An empty id is ignored, so a previously stored id is not overwritten.
        if (!TextUtils.isEmpty(registrationId)) {
            SharedPrefUtil.setKey_gcd_id(context, registrationId);
            Log.d(TAG, "GCM id saved in shared pref:" + registrationId);
        }
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device unregistered");

    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "Received deleted messages notification");
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.i(TAG, "Received recoverable error: " + errorId);
        // Returning the base result leaves the retry decision to the library.
        return super.onRecoverableError(context, errorId);
    }

    private void generateNotification(Context context, Intent intent) {
        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(icon, intent.getStringExtra("msg"), when);
        String title = context.getString(R.string.app_name);

        Intent notificationIntent;
        /*
         * If the notification is to notify the driver of a ride cancellation by passenger, navigate the driver to Cancel_By_Passenger activity
         */
        if (intent.getExtras().containsKey("notification_id")) {
            notificationIntent = new Intent(context, CancelByPassengerNotificationListenActivity.class);
        } else {
            /**
             * Else if the notification is for a ride request, navigate the driver to Trip_Accept/Deny activity
             */
            PassengerData passengerData = new PassengerData(intent.getExtras());
            Gson gson = new Gson();
            SharedPrefUtil.setPassenger(context, gson.toJson(passengerData));
            notificationIntent = new Intent(context, TripAcceptDenyActivity.class);
        }
        // Both target screens receive the full push extras under the key passanger_data.
        notificationIntent.putExtra("passanger_data", intent.getExtras());
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // NEW_TASK is needed because the activity is started from a service context rather than an
        // activity. NO_HISTORY and EXCLUDE_FROM_RECENTS keep the screen out of the back stack and
        // the recents list.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        notification.defaults |= Notification.DEFAULT_SOUND;
        context.startActivity(notificationIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
