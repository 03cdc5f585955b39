/*
 * Holds the fields that Gson writes as the JSON body for starting a task. The constructor sets
 * both IDs and the vehicle type; start time and location are set later through their setters. With
 * a default Gson, fields still null at that point are left out of the body.
 */
package io.dranetec.lib.transmitter.model;

import com.google.gson.annotations.SerializedName;

import io.dranetec.lib.common.model.HTDriverVehicleType;
import io.dranetec.lib.common.model.HTLocation;

/**
 * Request body for starting a task. The task ID also names the task in the URL; start time and
 * location are filled in by the transmitter.
 */
public class HTTaskParams {

    @SerializedName("task_id")
    private String taskID;

    @SerializedName("driver_id")
    private String driverID;

    /**
     * Already formatted by the caller, in UTC.
     */
    @SerializedName("start_time")
    private String startTime;

    @SerializedName("start_location")
    private HTLocation startLocation;

    @SerializedName("vehicle_type")
    private HTDriverVehicleType vehicleType;

    /**
     * Nothing checks the arguments, so any of them may be null here and reach the body as a
     * missing field.
     */
    public HTTaskParams(String taskID, String driverID, HTDriverVehicleType vehicleType) {
        this.taskID = taskID;
        this.driverID = driverID;
        this.vehicleType = vehicleType;
    }

    public String getTaskID() {
        return taskID;
    }

    public String getDriverID() {
        return driverID;
    }

    /**
     * Unlike the task ID and vehicle type, the driver ID can be replaced after construction.
     */
    public void setDriverID(String driverID) {
        this.driverID = driverID;
    }

    public String getStartTime() {
        return startTime;
    }

    /**
     * Stored as text, not a Date, so it bypasses any Date adapter and is written exactly as given.
     */
    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public HTLocation getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(HTLocation startLocation) {
        this.startLocation = startLocation;
    }

    public HTDriverVehicleType getVehicleType() {
        return vehicleType;
    }

    @Override
    public String toString() {
        // For logging only; startLocation and vehicleType print through their own toString.
        return "HTTaskParams{" +
                "taskID='" + taskID + '\'' +
                ", driverID='" + driverID + '\'' +
                ", startTime='" + startTime + '\'' +
                ", startLocation=" + startLocation +
                ", vehicleType=" + vehicleType +
                '}';
    }
}
