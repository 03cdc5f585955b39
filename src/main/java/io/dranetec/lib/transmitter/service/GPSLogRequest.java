/*
 * Pairs a batch of GPS points with a completion flag. The list is fixed at construction, and only
 * the flag can change afterwards.
 */
package io.dranetec.lib.transmitter.service;

import java.util.List;

class GPSLogRequest {

    //************************************************************************
    // instance variables
    //************************************************************************

    private List<GPSLocation> gpsLocations;

    /**
     * A Boolean object, so it is null until setCompleted is called. Unboxing isCompleted() into a
     * boolean before then throws NullPointerException.
     */
    private Boolean completed;

    //************************************************************************
    // getters and setters
    //************************************************************************

    public List<GPSLocation> getGpsLocations() {
        return gpsLocations;
    }

    public Boolean isCompleted() {
        return completed;
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    //************************************************************************
    // init
    //************************************************************************

    public GPSLogRequest(List<GPSLocation> gpsLocations) {
        this.gpsLocations = gpsLocations;
    }
}
