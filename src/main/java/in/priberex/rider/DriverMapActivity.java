/*
 * Runs a cab driver's trip screen: a map that shows the cab, pickup and destination, and slide
 * controls that move a trip from dispatch to arrival, start, stop or cancel. The cab and trip
 * states are stored through SharedPrefUtil. updateView reads them to choose which panels are
 * shown, and showMarker reads them to redraw the map. Arrival, start and stop each update the trip
 * status on the server, then the cab status, and change local state only after both calls succeed.
 * A cancel posts an abort request and then sets the cab to idle. A handler loop redraws the map
 * every 10 s and watches the GPS setting, logging the driver out if it stays off.
 */
package in.priberex.rider;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import in.priberex.rider.api.APICallTaskForPost;
import in.priberex.rider.api.APIResponseListener;
import in.priberex.rider.api.CabSchedulerTask;
import in.priberex.rider.api.StatusUpdater;
import in.priberex.rider.db.CabLocationDAO;
import in.priberex.rider.db.TripPointDAO;
import in.priberex.rider.pojo.Driver;
import in.priberex.rider.pojo.Invoice;
import in.priberex.rider.pojo.PassengerData;
import in.priberex.rider.pojo.TripPoint;
import in.priberex.rider.receiver.TripPointsInsertReceiver;
import in.priberex.rider.route.DrawRouteTask;
import in.priberex.rider.utils.Constants;
import in.priberex.rider.utils.FireToast;
import in.priberex.rider.utils.IOUtils;
import in.priberex.rider.utils.SharedPrefUtil;
import in.priberex.rider.utils.view.SlideButton;
import in.priberex.rider.utils.view.SlideButtonListener;
import in.intellifox.gps.BackgroundLocationService;

import io.dranetec.lib.transmitter.model.HTTrip;
import io.dranetec.lib.transmitter.model.callback.HTCompleteTaskStatusCallback;
import io.dranetec.lib.transmitter.model.callback.HTTripStatusCallback;
import io.dranetec.lib.transmitter.service.HTTransmitterService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverMapActivity extends BaseActivity {

    private static final String TAG = "DriverMapActivity";

    String htTaskId;

    /**
     * Set once by initMap. The drawing methods use it without a null check, so they depend on the
     * map fragment having returned a map.
     */
    private GoogleMap mMapView;
    private LinearLayout mLyArrive;
    private LinearLayout mLyStartEnd;
    private DrawRouteTask routeTask;
    /**
     * Cached copy of the stored passenger, refreshed only by setPassengerDetails. showMarker,
     * onClick and tripCancel read this copy, so it is filled only after updateView has run in a
     * dispatched, waiting or booked state.
     */
    private PassengerData mPassengerData;
    private TextView mTxtPassangerDetails;
    private RelativeLayout mRlPassengerDetails;
    private CabLocationDAO mCabLocationDAO;
    private TripPointDAO mTripPointDAO;
    private Button mBtnCall, mBtnCollectCash;
    private Context mContext;
    private SlideButton mSlideButtonCancel, mSlideButtonStartCancel, mSlideButtonArrive, mSlideButtonStartEnd;

    /**
     * showMarker clears the map before it redraws, so these fields are replaced on every redraw.
     */
    private Marker mMarkerCab, mMarkerPassSrc, mMarkerPassDes;
    private Driver mDriver;

    private MenuItem onOffLine;

    /**
     * Created while the activity is constructed on the main thread, so the runnable it posts runs
     * on the UI thread and may touch views and the map.
     */
    private Handler mHandlerMarker = new Handler();
    /**
     * Grows by 10 on each loop tick that finds GPS off and resets to 0 when GPS is on. The loop
     * calls logout instead of checking again once it reads exactly 20.
     */
    private int logoutCounter = 0;
    /**
     * Stops a second GPS alert from being stacked on the first. It is set when the alert is shown
     * and cleared only when the alert's settings button is tapped.
     */
    private boolean isDialogShowing;

    /**
     * Used by start, stop and cancel. They call it only when it reports an active trip.
     */
    HTTransmitterService transmitterService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_map);

        // Keeps the display on while this activity is in front, so the map stays visible during a
        // trip.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mContext = this;
        // Order matters here: init loads mDriver and the views, initMap obtains the map, and
        // myLocationOnMap needs both.
        init();
        initMap();
        myLocationOnMap();
        // Each location_changed broadcast redraws the map through showMarker.
        registerReceiver(broadcastReceiverLocationChanged, new IntentFilter("location_changed"));
    }

    private void init() {
        // The driver record is read once here for the title and marker titles. getCabIcon reads it
        // again from preferences on every call.
        mDriver = SharedPrefUtil.getDriverData(mContext);
        mBtnCollectCash = (Button) findViewById(R.id.btnCollectCash);
        mBtnCall = (Button) findViewById(R.id.btnCall);
        mSlideButtonArrive = ((SlideButton) findViewById(R.id.sliderArrive));
        mSlideButtonCancel = ((SlideButton) findViewById(R.id.sliderCancel));
        mSlideButtonStartEnd = ((SlideButton) findViewById(R.id.sliderStartTrip));
        mSlideButtonStartCancel = ((SlideButton) findViewById(R.id.sliderStartCancel));
        mSlideButtonArrive.setSlideButtonListener(buttonListenerArrive);
        // Both cancel sliders share one listener, so cancelling before or after arrival opens the
        // same dialog.
        mSlideButtonCancel.setSlideButtonListener(buttonListenerCancel);
        mSlideButtonStartCancel.setSlideButtonListener(buttonListenerCancel);
        mSlideButtonStartEnd.setSlideButtonListener(buttonListenerStartStop);

        mTxtPassangerDetails = (TextView) findViewById(R.id.tvPassDetails);
        mLyArrive = (LinearLayout) findViewById(R.id.lyArrive);
        mLyStartEnd = (LinearLayout) findViewById(R.id.lystrtend);
        mRlPassengerDetails = (RelativeLayout) findViewById(R.id.rlPassengerDetails);
        // The DAOs stay open for the activity's lifetime and are closed in onDestroy. If opening
        // throws, the error is only printed and later calls use whatever was already created.
        try {
            mCabLocationDAO = new CabLocationDAO(mContext);
            mCabLocationDAO.open();

            mTripPointDAO = new TripPointDAO(mContext);
            mTripPointDAO.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        transmitterService = HTTransmitterService.getInstance(this);
        registerReceiver(broadcastReceiverLocationChanged, new IntentFilter("location_changed"));
        // The title reads as the selected cab, a comma, then the driver login.
        setTitle(mDriver.getSelected_cab() + " ," + mDriver.getDriver_login());
    }

    private void initMap() {
        try {
            // Initialises the Maps library so BitmapDescriptorFactory can build marker icons. A
            // failure here is only printed.
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // getMap returns the map synchronously, or null if it is not ready. In that case the
            // map type is left unset.
            if (mMapView == null) {
                mMapView = ((MapFragment) getFragmentManager().findFragmentById(
                        R.id.map)).getMap();
                if (mMapView != null) {
                    mMapView.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    View mapView = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getView();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // updateView runs before the loop is posted, so setPassengerDetails has filled
        // mPassengerData before the first showMarker needs it in a dispatched or booked state.
        updateView();
        // The first tick comes 10 s after the activity becomes visible. onStop removes it, so the
        // loop runs only while the activity is started.
        mHandlerMarker.postDelayed(runable, 10000);
        CabSchedulerTask.setCABLocationInBG(getApplicationContext());
    }

    private void updateView() {
        // Each cab state shows its own mix of three areas: the arrive panel, the passenger details
        // and the start/stop row.
        Constants.CAB_STATUS status = SharedPrefUtil.getCabStatus(mContext);
        if (status == Constants.CAB_STATUS.IDLE) {

            // In the idle state every marker and route line is removed from the map.
            mMapView.clear();
            mLyArrive.setVisibility(View.GONE);
            mRlPassengerDetails.setVisibility(View.GONE);
            mLyStartEnd.setVisibility(View.GONE);

        } else if (status == Constants.CAB_STATUS.DISPATCHED) {

            mLyArrive.setVisibility(View.VISIBLE);
            mRlPassengerDetails.setVisibility(View.VISIBLE);
            mLyStartEnd.setVisibility(View.GONE);
            setPassengerDetails();
        } else if (status == Constants.CAB_STATUS.WAITING) {

            mLyArrive.setVisibility(View.GONE);
            mRlPassengerDetails.setVisibility(View.VISIBLE);
            mLyStartEnd.setVisibility(View.VISIBLE);
            mSlideButtonStartCancel.setVisibility(View.VISIBLE);
            // A weight sum of 2 lets the start slider share the row with the start-cancel slider.
            // The booked state uses 1 because the cancel slider is hidden there.
            mLyStartEnd.setWeightSum(2.0f);
            mSlideButtonStartEnd.setBackgroundResource(R.drawable.btn_start);
            setPassengerDetails();

            // A parcel paid by the sender needs cash collected before the trip can start. The
            // button stays visible until it is tapped, and buttonListenerStartStop refuses to
            // start while it is visible.
            if (mPassengerData.getTrip_type().equalsIgnoreCase("parcel")
                    && mPassengerData.getPay_by().equalsIgnoreCase("sender")) {

                mBtnCollectCash.setText("Collect Cash" + mPassengerData.getParcel_fare() + "Rs.");
                mBtnCollectCash.setVisibility(View.VISIBLE);

            }


        } else if (status == Constants.CAB_STATUS.BOOKED) {

            mLyArrive.setVisibility(View.GONE);
            mRlPassengerDetails.setVisibility(View.VISIBLE);
            mLyStartEnd.setVisibility(View.VISIBLE);
            mSlideButtonStartCancel.setVisibility(View.GONE);
            mLyStartEnd.setWeightSum(1.0f);
            mSlideButtonStartEnd.setBackgroundResource(R.drawable.btn_stop);
            setPassengerDetails();

        } else if (status == Constants.CAB_STATUS.OFFLINE) {

            mLyArrive.setVisibility(View.GONE);
            mRlPassengerDetails.setVisibility(View.GONE);
            mLyStartEnd.setVisibility(View.GONE);
        }
    }

    private void setPassengerDetails() {
        // Reloads the passenger from preferences on each call, which also refreshes the cached
        // copy that other methods use.
        mPassengerData = SharedPrefUtil.getPassenger(mContext);
        String message;
        Constants.CAB_STATUS status = SharedPrefUtil.getCabStatus(mContext);
        // Once booked, a parcel shows the receiver name and delivery address and reveals the call
        // button, while a passenger ride shows the destination turned into an address. In any
        // other state the pickup point is shown.
        if (status == Constants.CAB_STATUS.BOOKED) {

            if (mPassengerData.getTrip_type().equalsIgnoreCase("parcel")) {
                message = "Receiver Name : " + mPassengerData.getReceiver_name() + "\n "
                        + mPassengerData.getDelivery_add();
                mBtnCall.setVisibility(View.VISIBLE);
            } else {
                message = "Passenger Name : "
                        + mPassengerData.getPassenger_name() + "\n "
                        + IOUtils.getLocationAddress(mContext, mPassengerData.getPassanger_dest());
            }
        } else {
            message = "Passenger Name : "
                    + mPassengerData.getPassenger_name() + "\n "
                    + mPassengerData.getPick_point();
        }
        mTxtPassangerDetails.setText(message);
    }

    private void myLocationOnMap() {
        try {

            Log.e(TAG, "test locateMe");
            // Reads the last stored location. If reading or drawing throws, the exception is
            // logged and the map is left as it was.
            Location location = SharedPrefUtil.getLocation(mContext);
            float lat = (float) location.getLatitude();
            float lon = (float) location.getLongitude();
            LatLng myLoc = new LatLng(lat, lon);
            MarkerOptions marker = new MarkerOptions()
                    .position(myLoc)
                    .title(mDriver.getDriver_login());
            marker.icon(BitmapDescriptorFactory.fromResource(getCabIcon()));
            // Removing the previous cab marker keeps a single cab marker on the map when this
            // method is called repeatedly.
            if (mMarkerCab != null) {
                mMarkerCab.remove();
            }

            mMarkerCab = mMapView.addMarker(marker);

            // Zoom 18 is close street level, centred on the cab.
            setFocusAt(myLoc, 18);

        } catch (Exception e) {
            Log.e("MyLocation", e.toString());
        }
    }

    private void showMarker() {
        // Clearing first removes old markers and route lines, so each call redraws from scratch
        // rather than piling up markers.
        mMapView.clear();
        Constants.CAB_STATUS status = SharedPrefUtil.getCabStatus(mContext);
        // When dispatched, the cab and pickup markers are framed together and the route goes to
        // the pickup. When booked, the cab, pickup and destination are framed and the route goes
        // to the destination. Any other state shows only the cab.
        if (status == Constants.CAB_STATUS.DISPATCHED) {
            Location location = SharedPrefUtil.getLocation(mContext);
            LatLng driver_latlng = new LatLng(location.getLatitude(), location.getLongitude());

            MarkerOptions marker = new MarkerOptions()
                    .position(driver_latlng)
                    .title(mDriver.getSelected_cab());
            marker.icon(BitmapDescriptorFactory.fromResource(getCabIcon()));
            mMarkerCab = mMapView.addMarker(marker);
            mMarkerPassSrc = addMarkerAt(mPassengerData.getPassanger_src(), "Passenger src",
                    R.drawable.ic_passenger);
            zoomMap(mMarkerCab, mMarkerPassSrc);
            drawRoute(mPassengerData.getPassanger_src());

        } else if (status == Constants.CAB_STATUS.BOOKED) {
            Location location = SharedPrefUtil.getLocation(mContext);
            LatLng driver_latlng = new LatLng(location.getLatitude(), location.getLongitude());
            MarkerOptions marker = new MarkerOptions()
                    .position(driver_latlng)
                    .title(mDriver.getSelected_cab());
            marker.icon(BitmapDescriptorFactory.fromResource(getCabIcon()));
            mMarkerCab = mMapView.addMarker(marker);
            // HUE_GREEN is a float, so this call resolves to the hue overload of addMarkerAt and
            // gets a tinted default pin. The other calls pass drawable ids and use the resource
            // overload.
            mMarkerPassSrc = addMarkerAt(
                    mPassengerData.getPassanger_src(), "Passenger src",
                    BitmapDescriptorFactory.HUE_GREEN);
            mMarkerPassDes = addMarkerAt(mPassengerData.getPassanger_dest(),
                    "Passenger dest", R.drawable.ic_destination);
            zoomMap(mMarkerCab, mMarkerPassSrc, mMarkerPassDes);

            drawRoute(mPassengerData.getPassanger_dest());
        } else {
            myLocationOnMap();
        }
    }

    private void drawRoute(LatLng dest) {
        // A route is drawn only when the route option is on. Because showMarker runs on every 10 s
        // tick, a new route request and toast are made on each tick while the cab is dispatched or
        // booked.
        if (SharedPrefUtil.getKey_route_option(mContext)) {
            Location location = SharedPrefUtil.getLocation(mContext);
            float lat = (float) location.getLatitude();
            float lon = (float) location.getLongitude();
            LatLng myLoc = new LatLng(lat, lon);
            if (myLoc != null && dest != null) {
                // The route URL runs from the last stored cab location to dest.
                String pathUrl = IOUtils.makeURL(myLoc.latitude, myLoc.longitude, dest.latitude, dest.longitude);
                FireToast.makeToast(mContext, "Drawing Route ");
                routeTask = new DrawRouteTask(mContext, mMapView,
                        pathUrl);
                // On API 11 and later the task runs on the thread pool, so it does not wait behind
                // other AsyncTasks on the default serial executor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    routeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else routeTask.execute();
            }
        }

    }

    private int getCabIcon() {
        // Matching ignores case, and any type other than the five listed gets the generic taxi
        // icon. For example, "SEDAN" gives ic_taxi_sedan and "van" gives taxi.
        String type = SharedPrefUtil.getDriverData(mContext).getCab_type();
        return type.equalsIgnoreCase("economy") ? R.drawable.ic_taxi_economy :
                type.equalsIgnoreCase("premium") ? R.drawable.ic_taxi_premium :
                        type.equalsIgnoreCase("sedan") ? R.drawable.ic_taxi_sedan :
                                type.equalsIgnoreCase("scooter") ? R.drawable.pin_scooter :
                                        type.equalsIgnoreCase("bike") ? R.drawable.pin_bike :
                                                R.drawable.taxi;
    }

    /**
     * Adds a default pin tinted with the given hue.
     */
    private Marker addMarkerAt(LatLng latLng, String msg, float marker_color) {
        return mMapView.addMarker(new MarkerOptions().position(latLng)
                .title(msg)
                .icon(BitmapDescriptorFactory.defaultMarker(marker_color)));
    }

    /**
     * Adds a pin drawn from the given drawable resource.
     */
    private Marker addMarkerAt(LatLng latLng, String msg, int resId) {
        return mMapView.addMarker(new MarkerOptions().position(latLng)
                .title(msg)
                .icon(BitmapDescriptorFactory.fromResource(resId)));
    }

    /**
     * Animates the map camera to the given position and zoom level.
     *
     * @param latLng
     * @param zoom
     */
    public void setFocusAt(LatLng latLng, int zoom) {
        Log.e(TAG, "test setFocusAt");

        // animateCamera moves the view smoothly instead of jumping to the new position.
        mMapView.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
    }

    /**
     * Method responsible for animating maps camera such that the passed markers
     * are visible, with 90 px padding on all sides.
     *
     * @param markers
     */
    private void zoomMap(Marker... markers) {
        Log.e(TAG, "test zoomMap");
        // Null markers are skipped, but at least one marker must be non-null, because building
        // empty bounds throws IllegalStateException.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (Marker marker : markers) {
            if (marker != null) {
                builder.include(marker.getPosition());
            }
        }

        LatLngBounds bounds = builder.build();
        int padding = 90;

        // newLatLngBounds needs the map to have been laid out already. The padding keeps the
        // outermost markers 90 px inside the edges.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        mMapView.animateCamera(cu);
    }

    /**
     * Redraws the map whenever a location_changed broadcast arrives, independently of the 10 s
     * loop.
     */
    BroadcastReceiver broadcastReceiverLocationChanged = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            showMarker();
        }
    };

    public void onClick(View v) {
        // Handles the passenger info, call and collect cash buttons by their view id.
        switch (v.getId()) {

            case R.id.btnPassengerInfo:
                final Dialog dialog = new Dialog(mContext);
                dialog.setTitle("Passenger info");
                dialog.setContentView(R.layout.dialog_passenger_info);

                TextView txtPassengerInfo = (TextView) dialog.findViewById(R.id.txtPassengerInfo);
                // The dialog shows name, pickup point and phone, one per line.
                String message = mPassengerData.getPassenger_name() + " \n "
                        + mPassengerData.getPick_point() + "\n" +
                        mPassengerData.getPassenger_phone();
                txtPassengerInfo.setText(message);
                Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;

            case R.id.btnCall:
                try {
                    // ACTION_DIAL opens the dialer with the receiver's number filled in, and the
                    // driver still places the call. Nothing happens if no receiver phone is
                    // stored.
                    if (mPassengerData.getReceiver_phone() != null) {
                        Intent intentCall = new Intent(Intent.ACTION_DIAL,
                                Uri.parse("tel:" + mPassengerData.getReceiver_phone()));
                        startActivity(intentCall);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btnCollectCash:
                // Hiding the button is what records that cash was collected, because the start
                // slider checks this button's visibility.
                mBtnCollectCash.setVisibility(View.GONE);
                break;
        }
    }

    SlideButtonListener buttonListenerArrive = new SlideButtonListener() {

        @Override
        public void handleSlide() {
            tripArrived();
        }
    };

    SlideButtonListener buttonListenerCancel = new SlideButtonListener() {

        @Override
        public void handleSlide() {
            tripCancel();
        }

    };

    SlideButtonListener buttonListenerStartStop = new SlideButtonListener() {

        @Override
        public void handleSlide() {
            // In the waiting trip state the slide starts the trip, and in START it ends it. Any
            // other trip state ignores the slide.
            if (SharedPrefUtil.getTripStatus(mContext) == Constants.TRIP_STATUS.WAITING) {
                if (mBtnCollectCash.getVisibility() == View.GONE) {
                    tripStart();
                } else {
                    FireToast.makeToast(mContext, "Collect cash first!");
                }
            } else if (SharedPrefUtil.getTripStatus(mContext) == Constants.TRIP_STATUS.START) {
                tripStop();
            }
        }
    };


    Runnable runable = new Runnable() {

        @Override
        public void run() {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With ticks every 10 s and GPS kept off, the counter reads 0, 10 and 20
                        // on successive ticks. Logout therefore happens on the third such tick,
                        // about 20 s after the first warning.
                        if (logoutCounter != 20) {
                            checkLocationService();
                        } else {
                            logout();
                        }
                    }
                });

                // Redrawing on each tick keeps the cab marker in step with the stored location.
                showMarker();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            } finally {
                // Re-posted even when showMarker throws, so the 10 s loop goes on.
                mHandlerMarker.postDelayed(this, 10000);
            }

        }
    };

    private void startTripPointStoreTask() {
        // Clears points left from an earlier trip before recording starts, so the path sent on
        // stop covers only this trip.
        mTripPointDAO.deleteTripPoints();
        long time = Calendar.getInstance().getTimeInMillis();
        Intent alarmIntent = new Intent(mContext.getApplicationContext(), TripPointsInsertReceiver.class);
        // Request code 1234 together with the same intent lets stopTripPointStoreTask rebuild an
        // equal PendingIntent and cancel this alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 1234, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first leaves only one repeating alarm even if a start runs twice.
        manager.cancel(pendingIntent);
        // Fires TripPointsInsertReceiver roughly every second, starting now. Because the alarm is
        // inexact, the system may shift or batch the firings.
        manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, time, 1000L, pendingIntent);
    }

    private String stopTripPointStoreTask() {
        Intent alarmIntent = new Intent(mContext.getApplicationContext(), TripPointsInsertReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 1234, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(pendingIntent);
        // Builds an array of [lat,lng] pairs. For example, points (12.9,77.5) and (13.0,77.6) give
        // "[[12.9,77.5],[13.0,77.6]]", and no points give "[]". It returns null if reading the
        // points throws.
        String stringTripPoints = null;
        try {
            String tripPoints = "";
            ArrayList<TripPoint> points = mTripPointDAO.getAllTripPoints();
            for (int i = 0; i < points.size(); i++) {
                TripPoint point = points.get(i);
                // Only the last pair gets no trailing comma.
                if (i == points.size() - 1) {
                    tripPoints += "[" + point.getLat() + "," + point.getLongi() + "]";
                } else {
                    tripPoints += "[" + point.getLat() + "," + point.getLongi() + "],";
                }
            }
            stringTripPoints = "[" + tripPoints + "]";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringTripPoints;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_driver_map, menu);
        // The title is set from the stored cab status. onOptionsItemSelected chooses its action by
        // comparing this exact text.
        onOffLine = menu.findItem(R.id.onoff);
        if (SharedPrefUtil.getCabStatus(mContext) == Constants.CAB_STATUS.OFFLINE) {
            onOffLine.setTitle("Go Online");
        } else {
            onOffLine.setTitle("Go Offline");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.onoff:
                // Going offline sends OFFLINE to the server first. On success it stores the
                // status, stops BackgroundLocationService, sets the offline flag and opens
                // TripEndOfflineActivity. On error only a toast shows and the title stays
                // unchanged.
                if (item.getTitle().toString().equals("Go Offline")) {
                    StatusUpdater.updateCabStatus(mContext, Constants.CAB_STATUS.OFFLINE.toString(), true, new APIResponseListener() {
                        @Override
                        public void onSuccess(Object response) {
                            item.setTitle("Go Online");
                            SharedPrefUtil.setCabStatus(mContext, Constants.CAB_STATUS.OFFLINE);

                            stopService(new Intent(mContext, BackgroundLocationService.class));
                            SharedPrefUtil.setIsOffline(DriverMapActivity.this, true);
                            Intent intent = new Intent(mContext, TripEndOfflineActivity.class);
                            startActivity(intent);
                            updateView();
                        }

                        @Override
                        public void onError(String message) {
                            if (message != null) {
                                FireToast.makeToast(mContext, message);
                            }
                        }
                    });
                } else {
                    // Going online sends IDLE and, on success, stores it and starts
                    // BackgroundLocationService again.
                    StatusUpdater.updateCabStatus(mContext, Constants.CAB_STATUS.IDLE.toString(), true, new APIResponseListener() {
                        @Override
                        public void onSuccess(Object response) {
                            item.setTitle("Go Offline");
                            SharedPrefUtil.setCabStatus(mContext, Constants.CAB_STATUS.IDLE);
                            startService(new Intent(mContext, BackgroundLocationService.class));
                            updateView();
                        }

                        @Override
                        public void onError(String message) {
                            if (message != null) {
                                FireToast.makeToast(mContext, message);
                            }
                        }
                    });

                }
                break;

            case R.id.trip_list:
                Intent intent = new Intent(mContext, PastTripsActivity.class);
                startActivity(intent);
                break;
            case R.id.my_profile:
                startActivity(new Intent(mContext, DriverDetailsActivity.class));
                break;
            case R.id.logout:
                logout();
                break;
        }

        // Returns the superclass result for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    private void logout() {
        // The local logout happens only after the server accepts OFFLINE. On error the driver
        // stays logged in, and if the GPS loop started this logout, logoutCounter is still 20, so
        // the next tick tries again.
        StatusUpdater.updateCabStatus(mContext, Constants.CAB_STATUS.OFFLINE.toString(), true,
                new APIResponseListener() {
                    @Override
                    public void onSuccess(Object response) {
                        // Login state and the stored cab location are cleared before the login
                        // screen opens.
                        SharedPrefUtil.setCabStatus(mContext, Constants.CAB_STATUS.OFFLINE);
                        SharedPrefUtil.setIsLogin(mContext, false);
                        if (mCabLocationDAO != null) {
                            mCabLocationDAO.deleteLocation();
                        }

                        sendBroadcast(new Intent("finish"));
                        Intent intent = new Intent(mContext, LoginActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void onError(String message) {
                        if (message != null) {
                            FireToast.makeToast(mContext, message);
                        }
                    }
                }
        );
    }

    private void tripArrived() {
        // Arrival marks the trip WAITING on the server, then the cab. The local states and view
        // change only after both calls succeed, and each failure toast names which call failed.
        StatusUpdater.updateTripStatus(mContext, Constants.TRIP_STATUS.WAITING.toString(), true, new APIResponseListener() {
            @Override
            public void onSuccess(Object response) {
                StatusUpdater.updateCabStatus(mContext, Constants.CAB_STATUS.WAITING.toString(), true,
                        new APIResponseListener() {
                            @Override
                            public void onSuccess(Object response) {
                                SharedPrefUtil.setCabStatus(mContext, Constants.CAB_STATUS.WAITING);
                                SharedPrefUtil.setTripStatus(mContext, Constants.TRIP_STATUS.WAITING);

                                updateView();
                                // The hidden marker is discarded when showMarker clears the map,
                                // and myLocationOnMap then adds a fresh cab marker, because the
                                // waiting state takes that branch.
                                mMarkerCab.setVisible(false);
                                showMarker();

                            }

                            @Override
                            public void onError(String message) {
                                FireToast.makeToast(mContext, "arrive cab status:" + message);
                            }
                        });
            }

            @Override
            public void onError(String message) {
                FireToast.makeToast(mContext, "arrive trip status:" + message);
            }
        });

    }

    private void tripStart() {
        // Start sends trip START, then cab BOOKED, then stores both locally. After that it
        // completes the pickup task on the transmitter, begins recording points and redraws the
        // map with the destination route.
        StatusUpdater.updateTripStatus(mContext, Constants.TRIP_STATUS.START.toString(), true, new APIResponseListener() {
            @Override
            public void onSuccess(Object response) {
                StatusUpdater.updateCabStatus(mContext, Constants.CAB_STATUS.BOOKED.toString(), true,
                        new APIResponseListener() {
                            @Override
                            public void onSuccess(Object response) {
                                SharedPrefUtil.setCabStatus(mContext, Constants.CAB_STATUS.BOOKED);
                                SharedPrefUtil.setTripStatus(mContext, Constants.TRIP_STATUS.START);
                                updateView();

                                // Complete DraneTec pickup task
                                if (transmitterService != null && transmitterService.isTripActive()) {
                                    // The pickup task id is read fresh from the stored passenger
                                    // rather than from the cached copy.
                                    transmitterService.completeTask(SharedPrefUtil.getPassenger(getApplicationContext()).getPickup_task_id(), new HTCompleteTaskStatusCallback() {
                                        @Override
                                        public void onSuccess(String tripId) {
                                            Log.d(TAG, "Dranetec: Pickup task completed successfully.");
                                        }

                                        @Override
                                        public void onError(Exception error) {
                                            Log.e(TAG, "Dranetec: Failed to compelte pickup task.", error);
                                        }
                                    });
                                }

                                // Recording starts only after both statuses are accepted, so a
                                // failed start leaves no alarm running.
                                startTripPointStoreTask();
                                showMarker();

                            }

                            @Override
                            public void onError(String message) {
                                FireToast.makeToast(mContext, "start cab status:" + message);
                            }
                        });
            }

            @Override
            public void onError(String message) {
                FireToast.makeToast(mContext, "start trip status:" + message);
            }
        });
    }

    private void tripStop() {

        // Recording stops and the path is read before the server call. The stored points therefore
        // survive a failed stop and are read again if the driver slides again, since the trip
        // status is still START. They are deleted only after both calls succeed.
        String tripLocalPath = stopTripPointStoreTask();
        Log.d(TAG, "tripLocalPath" + tripLocalPath);
        // The recorded path is sent together with the COMPLETED status.
        StatusUpdater.updateTripStatus(mContext, Constants.TRIP_STATUS.COMPLETED.toString(), tripLocalPath, true,
                new APIResponseListener() {
                    @Override
                    public void onSuccess(Object response) {
                        // The trip status response carries the invoice, which is kept until the
                        // cab status call returns.
                        final JSONObject tripInvoiceDetails = (JSONObject) response;
                        StatusUpdater.updateCabStatus(mContext, Constants.CAB_STATUS.OFFLINE.toString(), true,
                                new APIResponseListener() {
                                    @Override
                                    public void onSuccess(Object response) {
                                        try {
                                            // After a completed trip the cab is stored as OFFLINE,
                                            // not IDLE.
                                            SharedPrefUtil.setCabStatus(mContext, Constants.CAB_STATUS.OFFLINE);
                                            SharedPrefUtil.setTripStatus(mContext, Constants.TRIP_STATUS.COMPLETED);

                                            mTripPointDAO.deleteTripPoints();

                                            // Send request to end Trip.
                                            if (transmitterService != null && transmitterService.isTripActive()) {
                                                transmitterService.endTrip(new HTTripStatusCallback() {
                                                    @Override
                                                    public void onSuccess(HTTrip trip) {
                                                        Log.d(TAG, "Dranetec - All tasks ended. Ended Trip.");
                                                    }

                                                    @Override
                                                    public void onError(Exception error) {
                                                        Log.d(TAG, "Dranetec - Failed to end all tasks and end trip.");
                                                    }
                                                });
                                            }

                                            Gson gson = new Gson();
                                            // The invoice is the DATA object of the response,
                                            // mapped into Invoice by Gson. If DATA is missing or
                                            // malformed, the error is printed and no details
                                            // screen opens, although the states are already saved.
                                            Invoice invoice = gson.fromJson(tripInvoiceDetails.getJSONObject("DATA").toString(), Invoice.class);
                                            startActivity(new Intent(mContext, TripDetailsActivity.class)
                                                    .putExtra("INVOICE", invoice));

                                        } catch (JsonSyntaxException e) {
                                            e.printStackTrace();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }

                                    @Override
                                    public void onError(String message) {
                                        FireToast.makeToast(mContext, "stop cab status:" + message);
                                    }
                                });
                    }

                    @Override
                    public void onError(String message) {
                        FireToast.makeToast(mContext, "stop trip status:" + message);
                    }
                });
    }

    private void tripCancel() {
        // Opens a dialog whose button posts an abort for the current trip with the chosen reason.
        final Dialog dialog = new Dialog(mContext);
        dialog.setTitle("Cancel Trip");
        dialog.setContentView(R.layout.dialog_cancel_trip);

        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancelTrip);
        final Spinner spnReason = (Spinner) dialog.findViewById(R.id.spnTripCancelReason);

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The reason comes from the spinner's selected item. An empty entry shows a toast
                // and keeps the dialog open.
                final String reason = spnReason.getSelectedItem().toString().trim();
                if (!TextUtils.isEmpty(reason)) {
                    try {
                        // Refreshes the view only once the final IDLE cab status call succeeds.
                        final APIResponseListener apiResponseListenerCab = new APIResponseListener() {
                            @Override
                            public void onSuccess(Object response) {
                                updateView();

                            }

                            @Override
                            public void onError(String message) {
                                FireToast.makeToast(mContext, "cab status" + message);
                            }
                        };

                        // Builds the request body as
                        // {"method":"ABORT","data":{"trip_id":...,"trip_aborted_for":reason}}.
                        JSONObject object = new JSONObject();
                        object.put("method", "ABORT");
                        JSONObject objectData = new JSONObject();
                        objectData.put("trip_id", mPassengerData.getTrip_id());
                        objectData.put("trip_aborted_for", reason);
                        object.put("data", objectData);

                        APICallTaskForPost tripStatusTask = new APICallTaskForPost(mContext,
                                new APIResponseListener() {
                                    @Override
                                    public void onSuccess(Object response) {
                                        // The local status becomes IDLE/ABORT only once the server
                                        // has accepted the abort.
                                        SharedPrefUtil.setCabStatus(mContext, Constants.CAB_STATUS.IDLE);
                                        SharedPrefUtil.setTripStatus(mContext, Constants.TRIP_STATUS.ABORT);
                                        // Send request to end Trip.
                                        if (transmitterService != null && transmitterService.isTripActive()) {
                                            transmitterService.endTrip(new HTTripStatusCallback() {
                                                @Override
                                                public void onSuccess(HTTrip trip) {
                                                    Log.d(TAG, "Dranetec trip stopped successfully.");
                                                }

                                                @Override
                                                public void onError(Exception error) {
                                                    Log.e(TAG, "Failed to stopped dranetec trip.", error);
                                                }
                                            });
                                        }

                                        // This call passes no flag argument, unlike the other cab
                                        // status updates in this class.
                                        StatusUpdater.updateCabStatus(mContext, Constants.CAB_STATUS.IDLE.toString(), apiResponseListenerCab);
                                    }

                                    @Override
                                    public void onError(String message) {
                                        FireToast.makeToast(mContext, "cancel trip" + message);
                                    }
                                }, null, true, object);
                        // Uses the same executor choice as drawRoute, posting to
                        // Constants.BASE_URL.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            tripStatusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Constants.BASE_URL);
                        } else tripStatusTask.execute(Constants.BASE_URL);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The dialog closes as soon as the request is started, whatever its outcome.
                    // Server errors come back later as toasts.
                    dialog.dismiss();
                } else {
                    FireToast.makeToast(mContext, "Please enter reason");
                }
            }
        });
        dialog.show();

    }

    /**
     * Left empty so the back key does nothing while this screen is shown.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onStop() {
        // Removing the loop here pairs with onStart posting it, so returning to the activity does
        // not add a second loop.
        super.onStop();
        if (mHandlerMarker != null) {
            mHandlerMarker.removeCallbacks(runable);
            mHandlerMarker.removeMessages(0);
        }
    }

    /**
     * Moves a marker from its current position to toPosition over 500 ms by linear interpolation,
     * one step about every 16 ms. At the end it hides or shows the marker as hideMarker asks.
     */
    public void animateMarker(final Marker marker, final LatLng toPosition, final boolean hideMarker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = mMapView.getProjection();
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        // The start position goes through screen pixels and back, so it is snapped to a pixel of
        // the current projection.
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 500;

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // t is the elapsed fraction of 500 ms. For example, 250 ms gives t = 0.5, which
                // places the marker midway between start and target.
                float t = interpolator.getInterpolation((float) elapsed
                        / duration);
                double lng = t * toPosition.longitude + (1 - t)
                        * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t)
                        * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));

                // Steps continue until t reaches 1, then the visibility is set once.
                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    if (hideMarker) {
                        marker.setVisible(false);
                    } else {
                        marker.setVisible(true);
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the DAOs opened in init after stopping location_changed updates.
        unregisterReceiver(broadcastReceiverLocationChanged);
        if (mCabLocationDAO != null) {
            mCabLocationDAO.close();
        }
        if (mTripPointDAO != null) {
            mTripPointDAO.close();
        }
    }

    private void checkLocationService() {
        LocationManager locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts, so network location alone does not pass this check.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // The counter grows on every tick with GPS off, even while the alert is already
            // showing.
            logoutCounter = logoutCounter + 10;
            if (!isDialogShowing) {
                isDialogShowing = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The alert cannot be cancelled. Its only button opens the location settings and
                // allows a new alert on a later tick.
                builder.setCancelable(false)
                        .setMessage("Please Enable your GPS setting within 20 sec else you will be logout")
                        .setPositiveButton("Go to setting", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                                isDialogShowing = false;
                            }
                        }).show();
            }
        } else {
            // Turning GPS back on resets the countdown to logout.
            logoutCounter = 0;
        }

    }
}
