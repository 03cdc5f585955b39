package in.intellifox.gps;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import in.priberex.rider.utils.SharedPrefUtil;

/**
 * Takes the device's location updates from the GPS and network providers, stores each fix with
 * SharedPrefUtil.setLocation and sends the "location_changed" broadcast.
 */
public class BackgroundLocationService extends Service implements LocationListener {

	private static final String TAG = "BackgroundLocationService";
	/**
	 * Shortest time between two updates from one provider, in ms.
	 */
	private static final long MIN_TIME = 5000;
	private LocationManager mLocationManager;

	@Override
	public void onCreate() {
		super.onCreate();
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// The network provider goes first, so a stored GPS fix is the one kept at start.
		String[] providers = { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER };
		for (String provider : providers) {
			if (mLocationManager.getAllProviders().contains(provider)) {
				try {
					Location last = mLocationManager.getLastKnownLocation(provider);
					if (last != null) {
						onLocationChanged(last);
					}
					mLocationManager.requestLocationUpdates(provider, MIN_TIME, 0, this);
				} catch (SecurityException e) {
					Log.e(TAG, e.toString());
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG, "location " + location.getLatitude() + "," + location.getLongitude());
		SharedPrefUtil.setLocation(this, location);
		sendBroadcast(new Intent("location_changed"));
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mLocationManager.removeUpdates(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
