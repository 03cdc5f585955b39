/*
 * Signs a driver in and starts the background work that depends on being signed in. Credentials go
 * to the server in a LOGIN request. A verified reply stores the driver data, marks the cab IDLE
 * and the session as logged in, starts the location service and schedulers, then moves on to cab
 * selection. Every resume rechecks that GPS is enabled and points to the settings screen if it is
 * not. Server errors and unverified accounts only show a dialog and keep the driver here.
 */
package in.priberex.rider;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import in.priberex.rider.api.APICallTaskForPost;
import in.priberex.rider.api.APIResponseListener;
import in.priberex.rider.api.CabSchedulerTask;
import in.priberex.rider.utils.Constants;
import in.priberex.rider.utils.FireToast;
import in.priberex.rider.utils.IOUtils;
import in.priberex.rider.utils.SharedPrefUtil;
import in.intellifox.gps.BackgroundLocationService;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "LoginActivity";
	private EditText mEdtUserId;
	private EditText mEdtPassword;
	private CheckBox mChkShowPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		init();
	}

	private void init() {
		mEdtUserId = (EditText) findViewById(R.id.edtEmailId);
		mEdtPassword = (EditText) findViewById(R.id.edtPassowrd);

		mChkShowPassword = (CheckBox) findViewById(R.id.chkShowPassword);
		mChkShowPassword
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checked switches to plain text so the password is visible; unchecked
						// restores the masked password input type.
						if (isChecked)
							mEdtPassword
									.setInputType(InputType.TYPE_CLASS_TEXT);
						else
							mEdtPassword.setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					}
				});

		mEdtPassword
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						// The keyboard's done key submits the same way as the login button; any
						// other action returns false so default handling still runs.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							doLogin();
							handled = true;
						}
						return handled;
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Because the check runs on every resume, returning from settings without enabling GPS
		// brings the prompt back.
		checkLocationService();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLogin:
			doLogin();
			break;

		default:
			break;
		}

	}

	APIResponseListener apiListenerLogin = new APIResponseListener() {

		@Override
		public void onSuccess(Object response) {
			JSONObject result = (JSONObject) response;
			try {
				JSONObject data = result.getJSONObject("DATA");
				// Only a driver_verification of 1 lets login proceed; any other value shows the
				// verification dialog and stores nothing.
				if (data.getString("driver_verification").equalsIgnoreCase("1")) {
					FireToast.makeToast(LoginActivity.this,
							result.getString("MSG"));
					// Driver data must be stored before cab selection opens, because that screen
					// reads the allotted cabs from it.
					SharedPrefUtil.setDriverData(LoginActivity.this, data);
					SharedPrefUtil.setCabStatus(LoginActivity.this,
							Constants.CAB_STATUS.IDLE);
					SharedPrefUtil.setIsLogin(LoginActivity.this, true);

					startService(new Intent(LoginActivity.this,
							BackgroundLocationService.class));

					// The schedulers get the application context, so they hold no reference to
					// this activity, which finishes just below.
					CabSchedulerTask.setHistoryInsertTask(getApplicationContext());
					CabSchedulerTask.setHistoryUpdateTask(getApplicationContext());
					CabSchedulerTask.setCABLocationInBG(getApplicationContext());

					startActivity(new Intent(LoginActivity.this,
							CabSelectionActivity.class));
					finish();
				} else {
					dialogNotVerifiedUser();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onError(String message) {
			Log.e(TAG, message);
			AlertDialog.Builder builder = new AlertDialog.Builder(
					LoginActivity.this);
			builder.setTitle("Login error");
			builder.setMessage(message);
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.show();
		}

	};

	private void doLogin() {
		String userid = mEdtUserId.getText().toString().trim();
		String password = mEdtPassword.getText().toString().trim();

		// Both fields are trimmed first, so whitespace-only input counts as empty and no request
		// is sent.
		if (userid.length() == 0 || password.length() == 0) {
			FireToast.makeToast(LoginActivity.this,
					"Login id and password must be entered...");
		} else {
			JSONObject object = new JSONObject();
			try {
				object.put("method", "LOGIN");
				JSONObject objData = new JSONObject();
				objData.put("username", userid);
				objData.put("password", password);
				// reg_id is the push registration id that GCMIntentService saves when it
				// registers.
				objData.put("reg_id",
						SharedPrefUtil.getKey_gcd_id(LoginActivity.this));
				String imei = IOUtils.getIMEI(LoginActivity.this);
				// When no IMEI is available, the hardware serial is sent in its place.
				if (imei == null) {
					imei = Build.SERIAL;
				}
				objData.put("imei", imei);

				object.put("data", objData);
				APICallTaskForPost apiCallTask = new APICallTaskForPost(
						LoginActivity.this, apiListenerLogin, null, true,
						object);
				apiCallTask.execute(Constants.BASE_URL);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void dialogNotVerifiedUser() {
		AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
		builder.setTitle("Verification error");
		builder.setMessage("Please verify user account");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	private void checkLocationService() {
		DialogInterface.OnClickListener dialogClickListener_enableGPS = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final Intent intent = new Intent(
						Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			}
		};
		final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			AlertDialog.Builder builder_enableGPS = new AlertDialog.Builder(LoginActivity.this);
			// The GPS prompt cannot be dismissed; its only button opens the location settings
			// screen.
			builder_enableGPS.setCancelable(false);
			builder_enableGPS.setMessage("Please Enable your GPS setting")
					.setPositiveButton("Ok", dialogClickListener_enableGPS).show();
		}
	}
}
