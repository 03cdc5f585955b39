// Stand-in for Google Play services' ConnectionResult: the status a connection or an
// availability check reports. Only the success code is used here.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
