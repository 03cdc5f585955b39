/*
 * Holds the trip ID, end location and end time of a trip end kept for later; PendingTripManager
 * writes it to and reads it from shared preferences as JSON.
 */
package io.dranetec.lib.transmitter.service;

import android.location.Location;

import io.dranetec.lib.common.model.HTLocation;

import java.util.Date;

class PendingEndTrip{

    private String tripID;
    /**
     * Kept as HTLocation and converted to and from android.location.Location by the constructor
     * and accessors; a null location stays null in both directions.
     */
    private HTLocation endLocation;
    private Date endTime;

    public String getTripID() {
        return tripID;
    }

    public void setTripID(String tripID) {
        this.tripID = tripID;
    }

    public Location getEndLocation() {
        return endLocation != null ? endLocation.toLocation() : null;
    }

    public void setEndLocation(Location endLocation) {
        this.endLocation = endLocation != null ? new HTLocation(endLocation) : null;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public PendingEndTrip(String tripID, Location endLocation, Date endTime) {
        this.tripID = tripID;
        this.endLocation = endLocation != null ? new HTLocation(endLocation) : null;
        this.endTime = endTime;
    }
}
