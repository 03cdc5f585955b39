/*
 * Lets a rider record a proof-of-delivery photo plus recipient name and phone, then send them to
 * the server. A btnTakePic click creates a MediaStore row and starts the camera writing into it.
 * onActivityResult reads that row's file path, decodes a downscaled preview, re-encodes it as a
 * JPEG thumbnail on external storage and stores it in `file`. uploadPOD sends the form only once
 * `file` exists. jsonCallback then opens TripEndOfflineActivity on success.
 */
package in.priberex.rider;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import in.priberex.rider.pojo.PassengerData;
import in.priberex.rider.utils.Constants;
import in.priberex.rider.utils.FireToast;
import in.priberex.rider.utils.IOUtils;
import in.priberex.rider.utils.SharedPrefUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PODActivity extends Activity implements View.OnClickListener {

	/**
	 * Request code given to startActivityForResult and checked in onActivityResult to recognise
	 * the camera result.
	 */
	private static final int TAKE_PICTURE = 1;

	private ImageView mImgPicPOD;

	private EditText mEdtName, mEdtPhone;

	private Context mContext;

	private PassengerData mPassenger;

	/**
	 * MediaStore row the camera writes into; null until the first btnTakePic click.
	 */
	private Uri imageUri;

	private AQuery maQuery;

	/**
	 * Thumbnail written by onActivityResult; uploadPOD shows "Please enter valid data" until this
	 * is non-null.
	 */
	private File file;

	/**
	 * One capture timestamp shared by the MediaStore title and the thumbnail filename, so both
	 * names from a capture carry the same prefix.
	 */
	private long timeInMS;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pod);
		mContext = this;
		init();
		// Restores the values saved in onSaveInstanceState, so a result arriving after recreation
		// can still find its MediaStore row and thumbnail name.
		if (savedInstanceState != null) {
			imageUri = savedInstanceState.getParcelable("imageUri");
			timeInMS = savedInstanceState.getLong("timeInMS");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The activity may be recreated while the camera is open, and the result needs both.
		outState.putParcelable("imageUri", imageUri);
		outState.putLong("timeInMS", timeInMS);
	}

	private void init() {
		mImgPicPOD = (ImageView) findViewById(R.id.imgPic);
		mPassenger = SharedPrefUtil.getPassenger(mContext);
		mEdtName = (EditText) findViewById(R.id.edtRecipientName);
		mEdtPhone = (EditText) findViewById(R.id.edtRecipientMobile);
		maQuery = new AQuery(mContext);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.btnTakePic:
			try {
				// With a timestamp of 123 the MediaStore title becomes "123temp.jpg" and the later
				// thumbnail "123thumb.jpeg".
				timeInMS = System.currentTimeMillis();
				String fileName = timeInMS + "temp.jpg";
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, fileName);
				// The camera writes into this MediaStore row. onActivityResult reads its file path
				// back through imageUri, which onSaveInstanceState keeps until the result arrives.
				imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				startActivityForResult(intent, TAKE_PICTURE);
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;

		case R.id.btnUpload:
			uploadPOD();
			break;

		default:
			break;
		}
	}

	private void uploadPOD() {
		try {
			String name = mEdtName.getText().toString();
			String phone = mEdtPhone.getText().toString();
			// All three are required: blank name, blank phone or no thumbnail yet all fall through
			// to the same toast.
			if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(name) && file != null) {
				maQuery.progress(IOUtils.getProgessDialog(mContext));
				JSONObject object = new JSONObject();
				object.put("method", "PARCEL_COMPLETED");
				JSONObject objData = new JSONObject();
				objData.put("trip_id", mPassenger.getTrip_id());
				objData.put("recipient_name", name);
				objData.put("recipient_mob", phone);
				object.put("data", objData);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("request", object);
				params.put("pod_img", file);
				// AQuery calls back the public method named "jsonCallback" on this activity by
				// that name, so the string and the method name must stay in step.
				maQuery.ajax(Constants.BASE_URL, params, JSONObject.class, this, "jsonCallback");
			} else {
				FireToast.makeToast(mContext, "Please enter valid data");
			}

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed capture leaves `file` and the preview untouched.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case TAKE_PICTURE:
				String[] projection = { MediaStore.MediaColumns.DATA };
				// The DATA column gives the filesystem path of the image the camera stored under
				// imageUri, which BitmapFactory needs.
				Cursor cursor = getContentResolver().query(imageUri, projection, null, null, null);
				int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
				cursor.moveToFirst();
				String tempPath = cursor.getString(column_index_data);
				cursor.close();
				Bitmap bitmap = null;
				try {
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						// Each dimension is divided by 4, so a 4000x3000 photo decodes to
						// 1000x750, one sixteenth of the pixels.
						options.inSampleSize = 4;
						bitmap = BitmapFactory.decodeFile(tempPath, options);
						mImgPicPOD.setImageBitmap(bitmap);
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						System.gc();
					}

					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// Re-encoding at JPEG quality 50 shrinks the upload further on top of the
					// downscale.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
					byte[] byteArray = stream.toByteArray();

					File path = Environment.getExternalStorageDirectory();
					// The thumbnail goes to the root of external storage, named from the same
					// timestamp, for example "123thumb.jpeg".
					file = new File(path, "/" + timeInMS + "thumb.jpeg");

					try (FileOutputStream fo = new FileOutputStream(file)) {
						fo.write(byteArray);
					}

				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Log.e("demo", e.toString());
				} catch (IOException e) {
					e.printStackTrace();
					Log.e("demo", e.toString());
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("demo", e.toString());
				}
			}
		}
	}

	/**
	 * A null json means the request itself failed, so the AjaxStatus message is shown instead;
	 * otherwise STATUS is compared case-insensitively with "OK" and the server's MSG is shown on
	 * any other value.
	 */
	public void jsonCallback(String url, JSONObject json, AjaxStatus status) {
		if (json != null) {
			try {
				if (json.getString("STATUS").equalsIgnoreCase("OK")) {
					Intent offlineIntent = new Intent(mContext, TripEndOfflineActivity.class);
					startActivity(offlineIntent);
					finish();
				} else {
					FireToast.makeToast(mContext, json.getString("MSG"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			FireToast.makeToast(mContext, "Upload failed: " + status.getMessage());
		}
	}
}
