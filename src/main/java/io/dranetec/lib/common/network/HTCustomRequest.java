/*
 * Sends a JSON request through Volley and turns the reply into an object of the given class. The
 * constructor fixes the headers and body once. Volley then reads them through getHeaders and
 * getBody, calls parseNetworkResponse on a worker thread, and passes a success to deliverResponse;
 * a parse failure goes to the error listener.
 */
package io.dranetec.lib.common.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonParseException;

import io.dranetec.lib.common.DraneTec;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * A JSON request to the tracking server whose reply is parsed into T with HTGson. The body is sent
 * as given; a reply that does not parse into T is delivered as a ParseError.
 */
abstract class HTCustomRequest<T> extends Request<T> {

    private final Class<T> mClass;
    private final Map<String, String> mHeaders;
    private final String mBody;
    private final Response.Listener<T> mListener;

    HTCustomRequest(int method, String url, Map<String, String> additionalHeaders, String body,
                    Context context, Class<T> responseClass, Response.Listener<T> listener,
                    Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mClass = responseClass;
        mBody = body;
        mListener = listener;

        mHeaders = new HashMap<>();
        // Without a publishable key, the request goes out with no Authorization header.
        String key = DraneTec.getPublishableKey(context);
        if (key != null) {
            mHeaders.put("Authorization", "Token " + key);
        }
        // Added after the token, so an Authorization entry in additionalHeaders replaces it.
        if (additionalHeaders != null) {
            mHeaders.putAll(additionalHeaders);
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaders;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // A null body makes Volley send no body at all.
        return mBody != null ? mBody.getBytes(Charset.forName("UTF-8")) : null;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Uses the charset named in the Content-Type header, or UTF-8 when none is given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            T result = HTGson.gson().fromJson(json, mClass);
            // Gson yields null for an empty body, such as a 204 reply. Treating that as an error
            // means the listener never receives null.
            if (result == null) {
                throw new JsonParseException("Empty reply");
            }
            // The cache entry is built from the reply's caching headers.
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}
