/*
 * Handles a passenger's cancellation push. It ends any trip the transmitter service still has
 * running, resets the stored cab status to IDLE, and shows a dialog whose OK button sends the
 * driver back to the map. Ending the trip is asynchronous and its result is only logged, so the
 * status reset and the dialog go ahead without waiting for it. An exception anywhere in this
 * sequence is logged, and the screen then shows no dialog.
 */
package in.priberex.rider;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import in.priberex.rider.pojo.PassengerData;
import in.priberex.rider.utils.Constants;
import in.priberex.rider.utils.SharedPrefUtil;

import io.dranetec.lib.transmitter.model.HTTrip;
import io.dranetec.lib.transmitter.model.callback.HTTripStatusCallback;
import io.dranetec.lib.transmitter.service.HTTransmitterService;

/**
 * Opened when a passenger cancels a ride. It ends any active DraneTec trip, resets the cab to
 * IDLE, and tells the driver before returning to the map.
 */
public class CancelByPassengerNotificationListenActivity extends Activity {
    public final static String TAG = "CancelByPassengerNotificationListenActivity";
    private PassengerData mPassengerData;

    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        setContentView(R.layout.activity_trip_cancel_by_passenger_notification_listen);
        try {
            /* 
             * Making sure any ongoing trip ends on Dranetec upon Cancel_By_Passenger notification
             */
            HTTransmitterService transmitterService = HTTransmitterService.getInstance(this);
            // endTrip is called only when a trip is active; both callbacks just log the outcome.
            if (transmitterService.isTripActive()) {
                transmitterService.endTrip(new HTTripStatusCallback() {
                    @Override
                    public void onSuccess(HTTrip htTrip) {
                        // successfully ended trip.
                        Log.d("CancelByPassenger", "Dranetec trip ended successfully.");
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.e("CancelByPassenger", "Failed to end dranetec trip.", e);
                    }
                });
            }

            // The stored status returns to IDLE whether or not ending the trip succeeds.
            SharedPrefUtil.setCabStatus(mContext, Constants.CAB_STATUS.IDLE);
            mPassengerData = SharedPrefUtil.getPassenger(mContext);

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("Cancel trip");
            builder.setMessage("Your trip is cancelled by the passenger!");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Finishing after starting the map keeps this screen out of the back stack.
                    Intent intent = new Intent(mContext, DriverMapActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
            builder.show();
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }
}
