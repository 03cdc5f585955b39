package io.dranetec.lib.common.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A task as the tracking server returns it from start and refresh.
 */
public class HTTask {

    @SerializedName("id")
    private String id;

    @SerializedName("driver_id")
    private String driverID;

    @SerializedName("status")
    private String status;

    // Expected arrival time
    //
    @SerializedName("eta")
    private Date ETA;

    public String getId() {
        return id;
    }

    /**
     * Null when the reply has no "driver_id".
     */
    public String getDriverID() {
        return driverID;
    }

    public String getStatus() {
        return status;
    }

    public Date getETA() {
        return ETA;
    }

    @Override
    public String toString() {
        return "HTTask{" +
                "id='" + id + '\'' +
                ", driverID='" + driverID + '\'' +
                ", status='" + status + '\'' +
                ", ETA=" + ETA +
                '}';
    }
}
