/*
 * Keeps the SDK controls in shared preferences as Gson JSON and tells a caller what a new set of
 * controls calls for. setSDKControls first checks whether the new controls end a trip or shift
 * whose service is still running. Only if neither applies does it store them, compare them with
 * the controls held before the call, and report which follow-up work the changed values need.
 * getSDKControls falls back to built-in defaults and stores them when nothing is saved. The static
 * isServiceRunning backs the running-service checks.
 */
package io.dranetec.lib.transmitter.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

import io.dranetec.lib.common.util.HTLog;

class SDKControlsManager extends ControlsManager<SDKControls> {

    private final static String TAG = SDKControlsManager.class.getSimpleName();

    private final static String SDK_CONTROLS_PREFERENCE_KEY = "io.dranetec.lib:SharedPreferenceTripControls";
    private final static Integer LOCATION_REQUEST_INTERVAL = 5;
    private final static Integer LOCATION_REQUEST_DISPLACEMENT = 30;
    private final static Integer PERIODIC_TASK_INTERVAL = 60;

    private Context mContext;

    public SDKControlsManager(Context context) {
        mContext = context;
    }

    /**
     * A null sdkControls does nothing and never calls the callback. At most one callback method
     * fires per call, and the controls are written only on the update path.
     */
    public void setSDKControls(SDKControls sdkControls, UpdateControlsCallback callback) {
        if (sdkControls != null) {
            Boolean isTripLive = sdkControls.getLive();
            // A null live flag counts as not ended. Only an explicit false while TaskService or
            // TripService is running reports the end, and then the new controls are not stored.
            if (isTripLive != null && !isTripLive && (isServiceRunning(getContext(), TaskService.class)
                    || isServiceRunning(getContext(), TripService.class))) {
                if (callback != null) {
                    callback.OnControlsTaskEnded();
                }
            } else {
                Boolean isShiftLive = sdkControls.getShiftLive();
                // Checked only when the trip branch did not fire. It uses the same rule: an
                // explicit false together with a running ShiftService.
                if (isShiftLive != null && !isShiftLive && isServiceRunning(getContext(), ShiftService.class)) {
                    if (callback != null) {
                        callback.onControlsShiftEnded();
                    }
                } else {
                    // The old controls must be read before the write below. Reading them
                    // afterwards would compare the new controls with themselves and never flag a
                    // change.
                    SDKControls currentControls = getSavedControls(SDKControls.class);
                    SharedPreferences.Editor editor = getEditor();
                    Gson gson = new Gson();
                    String sdkControlsJson = gson.toJson(sdkControls);
                    editor.putString(getControlsPreferenceKey(), sdkControlsJson);
                    editor.apply();

                    boolean isPeriodicTaskRequired = false;
                    boolean isLocationRequestRequired = false;

                    // With no earlier controls both flags stay false. Example: an old batch
                    // duration of 60 and a new one of 120, with displacement and duration
                    // unchanged, gives OnControlsUpdate(false, true).
                    if (currentControls != null) {
                        if (!currentControls.getBatchDuration().
                                equals(sdkControls.getBatchDuration()))
                            isPeriodicTaskRequired = true;

                        if (!currentControls.getMinimumDisplacement().
                                equals(sdkControls.getMinimumDisplacement())
                                || !currentControls.getMinimumDuration().
                                equals(sdkControls.getMinimumDuration()))
                            isLocationRequestRequired = true;
                    }

                    if (callback != null)
                        callback.OnControlsUpdate(isLocationRequestRequired, isPeriodicTaskRequired);
                }
            }
        }
    }

    /**
     * When nothing is saved, the defaults are stored through setSDKControls with no callback, so
     * no caller is notified of that write.
     */
    public SDKControls getSDKControls() {
        SDKControls sdkControls = getSavedControls(SDKControls.class);
        if (sdkControls == null) {
            sdkControls = getDefaultControls();
            setSDKControls(sdkControls, null);
        }
        return sdkControls;
    }

    @Override
    public SDKControls getDefaultControls() {
        // Arguments follow the constructor order: driver ID, then the periodic task interval 60,
        // then the location request interval 5, then the displacement 30.
        return new SDKControls("", PERIODIC_TASK_INTERVAL, LOCATION_REQUEST_INTERVAL, LOCATION_REQUEST_DISPLACEMENT);
    }

    /**
     * Saved controls are dropped only when they carry a non-empty driver ID that differs from
     * driverID, ignoring case. A null driverID leaves them untouched. Note that getSDKControls may
     * save the defaults first.
     */
    public void clearSDKControlsOtherThanID(String driverID) {
        if (driverID != null) {
            SDKControls sdkControls = getSDKControls();
            if (sdkControls != null && !TextUtils.isEmpty(sdkControls.getDriverID()) &&
                    !sdkControls.getDriverID().equalsIgnoreCase(driverID)) {
                clearControls();
            }
        }
    }

    @Override
    protected String getControlsPreferenceKey() {
        return SDK_CONTROLS_PREFERENCE_KEY;
    }

    @Override
    protected Context getContext() {
        return mContext;
    }

    /**
     * Scans every running service the system reports and matches the fully qualified class name.
     * Any exception, such as a missing system service, is logged and gives false.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            HTLog.e(serviceClass.getSimpleName(), "Exception in isServiceRunning: " + e);
            e.printStackTrace();
        }
        return false;
    }
}
