package io.dranetec.lib.transmitter.model;

import com.google.gson.annotations.SerializedName;

import io.dranetec.lib.common.model.HTLocation;

/**
 * Request body for starting a shift. The driver ID also names the shift in the URL.
 */
public class HTShiftParams {

    @SerializedName("driver_id")
    private String driverID;

    @SerializedName("start_location")
    private HTLocation startLocation;

    public HTShiftParams(String driverID) {
        this.driverID = driverID;
    }

    public String getDriverID() {
        return driverID;
    }

    public void setStartLocation(HTLocation startLocation) {
        this.startLocation = startLocation;
    }

    @Override
    public String toString() {
        return "HTShiftParams{" +
                "driverID='" + driverID + '\'' +
                ", startLocation=" + startLocation +
                '}';
    }
}
