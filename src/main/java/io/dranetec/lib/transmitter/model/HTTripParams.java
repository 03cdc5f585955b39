/*
 * Carries the JSON body for starting a trip. Driver and task IDs come from the constructor, and
 * the start location is added later with setStartLocation.
 */
package io.dranetec.lib.transmitter.model;

import com.google.gson.annotations.SerializedName;

import io.dranetec.lib.common.model.HTLocation;

import java.util.ArrayList;

/**
 * Request body for starting a trip. The start location is filled in by the transmitter from the
 * device's last fix.
 */
public class HTTripParams {

    @SerializedName("driver_id")
    private String driverID;

    @SerializedName("task_ids")
    private ArrayList<String> taskIDs;

    @SerializedName("start_location")
    private HTLocation startLocation;

    public HTTripParams(String driverID, ArrayList<String> taskIDs) {
        this.driverID = driverID;
        // The list is kept as given, not copied, so later changes by the caller show in getTaskIDs
        // and in the body.
        this.taskIDs = taskIDs;
    }

    public String getDriverID() {
        return driverID;
    }

    public ArrayList<String> getTaskIDs() {
        return taskIDs;
    }

    public void setStartLocation(HTLocation startLocation) {
        this.startLocation = startLocation;
    }

    @Override
    public String toString() {
        return "HTTripParams{" +
                "driverID='" + driverID + '\'' +
                ", taskIDs=" + taskIDs +
                ", startLocation=" + startLocation +
                '}';
    }
}
