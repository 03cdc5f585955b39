/*
 * Final screen after a non-parcel trip, where the driver goes back online. Tapping btnGoOnline
 * asks the server, through StatusUpdater, to set the cab status to IDLE. Only a successful reply
 * stores IDLE locally, starts BackgroundLocationService and returns to DriverMapActivity. On error
 * a non-null message is toasted and the screen stays open.
 */
package in.priberex.rider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import in.priberex.rider.api.APIResponseListener;
import in.priberex.rider.api.StatusUpdater;
import in.priberex.rider.utils.Constants;
import in.priberex.rider.utils.FireToast;
import in.priberex.rider.utils.SharedPrefUtil;
import in.intellifox.gps.BackgroundLocationService;

public class TripEndOfflineActivity extends Activity implements View.OnClickListener{
	private Context mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trip_end_offline);
		mContext=TripEndOfflineActivity.this;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnGoOnline:
			StatusUpdater.updateCabStatus(this, Constants.CAB_STATUS.IDLE.toString(), new APIResponseListener() {
				@Override public void onSuccess(Object response) {
					SharedPrefUtil.setCabStatus(mContext, Constants.CAB_STATUS.IDLE);
					Intent mapIntent = new Intent(mContext,DriverMapActivity.class);
					// CLEAR_TOP brings back an existing DriverMapActivity in the task and removes
					// the activities above it, instead of stacking a new copy.
					mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startService(new Intent(mContext, BackgroundLocationService.class));
					startActivity(mapIntent);
					finish();
				}
				
				@Override public void onError(String message) {
					if(message!=null)
					FireToast.makeToast(mContext, message);
				}
			});
			break;

		default:
			break;
		}
	}
}
