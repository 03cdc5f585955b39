package io.dranetec.lib.transmitter.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Represents a minimal DraneTec trip that takes as input a driver and destination and returns
 * a tracking URL which can be used to track the data.
 */
public class HTLite {

    // Task ID
    //
    @SerializedName("task_id")
    private String taskID;

    // Driver ID
    //
    @SerializedName("driver_id")
    private String driverID;

    // Expected arrival time
    //
    @SerializedName("eta")
    private Date ETA;

    // Tracking URL for the driver
    //
    @SerializedName("tracking_url")
    private String trackingURL;

    /**
     * Null until set or until Gson fills "task_id"; a response without that field leaves it null.
     */
    public String getTaskID() {
        return taskID;
    }

    public void setTaskID(String taskID) {
        this.taskID = taskID;
    }

    /**
     * Null when the "driver_id" field is absent from the parsed JSON.
     */
    public String getDriverID() {
        return driverID;
    }

    public void setDriverID(String driverID) {
        this.driverID = driverID;
    }

    public String getTrackingURL() {
        return trackingURL;
    }

    public void setTrackingURL(String trackingURL) {
        this.trackingURL = trackingURL;
    }

    /**
     * Parsed from "eta" using whatever date format the Gson instance is set up with; null if
     * absent.
     */
    public Date getETA() {
        return ETA;
    }

    public void setETA(Date ETA) {
        this.ETA = ETA;
    }

    @Override
    public String toString() {
        // Date prints with its own toString, so the ETA appears in the device's local time zone.
        return "HTLite{" +
                "taskID='" + taskID + '\'' +
                ", driverID='" + driverID + '\'' +
                ", ETA=" + ETA +
                ", trackingURL='" + trackingURL + '\'' +
                '}';
    }
}
