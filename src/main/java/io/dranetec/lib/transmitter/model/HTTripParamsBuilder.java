/*
 * Collects a driver ID and a list of task IDs through chained setters, then createHTTripParams
 * passes both to a new HTTripParams.
 */
package io.dranetec.lib.transmitter.model;

import java.util.ArrayList;

public class HTTripParamsBuilder {

    // Driver ID
    //
    private String driverID;

    // Task IDs
    //
    private ArrayList<String> taskIDs;

    public HTTripParamsBuilder setDriverID(String driverID) {
        this.driverID = driverID;
        return this;
    }

    public HTTripParamsBuilder setTaskIDs(ArrayList<String> taskIDs) {
        // The list is kept by reference, not copied, so changes the caller makes to it before
        // createHTTripParams are seen.
        this.taskIDs = taskIDs;
        return this;
    }

    public HTTripParams createHTTripParams() {
        return new HTTripParams(driverID, taskIDs);
    }
}
