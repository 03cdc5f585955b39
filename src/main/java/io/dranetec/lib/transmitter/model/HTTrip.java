package io.dranetec.lib.transmitter.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

/**
 * A trip as the tracking server returns it from start, refresh, end and task completion.
 */
public class HTTrip {

    // Trip ID
    //
    @SerializedName("id")
    private String id;

    // Driver ID
    //
    @SerializedName("driver_id")
    private String driverID;

    // Tasks of the trip, in order
    //
    @SerializedName("task_ids")
    private List<String> taskIDs;

    @SerializedName("status")
    private String status;

    // Expected arrival time
    //
    @SerializedName("eta")
    private Date ETA;

    /**
     * False when the reply leaves "is_driver_live" out.
     */
    @SerializedName("is_driver_live")
    private boolean isDriverLive;

    public String getId() {
        return id;
    }

    public String getDriverID() {
        return driverID;
    }

    public List<String> getTaskIDs() {
        return taskIDs;
    }

    public String getStatus() {
        return status;
    }

    public Date getETA() {
        return ETA;
    }

    public boolean getIsDriverLive() {
        return isDriverLive;
    }

    @Override
    public String toString() {
        return "HTTrip{" +
                "id='" + id + '\'' +
                ", driverID='" + driverID + '\'' +
                ", taskIDs=" + taskIDs +
                ", status='" + status + '\'' +
                ", ETA=" + ETA +
                ", isDriverLive=" + isDriverLive +
                '}';
    }
}
