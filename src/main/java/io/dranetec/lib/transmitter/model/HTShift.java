package io.dranetec.lib.transmitter.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A driver's shift as the tracking server returns it from start and end.
 */
public class HTShift {

    @SerializedName("id")
    private String id;

    // Driver ID
    //
    @SerializedName("driver_id")
    private String driverID;

    @SerializedName("started_at")
    private Date startedAt;

    // Null while the shift is running
    //
    @SerializedName("ended_at")
    private Date endedAt;

    public String getId() {
        return id;
    }

    public String getDriverID() {
        return driverID;
    }

    public Date getStartedAt() {
        return startedAt;
    }

    public Date getEndedAt() {
        return endedAt;
    }

    @Override
    public String toString() {
        return "HTShift{" +
                "id='" + id + '\'' +
                ", driverID='" + driverID + '\'' +
                ", startedAt=" + startedAt +
                ", endedAt=" + endedAt +
                '}';
    }
}
