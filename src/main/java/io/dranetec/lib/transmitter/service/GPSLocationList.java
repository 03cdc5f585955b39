package io.dranetec.lib.transmitter.service;

import android.text.TextUtils;

import java.util.List;

/**
 * Wraps a LocationDataSource to buffer GPS points. The add methods store points, and the two
 * getLocationsListWith methods read the points for one trip or driver and then delete every stored
 * point. Callers must therefore keep or send the returned list, because the store is also emptied
 * of points that belong to other trips or drivers. The clearLocationsOtherThan methods prune the
 * store down to one ID.
 */
class GPSLocationList {

    //************************************************************************
    // instance variables
    //************************************************************************

    private LocationDataSource mLocationDataSource;

    //************************************************************************
    // init
    //************************************************************************
    public GPSLocationList(LocationDataSource locationDataSource) {
        this.mLocationDataSource = locationDataSource;
    }

    //************************************************************************
    // public interface
    //************************************************************************

    public void addLocation(GPSLocation loc) {
        if (loc != null) {
            mLocationDataSource.addLocation(loc);
        }
    }

    public void addLocations(List<GPSLocation> gpsLocations) {
        // Null and empty lists are skipped, so the data source never receives an empty batch.
        if (gpsLocations != null && !gpsLocations.isEmpty()) {
            mLocationDataSource.addLocations(gpsLocations);
        }
    }

    public void clearSavedLocations() {
        mLocationDataSource.deleteAllLocations();
    }

    private List<GPSLocation> getSavedLocationsForTripID(String tripID) {
        return mLocationDataSource.getLocationsForTripID(tripID);
    }

    private List<GPSLocation> getSavedLocationsForDriverID(String driverID) {
        return mLocationDataSource.getLocationsForDriverID(driverID);
    }

    public List<GPSLocation> getLocationsListWithTripID(String tripID) {
        List<GPSLocation> gpsLocations = getSavedLocationsForTripID(tripID);
        // This wipe covers every trip and driver, not only the rows just read.
        clearSavedLocations();
        return gpsLocations;
    }

    public List<GPSLocation> getLocationsListWithDriverID(String driverID) {
        List<GPSLocation> gpsLocations = getSavedLocationsForDriverID(driverID);
        clearSavedLocations();
        return gpsLocations;
    }

    public long count() {
        return mLocationDataSource.getLocationCount();
    }

    public void clearLocationsOtherThanTripID(String tripID) {
        // A null or empty ID is ignored instead of being passed on, because TextUtils.isEmpty
        // treats both as empty.
        if (!TextUtils.isEmpty(tripID)) {
            mLocationDataSource.deleteAllLocationsOtherThanTripID(tripID);
        }
    }

    public void clearLocationsOtherThanDriverID(String driverID) {
        if (!TextUtils.isEmpty(driverID)) {
            mLocationDataSource.deleteAllLocationsOtherThanDriverID(driverID);
        }
    }
}
