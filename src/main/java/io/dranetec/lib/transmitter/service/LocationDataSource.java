/*
 * Storage contract behind GPSLocationList: points are added singly or in batches, queried by trip
 * or driver ID, counted, and deleted either entirely or all except those of one ID.
 */
package io.dranetec.lib.transmitter.service;

import java.util.List;

interface LocationDataSource {

    void addLocation(GPSLocation gpsLocation);

    void addLocations(List<GPSLocation> gpsLocations);

    void deleteAllLocations();

    List<GPSLocation> getLocationsForTripID(String tripID);

    List<GPSLocation> getLocationsForDriverID(String driverID);

    void deleteAllLocationsOtherThanTripID(String tripID);

    void deleteAllLocationsOtherThanDriverID(String driverID);

    long getLocationCount();
}
