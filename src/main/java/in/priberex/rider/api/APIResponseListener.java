/*
 * Callbacks the API tasks use to report a response or an error.
 */
package in.priberex.rider.api;

public interface APIResponseListener {
    void onSuccess(Object response);
    void onError(String message);
}
