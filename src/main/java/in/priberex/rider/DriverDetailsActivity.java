/*
 * Shows the stored driver's name, cab type with the cab chosen on the selection screen, email and
 * mobile number as read-only text.
 */
package in.priberex.rider;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import in.priberex.rider.pojo.Driver;
import in.priberex.rider.utils.SharedPrefUtil;

public class DriverDetailsActivity extends Activity {

	private TextView mTxtName;
	private TextView mTxtCabPlate;
	private TextView mTxtEmail;
	private TextView mTxtMobile;
	private Driver mDriver;

	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_driver_details);
		mContext = this;
		init();
	}

	private void init() {
		mDriver = SharedPrefUtil.getDriverData(mContext);
		mTxtName = (TextView) findViewById(R.id.txtName);
		mTxtCabPlate = (TextView) findViewById(R.id.txtCP);
		mTxtEmail = (TextView) findViewById(R.id.txtEmail);
		mTxtMobile = (TextView) findViewById(R.id.txtMobile);

		mTxtName.setText("Name :" + mDriver.getDriver_login());
		mTxtCabPlate.setText("Vehicle: "+mDriver.getCab_type() + "  "
				+ mDriver.getSelected_cab());
		mTxtEmail.setText("Email Id: "+ mDriver.getDriver_email());

		// A blank or whitespace-only contact number shows a not-available label in place of an
		// empty field.
		if (mDriver.getContact_no().trim().length()==0) {
			mTxtMobile.setText("Moabile: Not Available");
		} else {
			mTxtMobile.setText("Mobile: "+mDriver.getContact_no());
		}
	}
}
