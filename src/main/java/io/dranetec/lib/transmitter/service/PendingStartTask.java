/*
 * Records one task start kept for later: task and driver IDs, start time as a string, start
 * location, vehicle type and a started flag. PendingStartTaskList stores lists of these as JSON.
 * It finds, deduplicates and removes entries through equals, which compares only the task ID.
 */
package io.dranetec.lib.transmitter.service;

import io.dranetec.lib.common.model.HTDriverVehicleType;
import io.dranetec.lib.common.model.HTLocation;

/**
 * Class for pending start tasks.
 *
 */

public class PendingStartTask {

    private String taskID;
    private String driverID;
    private String startTime;
    private HTLocation startLocation;
    /**
     * Stays false until setStarted(true); PendingStartTaskList.haveAllTasksStartedSuccessfully
     * reads it.
     */
    private boolean started = false;
    private HTDriverVehicleType vehicleType;

    /**
     * ID-only form that PendingStartTaskList.clearPendingStartTask builds as a search key, which
     * works because equals looks only at the task ID.
     */
    public PendingStartTask(String taskID) {
        this.taskID = taskID;
    }

    public PendingStartTask(String taskID, String driverID, String startTime, HTLocation startLocation, HTDriverVehicleType vehicleType) {
        this.taskID = taskID;
        this.driverID = driverID;
        this.startTime = startTime;
        this.startLocation = startLocation;
        this.vehicleType = vehicleType;
    }

    public String getTaskID() {
        return taskID;
    }

    public void setTaskID(String taskID) {
        this.taskID = taskID;
    }

    public String getDriverID() {
        return driverID;
    }

    public void setDriverID(String driverID) {
        this.driverID = driverID;
    }

    public String getStartTime() {
        return startTime;
    }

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

    public void setVehicleType(HTDriverVehicleType vehicleType) {
        this.vehicleType = vehicleType;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    @Override
    public int hashCode() {
        // Depends only on taskID, plus 17; for example, a null taskID hashes to 17.
        int hashcode = 0;
        hashcode = (taskID == null ? 0 : taskID.hashCode());
        hashcode = hashcode + 17;
        return hashcode;
    }

    @Override
    public boolean equals(Object obj) {
        // Two instances are equal when both are exactly this class and their task IDs match
        // ignoring case, so "ab" equals "AB". A null task ID on either side makes them unequal,
        // unless obj is this same object.
        boolean isEqual = false;
        if (obj == this) {
            isEqual = true;
        } else if ((obj != null) && (obj.getClass() == this.getClass())) {
            PendingStartTask other = (PendingStartTask) obj;
            if (this.taskID == null) {
                return false;
            } else if (other.taskID == null) {
                return false;
            } else {
                isEqual = taskID.equalsIgnoreCase(other.taskID);
            }

        }
        return isEqual;
    }
}
