/*
 * Decides where the app goes at launch. onStart first makes sure five runtime permissions are
 * granted on API levels above Lollipop. When some are missing, it requests them and waits for
 * onRequestPermissionsResult, which either resumes routing or asks again. redirectToNextActivity
 * then picks one target: cloud messaging registration when no registration id is stored, the
 * driver map when logged in, the offline trip-end screen when the offline flag is set, or else the
 * login screen. Registration runs in RegisterTask, which shares gcm, cloudRegId and progressDialog
 * with the activity and opens the login screen when it finishes; onDestroy cancels it.
 */
package in.priberex.rider;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import in.priberex.rider.api.APIResponseListener;
import in.priberex.rider.utils.SharedPrefUtil;
import in.intellifox.gps.BackgroundLocationService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity{

	private Context mContext;
	public static final String TAG="SplashActivity";

	/**
	 * Cloud messaging client, set in getCloudID and again in RegisterTask if still null;
	 * RegisterTask calls its blocking register method off the main thread.
	 */
	private GoogleCloudMessaging gcm;
	/**
	 * Registration id as read from shared preferences, or as returned by the background
	 * registration, which also writes it back to preferences.
	 */
	private String cloudRegId;
	/**
	 * Kept so onDestroy can cancel a registration still in flight.
	 */
	private RegisterTask registerTask;

	//Runtime permissions variable
	private String IMEI;
	private boolean permissionGrantedForLocation;
	private boolean permissionGrantedForContacts;
	/**
	 * Request code passed to requestPermissions; onRequestPermissionsResult acts only on this code
	 * and ignores any other.
	 */
	public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
	private boolean permissionGrantedForPhoneState = false;
	private View view;
	/**
	 * Created by RegisterTask.onPreExecute and stays null when no registration ran, hence the null
	 * check in onDestroy.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Shows a server reply as a long toast: on success the MSG string of the JSON reply, on error
	 * the message passed in. A reply without MSG throws JSONException, which is printed, and no
	 * toast appears.
	 */
	APIResponseListener apiResponseListener = new APIResponseListener() {
		@Override
		public void onSuccess(Object response) {
			JSONObject json = (JSONObject)response;
			try {
				Toast toast = Toast.makeText(getApplicationContext(), json.getString("MSG"), Toast.LENGTH_LONG);
				toast.show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(String message) {
			Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
			toast.show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept as the context later passed to redirectToNextActivity. The window feature request
		// below must come before setContentView, which would otherwise throw.
		mContext=this;
		// Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Remove notification bar
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		//setting layout to splash
		setContentView(R.layout.activity_splash);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "Inside onstart");
		// SDK_INT above LOLLIPOP admits API 22 and up. A false result from
		// checkAndRequestPermissions means a system request is showing, and routing waits for
		// onRequestPermissionsResult; true means all five permissions are held and routing goes
		// ahead at once.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
			Log.d(TAG, "Device :  marshmallow, request for permission first");
			if(checkAndRequestPermissions()) {
				redirectToNextActivity(mContext);
			}
		} else{
			redirectToNextActivity(mContext);
		}
	}

	/**
	 * Reached from redirectToNextActivity only when the stored id is empty, so the registration
	 * branch is the one normally taken: RegisterTask shows a progress dialog, registers in the
	 * background and then opens LoginActivity. The else branch opens LoginActivity straight away.
	 * Any exception is only logged, leaving the splash screen showing.
	 */
	private String getCloudID(){
		try {
			gcm = GoogleCloudMessaging.getInstance(this);
			cloudRegId = SharedPrefUtil.getKey_gcd_id(this);
			if (cloudRegId.isEmpty()) {
				Log.e(TAG,"Cloud ID not available in Shared pref->Now Getting ID : ");
				registerTask = new RegisterTask();
				registerTask.execute(null, null, null);
			}
			else{
				Log.e(TAG,"Cloud ID available in Shared pref "+cloudRegId);
				startActivity(new Intent(SplashActivity.this, LoginActivity.class));
				finish();
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
		return null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A cancelled AsyncTask skips onPostExecute, so a finished task cannot start LoginActivity
		// from a destroyed activity, and its progress dialog is dismissed here instead.
		if (registerTask != null) {
			registerTask.cancel(true);
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Checks run in a fixed order and the first match wins, so a missing registration id sends the
	 * user through registration and then LoginActivity even when the login flag is set. Example:
	 * id stored, isLogin false, isOffline true gives TripEndOfflineActivity. Each target branch
	 * calls finish so the splash screen leaves the back stack; a null context does nothing.
	 */
	public void redirectToNextActivity(Context context) {
		Log.d(TAG, "Go forward"+context);
		if (context != null) {

			if (TextUtils.isEmpty(SharedPrefUtil.getKey_gcd_id(this))) {
				cloudRegId = getCloudID();
			} else if (SharedPrefUtil.isLogin(context)) {
				// The location service is started only in this branch, before the driver map
				// opens.
				startService(new Intent(this, BackgroundLocationService.class));
				startActivity(new Intent(SplashActivity.this, DriverMapActivity.class));
				finish();
			}  else if (SharedPrefUtil.isOffline(context)) {
				startService(new Intent(this, TripEndOfflineActivity.class));
				startActivity(new Intent(SplashActivity.this, TripEndOfflineActivity.class));
				finish();
			}else {
				Log.d(TAG, "All permissions provided by user");
				startActivity(new Intent(SplashActivity.this, LoginActivity.class));
				finish();
			}
		}
	}

	/*Method to check and request the runtime permissions*/
	private boolean checkAndRequestPermissions() {

		// Builds a list of just the permissions not yet granted and requests them in one system
		// dialog. Example: location and contacts denied, the other three granted, gives a two-item
		// request and a false result. Returns true only when all five are already granted.
		int locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		int phoneStatePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
		int contactsPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
		int writeStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int readStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

		List<String> listPermissionsNeeded = new ArrayList<>();

		if (locationPermission != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (phoneStatePermission != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
		}
		if (contactsPermission != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);
		}
		if (writeStoragePermission != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (readStoragePermission != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}

		Log.d(TAG,"List permissions : "+listPermissionsNeeded.size());
		if (!listPermissionsNeeded.isEmpty())
		{
			ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),REQUEST_ID_MULTIPLE_PERMISSIONS);
			// False tells onStart not to route yet; routing resumes from the permission callback.
			return false;
		}
		return true;
	}

	/*Method to get callback from checking runtime permissions*/
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {

		// Routes onward only when all five permissions end up granted. An empty grantResults, as
		// when the request is interrupted, does nothing and the splash screen stays.
		Log.d(TAG,"Permission callback called-------");
		switch (requestCode)
		{
			case REQUEST_ID_MULTIPLE_PERMISSIONS: {
				// The map starts with all five marked granted, so permissions already held and
				// left out of the request still pass the check below. Example: request [location,
				// contacts] with results [GRANTED, DENIED] makes contacts DENIED, and the else
				// branch runs.
				Map<String, Integer> perms = new HashMap<>();
				perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
				if (grantResults.length > 0) {
					for (int i = 0; i < permissions.length; i++)
						perms.put(permissions[i], grantResults[i]);
					if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
							&& perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
							&& perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
							&& perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
							&& perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

						Log.d(TAG, "sms, location, contacts, phone services permission granted");
						Log.d(TAG, "mCONTEXT : " + mContext);
						redirectToNextActivity(mContext);
					} else {
						Log.d(TAG, "Some permissions are not granted ask again ");
						// shouldShowRequestPermissionRationale is false for a permission that is
						// granted or was denied with never ask again. When it is false for all
						// five, the user is only told by toast to use settings; if any one is
						// true, the explaining dialog is shown instead.
						if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION) &&
								!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE) &&
								!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS) &&
								!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
								!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
							Toast.makeText(this, "Go to settings and enable permissions for Hey Taxi", Toast.LENGTH_LONG).show();
						}
						//permission is denied (this is the first time, when "never ask again" is not checked) so ask again explaining the usage of permission
						else {
							showDialogOK("Location, Phone, Contacts and Storage Services Permission required for this app",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											switch (which) {
												case DialogInterface.BUTTON_POSITIVE:
													// Requests only the permissions still missing; its
													// return value is ignored because this callback runs
													// again with the new results.
													checkAndRequestPermissions();
													break;
												case DialogInterface.BUTTON_NEGATIVE:
													// Cancel finishes the activity without routing
													// anywhere.
													finish();
													Log.d(TAG, "Permission not provided by user");
													break;
											}
										}
									});
						}
					}
				}
			}
		}
	}

	/*Dialog for runtime permissions*/
	private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
		// Both buttons share one listener, which tells them apart by the which argument,
		// BUTTON_POSITIVE or BUTTON_NEGATIVE.
		new AlertDialog.Builder(SplashActivity.this)
				.setMessage(message)
				.setPositiveButton("OK", okListener)
				.setNegativeButton("Cancel", okListener)
				.create()
				.show();
	}

	/**
	 * Registers the device for cloud messaging off the main thread. onPreExecute and onPostExecute
	 * run on the main thread around doInBackground, so the dialog is up before the blocking call
	 * and taken down after it.
	 */
	class RegisterTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(SplashActivity.this);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage("Please wait...Registering your device");
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (gcm == null) {
					gcm = GoogleCloudMessaging.getInstance(SplashActivity.this);
				}
				// Blocking network call. On IOException nothing is stored, so the preference stays
				// empty and the next launch registers again.
				cloudRegId = gcm.register("YOUR_GCM_SENDER_ID");
				Log.d(TAG, "########################################");
				Log.d(TAG, "Current Device's Registration ID is: "	+ cloudRegId);
				Log.d(TAG, "########################################");
				SharedPrefUtil.setKey_gcd_id(SplashActivity.this, cloudRegId);
			} catch (IOException ex) {
				Log.e(TAG, ex.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs after a failed registration too, so the user still reaches LoginActivity.
			progressDialog.cancel();
			Log.e(TAG,"Registrering Device end");
			startActivity(new Intent(SplashActivity.this, LoginActivity.class));
			finish();
		}
	}
}
