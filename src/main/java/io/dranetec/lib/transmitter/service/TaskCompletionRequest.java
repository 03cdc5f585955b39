/*
 * Builds the JSON body for completing a task from an Android Location and a completion time.
 */
package io.dranetec.lib.transmitter.service;

import android.location.Location;

import com.google.gson.annotations.SerializedName;

import io.dranetec.lib.common.model.HTLocation;

import java.util.Date;

/**
 * Request body for completing a task.
 */
class TaskCompletionRequest {

    @SerializedName("completion_location")
    private HTLocation completionLocation;

    @SerializedName("completion_time")
    private Date completionTime;

    public TaskCompletionRequest(Location location, Date completionTime) {
        // Converted at once into HTLocation, the form Gson writes; the Date is written in the
        // Gson's date format.
        this.completionLocation = new HTLocation(location);
        this.completionTime = completionTime;
    }
}
