package io.dranetec.lib.common.model;

import android.location.Location;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A device fix as the tracking server takes it. Accuracy, bearing and speed stay null, and are
 * left out of the JSON, when the fix has none.
 */
public class HTLocation {

    @SerializedName("latitude")
    private double latitude;

    @SerializedName("longitude")
    private double longitude;

    @SerializedName("accuracy")
    private Float accuracy;

    @SerializedName("bearing")
    private Float bearing;

    @SerializedName("speed")
    private Float speed;

    @SerializedName("provider")
    private String provider;

    // Time of the fix
    //
    @SerializedName("recorded_at")
    private Date recordedAt;

    public HTLocation(Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.accuracy = location.hasAccuracy() ? location.getAccuracy() : null;
        this.bearing = location.hasBearing() ? location.getBearing() : null;
        this.speed = location.hasSpeed() ? location.getSpeed() : null;
        this.provider = location.getProvider();
        this.recordedAt = new Date(location.getTime());
    }

    /**
     * Builds the Android fix back, for requests kept while offline and sent later.
     */
    public Location toLocation() {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        if (accuracy != null) location.setAccuracy(accuracy);
        if (bearing != null) location.setBearing(bearing);
        if (speed != null) location.setSpeed(speed);
        if (recordedAt != null) location.setTime(recordedAt.getTime());
        return location;
    }

    @Override
    public String toString() {
        return "HTLocation{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", accuracy=" + accuracy +
                ", bearing=" + bearing +
                ", speed=" + speed +
                ", provider='" + provider + '\'' +
                ", recordedAt=" + recordedAt +
                '}';
    }
}
