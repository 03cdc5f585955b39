// Stand-in for Google Maps' Projection: turns points into pixels of the map's view and back,
// in the Web Mercator projection (256-pixel world at zoom 0) around the camera's target, which
// sits at the centre of the view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private static final double TILE_SIZE = 256;
    /** Keeps the poles, which Mercator sends to infinity, at a finite pixel. */
    private static final double MAX_SIN_LATITUDE = 0.9999;

    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        double x = worldX(location.longitude, camera.zoom) - worldX(camera.target.longitude, camera.zoom);
        double y = worldY(location.latitude, camera.zoom) - worldY(camera.target.latitude, camera.zoom);
        return new Point((int) Math.round(x + width / 2.0), (int) Math.round(y + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double scale = TILE_SIZE * Math.pow(2, camera.zoom);
        double x = worldX(camera.target.longitude, camera.zoom) + point.x - width / 2.0;
        double y = worldY(camera.target.latitude, camera.zoom) + point.y - height / 2.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / scale))));
        return new LatLng(latitude, x / scale * 360 - 180);
    }

    static double worldX(double longitude, float zoom) {
        return (longitude + 180) / 360 * TILE_SIZE * Math.pow(2, zoom);
    }

    static double worldY(double latitude, float zoom) {
        double sin = Math.max(-MAX_SIN_LATITUDE, Math.min(MAX_SIN_LATITUDE, Math.sin(Math.toRadians(latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE_SIZE * Math.pow(2, zoom);
    }
}
