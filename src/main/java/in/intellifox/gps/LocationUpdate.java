package in.intellifox.gps;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import in.priberex.rider.receiver.CabLocationBGReceiver;

/**
 * While running, triggers CabLocationBGReceiver at once and then every INTERVAL ms, so the cab
 * status is reported and ride requests are picked up.
 */
public class LocationUpdate extends Service {

	/**
	 * A ride request waits at most this long before its 30 s accept screen opens; the driver map
	 * refreshes at the same pace.
	 */
	private static final long INTERVAL = 10000;
	private Handler mHandler = new Handler();

	private Runnable mReport = new Runnable() {
		@Override
		public void run() {
			sendBroadcast(new Intent(LocationUpdate.this, CabLocationBGReceiver.class));
			mHandler.postDelayed(this, INTERVAL);
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A further start request restarts the cycle instead of adding a second one.
		mHandler.removeCallbacks(mReport);
		mHandler.post(mReport);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(mReport);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
