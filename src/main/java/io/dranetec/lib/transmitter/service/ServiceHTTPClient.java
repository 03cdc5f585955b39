/*
 * Sends the SDK's requests to the backend: starting and ending trips, tasks, lite trips and
 * shifts, fetching SDK controls, and posting batches of locations. Each public method builds the
 * URL, serializes parameters with the shared HTGson setup, adds battery headers (plus device
 * headers for controls and location posts), and queues the request under a tag. Volley failures
 * are passed to onError, which turns them into a small set of exception types for the caller's
 * ErrorCallback. Most requests share the tag mTag, so cancelRequests drops them together.
 */
package io.dranetec.lib.transmitter.service;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;

import io.dranetec.lib.common.DraneTec;
import io.dranetec.lib.common.model.HTTask;
import io.dranetec.lib.common.network.HTCustomGetRequest;
import io.dranetec.lib.common.network.HTCustomPostRequest;
import io.dranetec.lib.common.network.HTGson;
import io.dranetec.lib.common.network.HTHttpClient;
import io.dranetec.lib.common.network.HTHttpStatusUtils;
import io.dranetec.lib.common.util.HTLog;
import io.dranetec.lib.transmitter.model.HTLite;
import io.dranetec.lib.transmitter.model.HTLiteParams;
import io.dranetec.lib.transmitter.model.HTShift;
import io.dranetec.lib.transmitter.model.HTShiftParams;
import io.dranetec.lib.transmitter.model.HTTaskParams;
import io.dranetec.lib.transmitter.model.HTTrip;
import io.dranetec.lib.transmitter.model.HTTripParams;
import io.dranetec.lib.transmitter.model.callback.ErrorCallback;
import io.dranetec.lib.transmitter.model.callback.HTLiteStatusCallback;
import io.dranetec.lib.transmitter.model.callback.HTShiftStatusCallback;
import io.dranetec.lib.transmitter.model.callback.HTTaskStatusCallback;
import io.dranetec.lib.transmitter.model.callback.HTTripStatusCallback;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class ServiceHTTPClient {

    private Context mContext;
    private HTHttpClient mHTTPClient;
    /**
     * When this is null, getRequestHeaders sends neither Authorization nor User-agent.
     */
    private String mToken;
    /**
     * Serves both as the log tag and as the queue tag for every request except getSDKControls,
     * which takes its own tag.
     */
    private String mTag;

    public ServiceHTTPClient(Context context, String tag) {
        this.mContext = context;
        this.mTag = tag;
        this.mHTTPClient = new HTHttpClient(context);
        // The key is read only here, so a key set after construction is not picked up by this
        // instance.
        this.mToken = DraneTec.getPublishableKey(mContext);
    }

    /**
     * With no end location it fails at once, without any network call. Otherwise it POSTs the end
     * location and time to the trip's end endpoint and passes the returned trip to the callback.
     */
    public void endTrip(String tripID, Date endTripTime, Location location,
                        TripClientEndTripCallback callback) {
        if (location == null) {
            HTLog.w(mTag, "Unable to find end location. Please check if location services are enabled and try again");
            callback.onError(new RuntimeException("Unable to find end location. Please check if location services are enabled and try again"));
        } else {
            String url = "https://app.tracker.example/api/v1/trips/" + tripID + "/end/";

            EndTripRequest endTripRequest = new EndTripRequest(location, endTripTime);

            Gson gson = HTGson.gson();
            String endTripRequestInString = gson.toJson(endTripRequest);

            BatteryLevel batteryLevel = new BatteryLevel(mContext);
            HashMap<String, String> additionalHeaders = batteryLevel.getBatteryHeader();

            // The battery header is the only header this method adds itself.
            HTCustomPostRequest<HTTrip> jsonObjReq = new HTCustomPostRequest<>(url, additionalHeaders,
                    endTripRequestInString, mContext, HTTrip.class,
                    new Response.Listener<HTTrip>() {
                        @Override
                        public void onResponse(HTTrip response) {
                            HTLog.i(mTag, "Trip ended successfully.");
                            if (callback != null)
                                callback.onSuccess(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onError(error, callback);
                }
            });
            // Queued under mTag, so cancelRequests can drop it before it completes.
            mHTTPClient.addToRequestQueue(jsonObjReq, mTag);
        }
    }

    /**
     * Follows the same flow as endTrip, for a task's completion endpoint. The reply is parsed as
     * an HTTrip, and the callback receives the task ID together with that trip's driver-live flag.
     */
    public void completeTask(final String taskID, Date completeTaskTime,
                             Location location, ClientCompleteTaskCallback callback) {
        if (location == null) {
            HTLog.w(mTag, "Unable to find completion location. Please check if location services are enabled and try again");
            callback.onError(new RuntimeException("Unable to find completion location. Please check if location services are enabled and try again"));
        } else {
            String url = "https://app.tracker.example/api/v1/tasks/" +
                    taskID + "/completed/";

            TaskCompletionRequest taskCompletionRequest = new TaskCompletionRequest(location, completeTaskTime);

            Gson gson = HTGson.gson();
            String taskCompletionRequestInString = gson.toJson(taskCompletionRequest);

            BatteryLevel batteryLevel = new BatteryLevel(mContext);
            HashMap<String, String> additionalHeaders = batteryLevel.getBatteryHeader();

            HTCustomPostRequest<HTTrip> jsonObjReq = new HTCustomPostRequest<>(url, additionalHeaders,
                    taskCompletionRequestInString, mContext, HTTrip.class,
                    new Response.Listener<HTTrip>() {
                        @Override
                        public void onResponse(HTTrip response) {
                            HTLog.i(mTag, "Task completed successfully.");
                            if (callback != null) {
                                callback.onSuccess(taskID, response.getIsDriverLive());
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onError(error, callback);
                }
            });
            mHTTPClient.addToRequestQueue(jsonObjReq, mTag);
        }
    }

    /**
     * Maps an error to an exception in a fixed order: null error, then NoConnectionError, then a
     * missing network response, then a 5xx status, then any other status. The order matters
     * because statusCode is read only once networkResponse is known to be non-null. With a null
     * callback it still logs but reports nothing.
     */
    private void onError(VolleyError error, ErrorCallback callback) {
        HTLog.e(mTag, "Volley Error on Response : " + (error != null ? error.getMessage() : null));

        // Also reached directly from the location posts when the URL or batch is null, which
        // yields the generic NoResponseException.
        if (error == null) {
            if (callback != null)
                callback.onError(new NoResponseException("Something went wrong. Please try again."));
            HTLog.e(mTag, "Something went wrong. Please try again.");
        } else if (error instanceof NoConnectionError) {
            if (callback != null)
                callback.onError(new NoConnectionException("We had some trouble connecting. Please try again in sometime."));
            HTLog.e(mTag, "We had some trouble connecting. Please try again in sometime.");
        } else if (error.networkResponse == null) {
            if (callback != null)
                callback.onError(new NoResponseException("There was no response from the server. Please try again in sometime."));
            HTLog.e(mTag, "There was no response from the server. Please try again in sometime.");
        } else if (500 <= error.networkResponse.statusCode && error.networkResponse.statusCode <= 599) {
            if (callback != null) callback.onError(new ServerException(HTHttpStatusUtils.getMessage(error)));
            HTLog.e(mTag, "Internal Server Error: There was an error on the server and we" +
                    " have been notified. Try again later.");
        } else {
            HTLog.e(mTag, "Error: " + error.networkResponse.statusCode);
            Exception e = HTHttpStatusUtils.getException(error);
            HTLog.e(mTag, e.getMessage(), e);
            if (callback != null) callback.onError(e);
        }
    }

    /**
     * Builds the full header set for the plain Volley requests that post locations, which get no
     * headers from anywhere else in this class. Battery and device headers are written after the
     * token headers, so a key they share with those would replace it.
     */
    private Map<String, String> getRequestHeaders() {
        BatteryLevel batteryLevel = new BatteryLevel(mContext);
        DeviceID deviceID = new DeviceID();

        HashMap<String, String> additionalHeaders = new HashMap<>();
        additionalHeaders.putAll(batteryLevel.getBatteryHeader());
        additionalHeaders.putAll(deviceID.getDeviceHeader());

        Map<String, String> headers = new HashMap<>();
        if (mToken != null) {
            headers.put("Authorization", "Token " + mToken);
            headers.put("User-agent", "Dranetec (Android " + Build.VERSION.RELEASE +
                    ") TransmitterSDK/1.1.0 (1609)");
        }
        if (additionalHeaders != null) {
            for (Map.Entry<String, String> entry : additionalHeaders.entrySet())
                headers.put(entry.getKey(), entry.getValue());
        }
        return headers;
    }

    /**
     * Cancels only requests queued under mTag. A controls fetch queued under a different tag keeps
     * running.
     */
    public void cancelRequests() {
        mHTTPClient.getRequestQueue().cancelAll(mTag);
    }

    /**
     * Posts one JSON object. A null URL or body reports the error through onError and queues
     * nothing.
     */
    public void postLocation(String url, JSONObject locationBatch,
                             final PostLocationCallback callback) {
        HTLog.i(mTag, "Posting location object");
        if (url == null || locationBatch == null) {
            onError(null, callback);
            return;
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                url, locationBatch, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                onPostLocationSuccess(callback);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onPostLocationError(error, callback);
            }
        }) {
            // Volley asks for headers when it sends the request, so the battery level is read at
            // send time, not when the request is built.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getRequestHeaders();
            }
        };

        mHTTPClient.addToRequestQueue(jsonObjectRequest, mTag);
    }

    /**
     * Same flow as postLocation, but posts a JSON array of locations.
     */
    public void postLocations(String url, JSONArray locationBatch, final PostLocationCallback callback) {
        if (url == null || locationBatch == null) {
            onError(null, callback);
            return;
        }

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.POST,
                url, locationBatch, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                onPostLocationSuccess(callback);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onPostLocationError(error, callback);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getRequestHeaders();
            }

            // The reply body is ignored: any successful response becomes an empty array with cache
            // headers from the response. An empty or non-array body therefore still counts as
            // success and reaches onPostLocationSuccess.
            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                Response<JSONArray> r;
                try {
                    r = Response.success(
                            new JSONArray("[]"),
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    // A failure here becomes a ParseError, which Volley passes to the error
                    // listener above.
                    r = Response.error(new ParseError(e));
                }
                return r;
            }
        };

        mHTTPClient.addToRequestQueue(jsonArrayRequest, mTag);
    }

    /**
     * A null callback is rejected with IllegalArgumentException before anything is cancelled or
     * queued. Pending requests under the given tag are cancelled first, so repeated fetches with
     * one tag leave only the newest in flight.
     */
    public void getSDKControls(String tag, final String driverID,
                               final SDKControlsCallback callback) {
        if (callback == null) {
            HTLog.e(mTag, "Required Parameter: 'callback' is required to fetch trip controls");
            throw new IllegalArgumentException("Required Parameter: 'callback' is required to fetch trip controls");
        }

        mHTTPClient.cancelPendingRequests(tag);

        String url = "https://app.tracker.example/api/v1/sdkcontrols/" +
                "driver/" + driverID + "/";

        BatteryLevel batteryLevel = new BatteryLevel(mContext);
        DeviceID deviceID = new DeviceID();
        HashMap<String, String> headers = new HashMap<>();
        headers.putAll(batteryLevel.getBatteryHeader());
        headers.putAll(deviceID.getDeviceHeader());

        // Sends battery and device headers and no body. The reply is deserialized into SDKControls
        // and passed to the callback unchanged.
        HTCustomGetRequest<SDKControls> jsonRequest = new HTCustomGetRequest<>(url, headers, null,
                mContext, SDKControls.class, new Response.Listener<SDKControls>() {
            @Override
            public void onResponse(SDKControls response) {
                HTLog.i(mTag, "SDK controls received");
                callback.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onError(error, callback);
            }
        });

        mHTTPClient.addToRequestQueue(jsonRequest, tag);
    }

    private void onPostLocationSuccess(PostLocationCallback callback) {
        HTLog.i(mTag, "Successfully posted location data");
        if (callback != null) {
            callback.onPostLocationSuccess();
        }
    }

    /**
     * With a null callback the failure is only logged as a warning. onError is not called, so its
     * own error logs are skipped too.
     */
    private void onPostLocationError(VolleyError error, PostLocationCallback callback) {
        HTLog.w(mTag, "Error posting location data");
        if (callback != null) onError(error, callback);
    }

    /**
     * POSTs the serialized trip parameters to the trips collection. params is logged via toString
     * before serializing, so a null params throws.
     */
    public void startTrip(HTTripParams params, final HTTripStatusCallback callback) {
        String url = "https://app.tracker.example/api/v1/trips/";
        HTLog.i(mTag, "Starting Trip with following details: " + params.toString());

        Gson gson = HTGson.gson();
        String paramsInString = gson.toJson(params);

        BatteryLevel batteryLevel = new BatteryLevel(mContext);
        HashMap<String, String> additionalHeaders = batteryLevel.getBatteryHeader();

        HTCustomPostRequest<HTTrip> jsonObjReq = new HTCustomPostRequest<>(url, additionalHeaders, paramsInString, mContext,
                HTTrip.class, new Response.Listener<HTTrip>() {
                    @Override
                    public void onResponse(HTTrip trip) {
                        if (callback != null) callback.onSuccess(trip);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onError(error, callback);
            }
        });
        mHTTPClient.addToRequestQueue(jsonObjReq, mTag);
    }

    /**
     * GETs the current state of one trip with no body, adding only the battery header.
     */
    public void refreshTrip(String tripID, final HTTripStatusCallback callback) {
        String url = "https://app.tracker.example/api/v1/trips/" + tripID + "/";

        BatteryLevel batteryLevel = new BatteryLevel(mContext);
        HashMap<String, String> additionalHeaders = batteryLevel.getBatteryHeader();

        HTCustomGetRequest<HTTrip> jsonRequest = new HTCustomGetRequest<>(url, additionalHeaders, null,
                mContext, HTTrip.class, new Response.Listener<HTTrip>() {
            @Override
            public void onResponse(HTTrip trip) {
                if (callback != null) callback.onSuccess(trip);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onError(error, callback);
            }
        });

        mHTTPClient.addToRequestQueue(jsonRequest, mTag);
    }

    /**
     * The task ID from params goes into the path, and the whole params object is also sent as the
     * body. This method always passes false as the first callback argument.
     */
    public void startTask(HTTaskParams params, final HTTaskStatusCallback callback) {
        StringBuilder url = new StringBuilder("https://app.tracker.example/api/v1/tasks/" + params.getTaskID() + "/start/");
        HTLog.i(mTag, "Starting Task with following details: " + params.toString());

        Gson gson = HTGson.gson();
        String paramsInString = gson.toJson(params);

        BatteryLevel batteryLevel = new BatteryLevel(mContext);
        HashMap<String, String> additionalHeaders = batteryLevel.getBatteryHeader();

        HTCustomPostRequest<HTTask> jsonObjReq = new HTCustomPostRequest<>(url.toString(), additionalHeaders, paramsInString, mContext,
                HTTask.class, new Response.Listener<HTTask>() {
                    @Override
                    public void onResponse(HTTask task) {
                        if (callback != null) callback.onSuccess(false, task);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onError(error, callback);
            }
        });
        mHTTPClient.addToRequestQueue(jsonObjReq, mTag);
    }

    /**
     * Passes the same false first argument as startTask, so a caller cannot tell a refresh from a
     * start by that argument.
     */
    public void refreshTask(String taskID, final HTTaskStatusCallback callback) {
        StringBuilder url = new StringBuilder("https://app.tracker.example/api/v1/tasks/" + taskID + "/");

        BatteryLevel batteryLevel = new BatteryLevel(mContext);
        HashMap<String, String> additionalHeaders = batteryLevel.getBatteryHeader();

        HTCustomGetRequest<HTTask> jsonRequest = new HTCustomGetRequest<>(url.toString(), additionalHeaders, null,
                mContext, HTTask.class, new Response.Listener<HTTask>() {
            @Override
            public void onResponse(HTTask task) {
                if (callback != null) callback.onSuccess(false, task);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onError(error, callback);
            }
        });

        mHTTPClient.addToRequestQueue(jsonRequest, mTag);
    }

    /**
     * POSTs the lite-trip parameters and logs the returned object before passing it to the
     * callback.
     */
    public void startLiteTrip(HTLiteParams params, final HTLiteStatusCallback callback) {
        String url = "https://app.tracker.example/api/v1/trips/lite/";
        HTLog.i(mTag, "Starting Lite Trip with following details: " + params.toString());

        Gson gson = HTGson.gson();
        String paramsInString = gson.toJson(params);

        BatteryLevel batteryLevel = new BatteryLevel(mContext);
        HashMap<String, String> additionalHeaders = batteryLevel.getBatteryHeader();

        HTCustomPostRequest<HTLite> jsonObjReq = new HTCustomPostRequest<>(url, additionalHeaders, paramsInString, mContext,
                HTLite.class, new Response.Listener<HTLite>() {
                    @Override
                    public void onResponse(HTLite liteTripResponse) {
                        HTLog.i(mTag, "Lite Trip Response : " + liteTripResponse.toString());
                        if (callback != null) callback.onSuccess(liteTripResponse);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onError(error, callback);
            }
        });
        mHTTPClient.addToRequestQueue(jsonObjReq, mTag);
    }

    /**
     * The driver ID in the path comes from shiftParams, and the same params object is sent as the
     * body.
     */
    public void startShift(final HTShiftParams shiftParams, final HTShiftStatusCallback callback) {
        String url = "https://app.tracker.example/api/v1/drivers/" + shiftParams.getDriverID() + "/start_shift/";
        HTLog.i(mTag, "Starting Shift with following details: " + shiftParams.toString());

        Gson gson = HTGson.gson();
        String paramsInString = gson.toJson(shiftParams);

        BatteryLevel batteryLevel = new BatteryLevel(mContext);
        HashMap<String, String> additionalHeaders = batteryLevel.getBatteryHeader();

        HTCustomPostRequest<HTShift> jsonObjReq = new HTCustomPostRequest<>(url, additionalHeaders, paramsInString, mContext,
                HTShift.class, new Response.Listener<HTShift>() {
                    @Override
                    public void onResponse(HTShift shift) {
                        HTLog.i(mTag, "Shift Response: " + shift.toString());
                        if (callback != null) callback.onSuccess(shift);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onError(error, callback);
            }
        });
        mHTTPClient.addToRequestQueue(jsonObjReq, mTag);
    }

    /**
     * Builds the body from EndTripRequest, so ending a shift sends the same location-and-time
     * shape as ending a trip, to the driver's end-shift endpoint.
     */
    public void stopShift(String driverID, Location location, Date endTime,
                          final HTShiftStatusCallback callback) {
        EndTripRequest endTripRequest = new EndTripRequest(location, endTime);

        Gson gson = HTGson.gson();
        String endTripRequestString = gson.toJson(endTripRequest);
        HTLog.i(mTag, "Ending shift: " + endTripRequestString);

        BatteryLevel batteryLevel = new BatteryLevel(mContext);
        HashMap<String, String> additionalHeaders = batteryLevel.getBatteryHeader();

        String url = "https://app.tracker.example/api/v1/drivers/" + driverID + "/end_shift/";
        HTCustomPostRequest<HTShift> jsonObjReq = new HTCustomPostRequest<>(url, additionalHeaders,
                endTripRequestString, mContext, HTShift.class,
                new Response.Listener<HTShift>() {
                    @Override
                    public void onResponse(HTShift shift) {
                        HTLog.i(mTag, "Shift ended successfully for driver : " + driverID);
                        if (callback != null) {
                            callback.onSuccess(shift);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onError(error, callback);
            }
        });
        mHTTPClient.addToRequestQueue(jsonObjReq, mTag);
    }
}
