/*
 * Lets a logged-in driver pick one of the cabs allotted to them and reports that choice to the
 * server. The stored driver record supplies the allotted list, which fills a spinner. The submit
 * button either sends a CAB_SELECTION request or, when the choice is blank, offers only a logout.
 * On a successful reply the chosen cab is written back into the stored driver record and the
 * driver map opens.
 */
package in.priberex.rider;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import in.priberex.rider.api.APICallTaskForPost;
import in.priberex.rider.api.APIResponseListener;
import in.priberex.rider.pojo.Driver;
import in.priberex.rider.utils.Constants;
import in.priberex.rider.utils.SharedPrefUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CabSelectionActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "CabSelectionActivity";
    private Spinner mSpnCabs;
    private Driver mDriver;
    /**
     * Set in onClick before selectCab runs; the response listener reads it again, so the request
     * and the saved record use the same quote-stripped value.
     */
    private String mSelectedCab;

    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cab_selection);
        mContext = this;
        init();
    }

    private void init() {
        mDriver = SharedPrefUtil.getDriverData(mContext);

        mSpnCabs = (Spinner) findViewById(R.id.spnCabs);
        // Strip the braces and split the allotted cab list on commas
        String allot = mDriver.getDriver_alloted_cabs().replace("{", "");

        allot = allot.replace("}", "");

        // Example: a stored list {'A1','B2'} becomes 'A1','B2' and splits into two items that
        // still carry their quotes, which are removed only on submit. An empty list {} leaves an
        // empty string, which splits into one blank item.
        ArrayAdapter<String> adpCabs = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                allot.split(","));
        mSpnCabs.setAdapter(adpCabs);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSubmit:
                mSelectedCab = mSpnCabs.getSelectedItem().toString();
                // Removes the quotes left by the split, so 'A1' becomes A1; a blank item stays
                // empty and takes the dialog branch below.
                mSelectedCab = mSelectedCab.replace("'", "");

                if (mSelectedCab == null || TextUtils.isEmpty(mSelectedCab)) {
                    // The dialog cannot be cancelled, so its only way out is logout, which clears
                    // the login flag and returns to the login screen.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("Cab Selection:");
                    builder.setMessage("No cab assigned to you at this moment");
                    builder.setPositiveButton("Logout", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPrefUtil.setIsLogin(mContext, false);

                            startActivity(new Intent(mContext, LoginActivity.class));
                            finish();
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                } else {
                    selectCab();
                }
                break;

            default:
                break;
        }

    }

    /**
     * Handles the CAB_SELECTION reply: success stores the selected cab in the driver record, which
     * the details screen later shows, then replaces this screen with the map.
     */
    APIResponseListener listener = new APIResponseListener() {

        @Override
        public void onSuccess(Object response) {

            try {
                mDriver.setSelected_cab(mSelectedCab);
                SharedPrefUtil.setDriverData(mContext, mDriver);
                Intent intent = new Intent(CabSelectionActivity.this, DriverMapActivity.class);
                startActivity(intent);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(String message) {

        }
    };

    private void selectCab() {
        JSONObject object = new JSONObject();
        try {
            object.put("method", "CAB_SELECTION");
            JSONObject objData = new JSONObject();

            // The payload carries the cab, the driver id, the last stored location, an IDLE status
            // and the push registration id saved by GCMIntentService.
            objData.put("cab_id", mSelectedCab);
            objData.put("driver_id", mDriver.getID());
            Location location = SharedPrefUtil.getLocation(this);
            objData.put("lat", location.getLatitude());
            objData.put("long", location.getLongitude());
            objData.put("cab_status", Constants.CAB_STATUS.IDLE.toString());
            objData.put("reg_id", SharedPrefUtil.getKey_gcd_id(this));

            object.put("data", objData);
            Log.d(TAG, "CAB SELECTION DATA:" + object.toString());
            // Posts the request to the base URL; the reply arrives in listener.
            APICallTaskForPost apiCallTask = new APICallTaskForPost(this, listener, null, true, object);
            apiCallTask.execute(Constants.BASE_URL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
