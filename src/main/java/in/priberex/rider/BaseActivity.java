/*
 * Screens built on this class register one receiver for the "finish" action in onCreate and drop
 * it in onDestroy, so a single broadcast closes each of them that is open.
 */
package in.priberex.rider;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * Closes the screen on the "finish" broadcast sent at logout.
 */
public class BaseActivity extends Activity {

	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver must be registered here and unregistered in onDestroy as a pair; moving
		// only one of the two calls would leak it or unregister a receiver that was never
		// registered.
		registerReceiver(finishReceiver, new IntentFilter("finish"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(finishReceiver);
	}
}
