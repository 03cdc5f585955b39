package io.dranetec.lib.common.network;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import org.json.JSONObject;

import java.nio.charset.Charset;

/**
 * Turns a failed reply into a message and an exception for the caller.
 */
public class HTHttpStatusUtils {

    /**
     * The reply's "detail" or "message" when its body is a JSON object holding one, else the body
     * text; without a body, the error's own message or the status code.
     */
    public static String getMessage(VolleyError error) {
        if (error == null) {
            return null;
        }
        NetworkResponse response = error.networkResponse;
        if (response != null && response.data != null && response.data.length > 0) {
            String body = new String(response.data, Charset.forName("UTF-8"));
            try {
                JSONObject json = new JSONObject(body);
                if (json.has("detail")) return json.getString("detail");
                if (json.has("message")) return json.getString("message");
            } catch (Exception e) {
                // Not a JSON object: the body text is the message.
            }
            return body;
        }
        if (error.getMessage() != null) {
            return error.getMessage();
        }
        return response != null ? "HTTP " + response.statusCode : error.toString();
    }

    /**
     * A client error (4xx) is the request's own fault and will not succeed when sent again, so it
     * is a RuntimeException, which callers treat as final. Anything else is a checked Exception,
     * which callers keep and retry.
     */
    public static Exception getException(VolleyError error) {
        String message = getMessage(error);
        NetworkResponse response = error != null ? error.networkResponse : null;
        if (response != null && 400 <= response.statusCode && response.statusCode <= 499) {
            return new RuntimeException("HTTP " + response.statusCode + ": " + message);
        }
        return new Exception(message, error);
    }
}
