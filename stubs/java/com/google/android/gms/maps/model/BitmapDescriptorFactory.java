// Stand-in for Google Maps' BitmapDescriptorFactory (see BitmapDescriptor).
package com.google.android.gms.maps.model;

/**
 * Works before MapsInitializer has run, which Google Maps does not allow.
 */
public final class BitmapDescriptorFactory {

    public static final float HUE_RED = 0.0f;
    public static final float HUE_GREEN = 120.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor("resource:" + resourceId);
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor("hue:" + hue);
    }
}
