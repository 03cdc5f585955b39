/*
 * Holds the two inputs of a lite trip, a driver and a destination, which Gson serializes under the
 * keys "driver" and "destination". The constructor fills both, and the setters can replace either
 * one later.
 */
package io.dranetec.lib.transmitter.model;

import com.google.gson.annotations.SerializedName;

import io.dranetec.lib.common.model.HTDriver;
import io.dranetec.lib.common.model.HTPlace;

public class HTLiteParams {

    // Driver: Driver for the lite trip
    // Destination: Destination location
    //
    @SerializedName("driver")
    private HTDriver driver;

    @SerializedName("destination")
    private HTPlace destination;

    public HTDriver getDriver() {
        return driver;
    }

    public void setDriver(HTDriver driver) {
        this.driver = driver;
    }

    public HTPlace getDestination() {
        return destination;
    }

    public void setDestination(HTPlace destination) {
        this.destination = destination;
    }

    /**
     * Neither argument is checked for null. A null field stays null, and Gson by default leaves
     * null fields out of its JSON.
     */
    public HTLiteParams(HTDriver driver, HTPlace destination) {
        this.driver = driver;
        this.destination = destination;
    }

    @Override
    public String toString() {
        return "HTLiteParams{" +
                "driver=" + driver +
                ", destination=" + destination +
                '}';
    }
}
