// Stand-in for Google Maps' CameraUpdate: a camera move made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private static final float MAX_ZOOM = 21;

    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The camera after this move on a view of the given size. Bounds are centred and shown at the
     * closest zoom that fits them inside the padding; a view not laid out yet keeps the zoom.
     */
    CameraPosition apply(CameraPosition current, int width, int height) {
        if (bounds == null) {
            return new CameraPosition(target, zoom != null ? zoom : current.zoom);
        }
        float fit = current.zoom;
        double spanX = Projection.worldX(bounds.northeast.longitude, 0) - Projection.worldX(bounds.southwest.longitude, 0);
        double spanY = Projection.worldY(bounds.southwest.latitude, 0) - Projection.worldY(bounds.northeast.latitude, 0);
        double roomX = width - 2 * padding;
        double roomY = height - 2 * padding;
        if (roomX > 0 && roomY > 0) {
            double log2 = Math.log(2);
            fit = (float) Math.min(MAX_ZOOM, Math.min(Math.log(roomX / spanX) / log2, Math.log(roomY / spanY) / log2));
        }
        return new CameraPosition(bounds.getCenter(), fit);
    }
}
