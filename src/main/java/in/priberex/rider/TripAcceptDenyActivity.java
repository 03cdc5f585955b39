/*
 * Presents an incoming ride request and waits for the driver to take it or let it go. Setup loads
 * the passenger from shared preferences, marks the stored location on the map, fills the text
 * views and starts an alarm, a 30-second vibration and a 30-second countdown. A tap anywhere on
 * the map accepts: alerts stop, any active tracking trip is ended, and a new one is started with
 * the pickup and drop task ids. The trip is then marked ACCEPT and the cab DISPATCHED on the
 * server before the driver map opens. The deny button, or the countdown running out, posts REJECT
 * and returns to the driver map with the cab IDLE.
 */
package in.priberex.rider;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import in.priberex.rider.api.APIResponseListener;
import in.priberex.rider.api.StatusUpdater;
import in.priberex.rider.pojo.PassengerData;
import in.priberex.rider.utils.Constants;
import in.priberex.rider.utils.FireToast;
import in.priberex.rider.utils.SharedPrefUtil;

import io.dranetec.lib.transmitter.model.HTTrip;
import io.dranetec.lib.transmitter.model.HTTripParams;
import io.dranetec.lib.transmitter.model.HTTripParamsBuilder;
import io.dranetec.lib.transmitter.model.callback.HTTripStatusCallback;
import io.dranetec.lib.transmitter.service.HTTransmitterService;

import java.util.ArrayList;

/**
 * Trip Accept dialog
 * 
 */
public class TripAcceptDenyActivity extends Activity implements View.OnClickListener {

	private String TAG = this.getClass().getSimpleName();
	private Context mContext;

	/**
	 * Map taken synchronously from the map fragment in setMap; its click listener is the accept
	 * control.
	 */
	private GoogleMap mMapView;

	private TextView mTxtPassengerDetails;
	private TextView mTxtETA;
	private TextView mTxtRatings;
	private TextView mTxtDestination;
	private TextView mTxtTimer;
	private RelativeLayout relAcceptDeny;
	/**
	 * Loaded once in init and handed to DriverMapActivity after a successful accept; acceptTrip
	 * reads the task ids from preferences again instead.
	 */
	private PassengerData mPassengerData;
	/**
	 * Alarm started in init and released by deny, accept or onStop.
	 */
	private MediaPlayer mMediaPlayer;
	private Vibrator mVibrator;
	/**
	 * Shown on the map tap and dismissed by whichever callback ends the accept chain.
	 */
	private ProgressDialog acceptTripProgressDialog;


	/**
	 * Set in accept() before any asynchronous step, so further map taps cannot start a second
	 * accept. A failed tracking step clears it again, so the driver can tap once more.
	 */
	boolean tripAccepted = false;//if trip accepted make it true
	boolean tripAcceptInitiated = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trip_accept_deny);

		mContext = this;
		// init needs the content view set first, since it looks up the views and the map fragment.
		init();

	}

	private void init() {
		// getting id
		mTxtPassengerDetails = (TextView) findViewById(R.id.txtPassangeData);
		mTxtETA = (TextView) findViewById(R.id.txtETA);
		mTxtRatings = (TextView) findViewById(R.id.txtRatings);
		mTxtTimer = (TextView) findViewById(R.id.tvTimer);
		mTxtDestination = (TextView) findViewById(R.id.txtDestination);
		relAcceptDeny = (RelativeLayout) findViewById(R.id.relAcceptDeny);

		// The passenger must be loaded before locateMe and showPassengerData, which read it, and
		// setMap must run before locateMe, which adds the marker to the map.
		mPassengerData = SharedPrefUtil.getPassenger(mContext);
		setMap();

		locateMe();

		showPassengerData();

		mMediaPlayer = MediaPlayer.create(this, R.raw.alarm);
		mMediaPlayer.start();
		tripAccepted = false;

		// setting vibrator for 30 seconds
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Vibration length matches the 30000 ms countdown, so both end together unless accept or
		// deny cancels them first.
		mVibrator.vibrate(30000);
	}

	private void setMap() {
		mMapView = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
		mMapView.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		mMapView.setIndoorEnabled(true);

		// Any tap on the map counts as accepting. The progress dialog goes up before accept
		// because the rest of the accept chain finishes in network callbacks.
		mMapView.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng point) {
				tripAcceptInitiated = true;
				Log.i(TAG, "onMapClick() : " + tripAccepted);
				if(!tripAccepted) {
					acceptTripProgressDialog = new ProgressDialog(TripAcceptDenyActivity.this);
					acceptTripProgressDialog.setMessage("Accepting Trip, Please wait...");
					acceptTripProgressDialog.setIndeterminate(true);
					acceptTripProgressDialog.setCanceledOnTouchOutside(false);
					acceptTripProgressDialog.show();
					accept();
				}
				tripAcceptInitiated = false;
			}
		});
	}

	private void locateMe() {
		try {
			// Any exception in this block is only logged, leaving the remaining steps (icon,
			// background, marker, camera) undone.
			Location location = SharedPrefUtil.getLocation(mContext);
			// Coordinates are narrowed from double to float, which keeps roughly seven significant
			// digits.
			float lat = (float) location.getLatitude();
			float lon = (float) location.getLongitude();
			LatLng myLoc = new LatLng(lat, lon);
			MarkerOptions marker = new MarkerOptions().position(myLoc).title("Passenger");
			// Parcel trips, matched ignoring case, get the parcel icon; a null or any other trip
			// type gets the passenger icon.
			if (mPassengerData.getTrip_type() != null && mPassengerData.getTrip_type().equalsIgnoreCase("parcel")) {
				marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_parcel));
			} else {
				marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_passenger));
			}
			Log.d("Trip Type: ", mPassengerData.getTransaction_type());
			// Transaction type PW, matched ignoring case, selects the bg_accept background; every
			// other value selects the blue one.
			if (mPassengerData.getTransaction_type().equalsIgnoreCase("PW")) {
				relAcceptDeny.setBackgroundResource(R.drawable.bg_accept);
			} else {
				relAcceptDeny.setBackgroundResource(R.drawable.bg_accept_blue);
			}
			mMapView.addMarker(marker);
			mMapView.animateCamera(CameraUpdateFactory.newLatLngZoom(myLoc, 18.0f));
		} catch (Exception e) {
			Log.e("MyLocation", e.toString());
		}
	}

	@Override
	public void onClick(View v) {
		// Only the deny button is handled here; accepting goes through the map tap.
		switch (v.getId()) {

			case R.id.btnDeny:
				deny();
				break;
		}
	}

	private void deny() {
		// Reached from the deny button and from the countdown finishing. After a failed accept the
		// player is already released, so stop throws IllegalStateException, which is caught. Only
		// a successful REJECT update leaves the screen; on error a toast shows and the activity
		// stays.
		FireToast.makeToast(mContext, "You denied the tour");
		try {
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
				mMediaPlayer.release();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		if (mVibrator != null)
			mVibrator.cancel();
		StatusUpdater.updateTripStatus(mContext, Constants.TRIP_STATUS.REJECT.toString(), true, new APIResponseListener() {
			@Override
			public void onSuccess(Object response) {

				// Stopping the timer here keeps it from calling deny a second time after cancel()
				// has run, when the deny came from the button.
				countDownTimer.cancel();
				cancel();
			}

			@Override
			public void onError(String message) {
				FireToast.makeToast(mContext, message);
			}
		});

	}

	private void accept() {

		// Stopping the countdown first keeps onFinish from calling deny while the tracking and
		// server calls are pending.
		countDownTimer.cancel();

		try {
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
				mMediaPlayer.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mVibrator != null)
			mVibrator.cancel();
		tripAccepted = true;
		Log.i(TAG, "accept() : " + tripAccepted);

		// If there is an active trip already, end it
		HTTransmitterService transmitterService = HTTransmitterService.getInstance(TripAcceptDenyActivity.this);
		if (transmitterService.isTripActive()) {
			// The new trip starts only from the success callback of ending the old one, so the two
			// never overlap.
			transmitterService.endTrip(new HTTripStatusCallback() {
				@Override
				public void onSuccess(HTTrip htTrip) {
					TripAcceptDenyActivity.this.acceptTrip();
				}

				@Override
				public void onError(Exception e) {
					Log.d(TAG, "Dranetec - Failed to end previous trip.");
					FireToast.makeToast(getApplicationContext(), "Failed to end previous dranetec trip.");
					if (acceptTripProgressDialog != null) {
						acceptTripProgressDialog.dismiss();
					}
					// The driver may tap the map again, or the countdown denies the request.
					tripAccepted = false;
					// start() runs the timer from the full 30 seconds again, not from where it was
					// cancelled.
					countDownTimer.start();
				}
			});
		} else {
			acceptTrip();
		}
	}

	/**
	 * Accepts a new Dranetec trip
	 */
	private void acceptTrip() {
		// The stored driver id identifies the driver in the new tracking trip.
		String driverUid = SharedPrefUtil.getDriverData(mContext).getDid();
		HTTransmitterService transmitterService = HTTransmitterService.getInstance(TripAcceptDenyActivity.this);

		String pickupTaskId = SharedPrefUtil.getPassenger(TripAcceptDenyActivity.this).getPickup_task_id();
		String dropTaskId = SharedPrefUtil.getPassenger(TripAcceptDenyActivity.this).getDrop_task_id();

		// Pickup is added before drop, so the task list order is pickup then drop.
		ArrayList<String> taskList = new ArrayList<>();
		taskList.add(pickupTaskId);
		taskList.add(dropTaskId);

		Log.d(TAG, "Dranetec - Pickup Task Id: " + pickupTaskId + ", dropTaskId: " + dropTaskId);

		HTTripParamsBuilder htTripParamsBuilder = new HTTripParamsBuilder();
		HTTripParams htTripParams = htTripParamsBuilder.setDriverID(driverUid)
				.setTaskIDs(taskList)
				.createHTTripParams();
		// Each step starts from the previous step's success callback: tracking trip started, then
		// trip status ACCEPT, then cab status DISPATCHED. A failed tracking start lets the driver
		// tap again with a fresh countdown; a failed server update goes through cancel() instead,
		// with tripAccepted left true.
		transmitterService.startTrip(htTripParams,
				new HTTripStatusCallback() {
					@Override
					public void onError(Exception error) {
						Log.e(TAG, "Failed to start Dranetec trip.", error);
						FireToast.makeToast(getApplicationContext(), "Failed to start Dranetec trip.");
						if (acceptTripProgressDialog != null) {
							acceptTripProgressDialog.dismiss();
						}
						tripAccepted = false;
						countDownTimer.start();
					}

					@Override
					public void onSuccess(HTTrip trip) {
						Log.d(TAG, "Dranetec trip started successfully. Updating trip status now.");
						StatusUpdater.updateTripStatus(mContext, Constants.TRIP_STATUS.ACCEPT.toString(), true, new APIResponseListener() {
							@Override
							public void onSuccess(Object response) {

								StatusUpdater.updateCabStatus(mContext, Constants.CAB_STATUS.DISPATCHED.toString(), new APIResponseListener() {
									@Override
									public void onSuccess(Object response) {
										FireToast.makeToast(mContext, "You accepted the tour");
										// Local statuses are saved only after both server updates
										// succeed.
										SharedPrefUtil.setCabStatus(mContext, Constants.CAB_STATUS.DISPATCHED);
										SharedPrefUtil.setTripStatus(mContext, Constants.TRIP_STATUS.ACCEPT);
										Intent mapIntent = new Intent(mContext, DriverMapActivity.class);
										mapIntent.putExtra("passanger_data", mPassengerData);//putting passenger data in bundle
										// CLEAR_TOP reuses a DriverMapActivity already in the task
										// and closes the activities above it.
										mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(mapIntent);
										TripAcceptDenyActivity.this.finish(); //closing this activity
										if (acceptTripProgressDialog != null) {
											acceptTripProgressDialog.dismiss();
										}
									}

									@Override
									public void onError(String message) {
										FireToast.makeToast(mContext, message);
										cancel();//close this activity on error
										if (acceptTripProgressDialog != null) {
											acceptTripProgressDialog.dismiss();
										}
									}
								});
							}

							@Override
							public void onError(String message) {
								FireToast.makeToast(mContext, message);
								cancel();//close this activity on error
								if (acceptTripProgressDialog != null) {
									acceptTripProgressDialog.dismiss();
								}
							}
						});
					}
				});
	}

	private void cancel() {
		// Shared exit for a rejected request and for a failed server update: it sets the stored
		// cab status to IDLE and opens the driver map without passenger data.
		SharedPrefUtil.setCabStatus(mContext, Constants.CAB_STATUS.IDLE);
		Intent mapIntent = new Intent(mContext, DriverMapActivity.class);
		startActivity(mapIntent);
		TripAcceptDenyActivity.this.finish();
	}

	private void showPassengerData() {
		String passDetailsMsg = "Pickup request from " + mPassengerData.getPassenger_name() + "\nLocation : " + mPassengerData.getPick_point();
		mTxtPassengerDetails.setText(Html.fromHtml(passDetailsMsg));
		mTxtETA.setText(mPassengerData.getETA_time());
		mTxtRatings.setText(mPassengerData.getPassenger_ratings());
		// Without a destination, the text view keeps whatever the layout gave it.
		if (mPassengerData.getDest_point() != null) {
			mTxtDestination.setText("Destination: " + mPassengerData.getDest_point());
		}
		// The 30-second window starts once the details are on screen.
		countDownTimer.start();
	}

	/**
	 * Counts 30000 ms in 1000 ms steps; onTick shows whole seconds left, so 29400 ms shows 29. As
	 * a field initializer it exists before onCreate calls init, which starts it through
	 * showPassengerData.
	 */
	CountDownTimer countDownTimer = new CountDownTimer(30000, 1000) {

		public void onTick(long millisUntilFinished) {
			mTxtTimer.setText("" + millisUntilFinished / 1000);
		}

		public void onFinish() {
			deny();
		}
	};

	@Override
	protected void onStop() {
		// Leaving the screen silences the alarm and vibration, and the player is nulled so the
		// null checks in deny and accept skip it. The countdown is not stopped here, so it can
		// still reach deny while the activity is hidden.
		super.onStop();
		try {
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
			}
			mMediaPlayer = null;
			if (mVibrator != null)
				mVibrator.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
