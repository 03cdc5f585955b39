package io.dranetec.lib.common.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.Map;

/**
 * GETs url and parses the reply into T. Volley sends no body with a GET, so body is normally null.
 */
public class HTCustomGetRequest<T> extends HTCustomRequest<T> {

    public HTCustomGetRequest(String url, Map<String, String> additionalHeaders, String body,
                              Context context, Class<T> responseClass, Response.Listener<T> listener,
                              Response.ErrorListener errorListener) {
        super(Request.Method.GET, url, additionalHeaders, body, context, responseClass, listener,
                errorListener);
    }
}
