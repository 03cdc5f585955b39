/*
 * Gathers a task ID, driver ID and vehicle type through chained setters that each return this same
 * builder, then createHTTaskParams passes all three to a new HTTaskParams.
 */
package io.dranetec.lib.transmitter.model;

import io.dranetec.lib.common.model.HTDriverVehicleType;

public class HTTaskParamsBuilder {

    // Task ID
    //
    private String taskID;

    // Driver ID
    //
    private String driverID;

    // Vehicle type
    //
    private HTDriverVehicleType vehicleType;

    public HTTaskParamsBuilder setTaskID(String taskID) {
        this.taskID = taskID;
        return this;
    }

    public HTTaskParamsBuilder setDriverID(String driverID) {
        this.driverID = driverID;
        return this;
    }

    public HTTaskParamsBuilder setVehicleType(HTDriverVehicleType vehicleType) {
        this.vehicleType = vehicleType;
        return this;
    }

    public HTTaskParams createHTTaskParams() {
        // Any setter not called leaves its value null, and each call builds a fresh object from
        // the values set so far.
        return new HTTaskParams(taskID, driverID, vehicleType);
    }
}
