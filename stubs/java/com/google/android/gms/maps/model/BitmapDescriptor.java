// Stand-in for Google Maps' BitmapDescriptor: a marker image, either a drawable resource or the
// default pin in a hue (see BitmapDescriptorFactory).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final String image;

    BitmapDescriptor(String image) {
        this.image = image;
    }

    /** "resource:<id>" or "hue:<degrees>". */
    @Override
    public String toString() {
        return image;
    }
}
