package io.dranetec.lib.transmitter.service;

import android.location.Location;

import com.google.gson.annotations.SerializedName;

import io.dranetec.lib.common.model.HTLocation;

import java.util.List;

/**
 * One collected fix, tagged with the trip or driver it belongs to. Stored as JSON in LocationTable
 * and posted in batches to the GPS endpoint.
 */
class GPSLocation {

    @SerializedName("location")
    private HTLocation location;

    /**
     * "gps" while GPS has a fix, else "non_gps" (GPSStatusListener).
     */
    @SerializedName("provider")
    private String provider;

    @SerializedName("trip_id")
    private String tripID;

    @SerializedName("driver_id")
    private String driverID;

    // Activities recognised at the time of the fix, with their confidence (0 to 100)
    //
    @SerializedName("activities")
    private List<String> activities;

    @SerializedName("activity_confidence")
    private Integer activityConfidence;

    public GPSLocation(Location location, String provider) {
        this.location = new HTLocation(location);
        this.provider = provider;
    }

    public String getTripID() {
        return tripID;
    }

    public void setTripID(String tripID) {
        this.tripID = tripID;
    }

    public String getDriverID() {
        return driverID;
    }

    public void setDriverID(String driverID) {
        this.driverID = driverID;
    }

    public void setActivityDetails(List<String> activities, Integer activityConfidence) {
        this.activities = activities;
        this.activityConfidence = activityConfidence;
    }
}
