/*
 * A background task that makes sure the device has a GCM registration. It checks the device and
 * the manifest, reads the stored registration id, and asks GCM to register only when no id is
 * stored. It always returns null and ignores its parameters.
 */
package in.priberex.rider.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

public class RegisterGCM extends AsyncTask<String, String, String> {
	private Context context;

	public RegisterGCM(Context applicationContext) {
		this.context = applicationContext;

	}

	@Override
	protected String doInBackground(String... params) {
		
		try {
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
			final String regId = GCMRegistrar.getRegistrationId(context);
			Log.e("test", "GCM registered id:"+regId);
			if (TextUtils.isEmpty(regId)) {
				GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
			} else {
				 Log.e("test", "GCM Already registered");
			}

		} catch (RuntimeException e) {

			// A RuntimeException from the device or manifest checks is only printed, so the task
			// ends without registering.
			e.printStackTrace();
		}

		return null;

	}

}
