package io.dranetec.lib.common.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Sends the library's requests through one Volley queue, shared by every client in the process.
 */
public class HTHttpClient {

    private static RequestQueue sRequestQueue;

    private Context mContext;

    public HTHttpClient(Context context) {
        mContext = context.getApplicationContext();
    }

    public RequestQueue getRequestQueue() {
        synchronized (HTHttpClient.class) {
            if (sRequestQueue == null) {
                sRequestQueue = Volley.newRequestQueue(mContext);
            }
            return sRequestQueue;
        }
    }

    /**
     * The tag lets cancelPendingRequests drop the request later.
     */
    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    public void cancelPendingRequests(Object tag) {
        getRequestQueue().cancelAll(tag);
    }
}
