/*
 * Fixes the HTTP method of the shared request class to POST and passes every other argument
 * through unchanged, leaving headers, body and reply parsing to HTCustomRequest.
 */
package io.dranetec.lib.common.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.Map;

/**
 * POSTs the JSON body to url and parses the reply into T.
 */
public class HTCustomPostRequest<T> extends HTCustomRequest<T> {

    public HTCustomPostRequest(String url, Map<String, String> additionalHeaders, String body,
                               Context context, Class<T> responseClass, Response.Listener<T> listener,
                               Response.ErrorListener errorListener) {
        super(Request.Method.POST, url, additionalHeaders, body, context, responseClass, listener,
                errorListener);
    }
}
