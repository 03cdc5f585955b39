/*
 * On each broadcast, sends the cab status held in shared preferences to the server through
 * StatusUpdater and lets the reply decide what opens next. A reply whose trip_status is PENDING is
 * stored as the current passenger and opens the accept/deny screen. A CANCELLED reply opens the
 * cancellation screen only when it matches the stored trip. An error message of LOGOUT first
 * reports the cab OFFLINE and then sends the user to login; any other error sounds an alarm and
 * vibrates. mContext is set at the start of onReceive and read later by the callbacks and
 * playAlarmSound.
 */
package in.priberex.rider.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import in.priberex.rider.CancelByPassengerNotificationListenActivity;
import in.priberex.rider.LoginActivity;
import in.priberex.rider.R;
import in.priberex.rider.TripAcceptDenyActivity;
import in.priberex.rider.api.APIResponseListener;
import in.priberex.rider.api.StatusUpdater;
import in.priberex.rider.pojo.PassengerData;
import in.priberex.rider.utils.Constants;
import in.priberex.rider.utils.FireToast;
import in.priberex.rider.utils.SharedPrefUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CabLocationBGReceiver extends BroadcastReceiver {
    private String TAG = "CabLocationBGReceiver";
    /**
     * Context of the most recent broadcast, kept so the asynchronous callbacks and playAlarmSound
     * can use it; each onReceive overwrites it.
     */
    private Context mContext;

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            mContext = context;
            Log.d(TAG, "on receive");
            // Captured as a final string so the success callback checks the status that was
            // actually sent, not whatever is stored by the time the reply arrives.
            final String status = SharedPrefUtil.getCabStatus(context).toString();
            StatusUpdater.updateCabStatus(context, status, new APIResponseListener() {
                @Override
                public void onSuccess(Object response) {
                    Log.d(TAG, "CabLocationBGReceiver STATUS" + status + " RESPONSE" + response.toString() + " trip status" + SharedPrefUtil.getTripStatus(mContext).toString());
                    // The listener's response is treated as a JSONObject; a reply with no
                    // trip_status key leaves this callback without opening anything.
                    final JSONObject result = (JSONObject) response;
                    Intent resultIntent;
                    Log.d(TAG, "CabLocationBGReceiver Result : " + result);
                    try {
                        if (result.has("trip_status")) {
                            if (result.getString("trip_status").equalsIgnoreCase("PENDING")) {
                                Gson gson = new Gson();
                                // The whole response is parsed into PassengerData and serialised
                                // again, so only the fields PassengerData maps are kept in
                                // preferences for the accept/deny screen to read.
                                PassengerData passengerData = gson.fromJson(result.toString(), PassengerData.class);
                                SharedPrefUtil.setPassenger(context, gson.toJson(passengerData).toString());
                                resultIntent = new Intent(context, TripAcceptDenyActivity.class);
                                resultIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                // setFlags replaces the flags added on the two lines above, so the
                                // activity starts with only NEW_TASK and CLEAR_TOP; NEW_TASK is
                                // required because a receiver's context is not an activity.
                                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                context.startActivity(resultIntent);
                            } else if (result.getString("trip_status").equalsIgnoreCase("CANCELLED")) {
                                PassengerData passengerData = SharedPrefUtil.getPassenger(context);
                                // A cancellation is shown only when the cab is not idle and the
                                // cancelled trip_id equals the stored passenger's trip id
                                // (case-insensitive), so a cancel for another trip opens nothing.
                                if (status != Constants.CAB_STATUS.IDLE.toString() && passengerData.getTrip_id().equalsIgnoreCase(result.getString("trip_id"))) {
                                    Intent notificationIntent = new Intent(context, CancelByPassengerNotificationListenActivity.class);
                                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(notificationIntent);
                                }
                            }
                        }
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String message) {
                    // A null error message produces no toast, alarm or logout.
                    if (message != null) {
                        try {
                            FireToast.makeToast(context, message);
                            if (message.equalsIgnoreCase("LOGOUT")) {

                                // On LOGOUT the cab is reported OFFLINE first; the "finish"
                                // broadcast and the login screen follow only if that call
                                // succeeds, and a failed call does nothing.
                                StatusUpdater.updateCabStatus(context, Constants.CAB_STATUS.OFFLINE.toString(), new APIResponseListener() {
                                    @Override
                                    public void onSuccess(Object response) {
                                        context.sendBroadcast(new Intent("finish"));
                                        Intent loginIntent = new Intent(context, LoginActivity.class);
                                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        context.startActivity(loginIntent);
                                    }

                                    @Override
                                    public void onError(String message) {

                                    }
                                });
                            } else {
                                // Any other error only alerts a driver who is logged in and whose
                                // stored status is not OFFLINE.
                                if (SharedPrefUtil.getCabStatus(context) != Constants.CAB_STATUS.OFFLINE && SharedPrefUtil.isLogin(mContext)) {
                                    playAlarmSound();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Plays the raw notification sound once and vibrates for 1000 ms; the player releases itself
     * on completion. Any exception, such as from a failed player creation, is logged and the alert
     * is skipped.
     */
    private void playAlarmSound() {
        try {
            final MediaPlayer mp;
            mp = MediaPlayer.create(mContext, R.raw.notification);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
            final Vibrator vibe = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            vibe.vibrate(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
