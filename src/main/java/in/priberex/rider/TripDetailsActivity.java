/*
 * Shows a trip receipt built from the Invoice passed in the launching intent, then walks the
 * driver through settling the invoice and rating the passenger. For cash trips the finish button
 * first posts INVOICE_STATUS, and the rating dialog appears only when that request answers. For
 * card trips the dialog appears at once. Submitting a rating posts RATE_PASSENGER. Only a
 * successful rating response moves on, to PODActivity for parcel trips or TripEndOfflineActivity
 * otherwise. The invoice listener calls ratingDialog.show(), so createRatingDialog must run before
 * any invoice request is sent.
 */
package in.priberex.rider;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import in.priberex.rider.api.APICallTaskForPost;
import in.priberex.rider.api.APIResponseListener;
import in.priberex.rider.pojo.Invoice;
import in.priberex.rider.pojo.PassengerData;
import in.priberex.rider.utils.Constants;
import in.priberex.rider.utils.FireToast;
import in.priberex.rider.utils.SharedPrefUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class TripDetailsActivity extends Activity implements View.OnClickListener {
	public static final String TAG = "TripDetailsActivity";
	private TextView mTxtBill,mtxtStartPoint,mTxtEndPoint,mTxtDistance,mTxtTime;
	private PassengerData mPassenger;
	private Invoice mInvoice;
	private Button btnOk,btnConvertToCash;
	private boolean isCash;
	/**
	 * invoiceStatus is sent as invoice_status in the invoice request, and rating holds the last
	 * submitted star value as text.
	 */
	private String invoiceStatus="PAID",rating;
	private RatingBar ratingBar;
	private Button btnRate;
	private Dialog ratingDialog;
	private Context mContext;
	private LinearLayout linMain;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trip_details);
		mContext=this;
		initializeViews();
	}
	private void initializeViews() {
		mPassenger=SharedPrefUtil.getPassenger(mContext);
		linMain=(LinearLayout) findViewById(R.id.linMain);
		mTxtBill=(TextView)findViewById(R.id.tvBill);
		mtxtStartPoint=(TextView)findViewById(R.id.tvStartPoint);
		mTxtEndPoint=(TextView)findViewById(R.id.tvEndPoint);
		mTxtDistance=(TextView)findViewById(R.id.tvDistance);
		mTxtTime=(TextView)findViewById(R.id.tvTime);
		btnOk=(Button)findViewById(R.id.btnFinish);
		btnConvertToCash=(Button)findViewById(R.id.btnConvertTOCash);
		// Requires the launching intent to carry an Invoice under the key "INVOICE"; if the intent
		// has no extras, getExtras() returns null and this line throws.
		mInvoice=(Invoice) getIntent().getExtras().get("INVOICE");
		mtxtStartPoint.setText("Start Point : "+mInvoice.getSTART_LOC());
		mTxtEndPoint.setText("End Point   : "+mInvoice.getEND_LOC());
		mTxtDistance.setText("Distance    : "+mInvoice.getDISTANCE());
		mTxtTime.setText("Time        : "+mInvoice.getDURATION());
		invoiceStatus="PAID";
		// The comparison ignores case, so "cash" and "CASH" both take the cash branch; any other
		// transaction type gets the card layout.
		isCash=mInvoice.getTRANSACTION_TYPE().equalsIgnoreCase("CASH");
		if(isCash){
			setTitle("Cash Trip Receipt");
			btnOk.setVisibility(View.VISIBLE);
			
			btnConvertToCash.setVisibility(View.GONE);
			changeColor();
			// Parcel cash trips show only the amount with an "OK" button, while other cash trips
			// also tell the driver to collect cash.
			if(mPassenger.getTrip_type().equalsIgnoreCase("parcel")){
				mTxtBill.setText("Rs. :"+mInvoice.getTOTAL_AMT());
				btnOk.setText("OK");
			}else{
			mTxtBill.setText("Rs. :"+mInvoice.getTOTAL_AMT()+"\nCollect Cash From Co-Rider");
			btnOk.setText("Cash Collected");
			}
		}
		else{
			
			setTitle("Credit Card Trip Receipt");

			mTxtBill.setText("Rs. :"+mInvoice.getTOTAL_AMT());
			btnOk.setText("Ok");
			btnOk.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Gives cash receipts a blue background and white route text; the bill text keeps its layout
	 * colour.
	 */
	private void changeColor() {
		linMain.setBackgroundColor(getResources().getColor(R.color.blue));
		mtxtStartPoint.setTextColor(getResources().getColor(R.color.white));
		mTxtEndPoint.setTextColor(getResources().getColor(R.color.white));
		mTxtDistance.setTextColor(getResources().getColor(R.color.white));
		mTxtTime.setTextColor(getResources().getColor(R.color.white));
		
	}
	@Override
	public void onClick(View v) {
		// Clicks are dispatched by view id; ids other than the two buttons are ignored.
		switch (v.getId()) {
		case R.id.btnFinish:
				// A new dialog is built on every click, so the show() calls in the listeners
				// always reach the most recent one.
				createRatingDialog();
				if(isCash)
				{
					// The rating dialog for cash trips is shown by apiResponseListenerInvoice once
					// the server answers, whether it succeeds or fails.
					sendInvoiceStatusToServer();
				}else{
					ratingDialog.show();
				}
			break;
		case R.id.btnConvertTOCash:
				// Built before the confirmation so the invoice listener has a dialog to show after
				// YES.
				createRatingDialog();
				AlertDialog.Builder builder=new AlertDialog.Builder(this);
				builder.setTitle("Change payment type");
				builder.setMessage("Do you wish to convert transaction type to cash?");
				   builder.setPositiveButton("YES",
					      new DialogInterface.OnClickListener() {
					          public void onClick(DialogInterface dialog, int which) {
					              sendInvoiceStatusToServer();
					              }
					          });
				   builder.setNegativeButton("NO",
						      new DialogInterface.OnClickListener() {
						          public void onClick(DialogInterface dialog, int which) {
						              dialog.dismiss();
						              }
						          });
				   builder.show();
			
			break;
		default:
			break;
		}
	}

	private void createRatingDialog() {
		ratingDialog = new Dialog(TripDetailsActivity.this);
		ratingDialog.setContentView(R.layout.dialog_rating);
		ratingBar = (RatingBar) ratingDialog.findViewById(R.id.ratingBar1);
		btnRate = (Button) ratingDialog.findViewById(R.id.btnRate);
		btnRate.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {
				// The float rating is turned into text by concatenation, so four stars becomes
				// "4.0".
				rating = "" + ratingBar.getRating();
				FireToast.makeToast(getApplicationContext(),
						"Rating " + rating + " Submitted");
				ratingDialog.dismiss();
				// The dialog is already dismissed, and navigation waits for
				// apiResponseListenerRating.onSuccess.
				sendRatingToServer(rating);
			}
		});
	} 

	/**
	 * Posts {"method":"INVOICE_STATUS","data":{trip_id, invoice_id, invoice_status}} to BASE_URL;
	 * if a JSONException occurs, the stack trace is printed and nothing is sent.
	 */
	private void sendInvoiceStatusToServer() {

		JSONObject object = new JSONObject();
		try {
			object.put("method", "INVOICE_STATUS");

			JSONObject objectData = new JSONObject();
			objectData.put("trip_id", mInvoice.getTRIP_ID());
			objectData.put("invoice_id", mInvoice.getINVOICE_ID());
			objectData.put("invoice_status", invoiceStatus);
			object.put("data", objectData);
			
			APICallTaskForPost apiCallTaskForPost = new APICallTaskForPost(
					TripDetailsActivity.this, apiResponseListenerInvoice, null, true,object);
			apiCallTaskForPost.execute(Constants.BASE_URL);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	APIResponseListener apiResponseListenerInvoice = new APIResponseListener() {
		@Override
		public void onSuccess(Object response) {
			JSONObject result = (JSONObject) response;
			try {
					// If the response has no "MSG" key, getString throws here, before show(), and
					// the catch branch toasts the exception without opening the rating dialog.
					FireToast.makeToast(getApplicationContext(),
							result.getString("MSG"));
					ratingDialog.show();
					Log.e(TAG, result.getString("MSG"));
				
			} catch (JSONException e) {
				FireToast.makeToast(getApplicationContext(),
						"Invoice Exception : " + e.toString());
				Log.e(TAG, e.toString());
			}

		}

		@Override
		public void onError(String message) {
			Log.e(TAG, message);
			FireToast.makeToast(getApplicationContext(), "Invoice error : "
					+ message);
			// The null check lets this callback run even when no dialog has been built.
			if(ratingDialog!=null)
			ratingDialog.show();
		}
	};

	/**
	 * Posts {"method":"RATE_PASSENGER","data":{trip_id, passenger_rate}}, with the rating as a
	 * string such as "4.0".
	 */
	private void sendRatingToServer(String rating) {

		JSONObject object = new JSONObject();
		try {
			object.put("method", "RATE_PASSENGER");

			JSONObject objectData = new JSONObject();
			objectData.put("trip_id", mInvoice.getTRIP_ID());
			objectData.put("passenger_rate", rating);
			object.put("data", objectData);
			APICallTaskForPost apiCallTaskForPost = new APICallTaskForPost(
					TripDetailsActivity.this, apiResponseListenerRating, null,
					true,object);
			apiCallTaskForPost.execute(Constants.BASE_URL);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	APIResponseListener apiResponseListenerRating = new APIResponseListener() {
		@Override
		public void onSuccess(Object response) {
			try {
				
				if(mPassenger.getTrip_type().equalsIgnoreCase("parcel")){
					Intent podIntent = new Intent(mContext,PODActivity.class);
					startActivity(podIntent);
				}else{
					Intent offlineIntent = new Intent(mContext,TripEndOfflineActivity.class);
					startActivity(offlineIntent);
				}
				// Closing the receipt keeps the next screen from returning to it on back.
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(String message) {
			Log.e(TAG, message);
			// On failure the receipt stays open with the dialog dismissed, so pressing the finish
			// button starts the flow again.
			FireToast.makeToast(getApplicationContext(), "Invoice error : "+ message);
		}
	};
}
