package io.dranetec.lib.transmitter.service;

import android.location.Location;

import io.dranetec.lib.common.model.HTLocation;

import java.util.Date;

/**
 * A task completion that could not be sent yet; PendingTaskList keeps it until it is retried.
 */
public class PendingTask {

    private String taskID;
    private String tripID;
    private String driverID;
    /**
     * Kept as an HTLocation, which Gson can store, and given back as an Android Location.
     */
    private HTLocation completionLocation;
    private Date completionTime;
    /**
     * Null until a retry has a result; haveAllTasksCompleted reads it.
     */
    private Boolean completed;

    /**
     * A probe with only the ID is enough for equals and list lookups.
     */
    public PendingTask(String taskID) {
        this.taskID = taskID;
    }

    public PendingTask(String taskID, Location completionLocation, String tripID, Date completionTime) {
        this(taskID, completionLocation, tripID, null, completionTime);
    }

    public PendingTask(String taskID, Location completionLocation, String tripID, String driverID, Date completionTime) {
        this.taskID = taskID;
        this.completionLocation = completionLocation != null ? new HTLocation(completionLocation) : null;
        this.tripID = tripID;
        this.driverID = driverID;
        this.completionTime = completionTime;
    }

    public String getTaskID() {
        return taskID;
    }

    public String getTripID() {
        return tripID;
    }

    public String getDriverID() {
        return driverID;
    }

    public Location getCompletionLocation() {
        return completionLocation != null ? completionLocation.toLocation() : null;
    }

    public Date getCompletionTime() {
        return completionTime;
    }

    public Boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /**
     * Depends only on taskID, like equals.
     */
    @Override
    public int hashCode() {
        return (taskID == null ? 0 : taskID.toLowerCase().hashCode()) + 17;
    }

    /**
     * Tasks match by ID ignoring case; a task with a null ID equals only itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }
        PendingTask other = (PendingTask) obj;
        return taskID != null && other.taskID != null && taskID.equalsIgnoreCase(other.taskID);
    }
}
