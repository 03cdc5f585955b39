package io.dranetec.lib.transmitter.service;

import android.location.Location;

import com.google.gson.annotations.SerializedName;

import io.dranetec.lib.common.model.HTLocation;

import java.util.Date;

/**
 * Request body for ending a trip or a shift. A null location is left out of the JSON.
 */
class EndTripRequest {

    @SerializedName("end_location")
    private HTLocation endLocation;

    @SerializedName("end_time")
    private Date endTime;

    public EndTripRequest(Location location, Date endTime) {
        this.endLocation = location != null ? new HTLocation(location) : null;
        this.endTime = endTime;
    }
}
