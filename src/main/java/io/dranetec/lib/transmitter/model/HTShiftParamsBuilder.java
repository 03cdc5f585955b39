/*
 * Collects a driver ID through a chainable setter and hands it to a new HTShiftParams when
 * createHTShiftParams is called.
 */
package io.dranetec.lib.transmitter.model;

public class HTShiftParamsBuilder {

    // Driver ID
    //
    private String driverID;

    public HTShiftParamsBuilder setDriverID(String driverID) {
        this.driverID = driverID;
        return this;
    }

    public HTShiftParams createHTShiftParams() {
        return new HTShiftParams(driverID);
    }
}
