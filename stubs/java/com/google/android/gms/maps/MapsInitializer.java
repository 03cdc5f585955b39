// Stand-in for Google Maps' MapsInitializer. The stand-in map draws nothing, so there is
// nothing to load before markers and icons are made.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
