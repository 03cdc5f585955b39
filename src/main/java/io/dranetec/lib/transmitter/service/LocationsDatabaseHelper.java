/*
 * Opens the on-device locations database through SQLiteOpenHelper and serves the
 * LocationDataSource operations by passing each one to the matching static LocationTable method.
 * Each method gets a readable or writable database, makes one LocationTable call and closes the
 * database before returning. No connection is kept between calls, so each call reopens the
 * database.
 */
package io.dranetec.lib.transmitter.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

public class LocationsDatabaseHelper extends SQLiteOpenHelper implements LocationDataSource {

    private static final String DATABASE_NAME = "io.dranetec.lib.transmitter.locations.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
     * the location table and loses every stored fix.
     */
    private static final int DATABASE_VERSION = 2;

    public LocationsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Method is called during creation of the database
    @Override
    public void onCreate(SQLiteDatabase database) {
        LocationTable.onCreate(database);
    }

    // Method is called during an upgrade of the database, recreating the location table
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        LocationTable.onUpgrade(database, oldVersion, newVersion);
    }

    @Override
    public long getLocationCount() {
        SQLiteDatabase database = getReadableDatabase();
        long count = LocationTable.getCount(database);
        database.close();
        return count;
    }

    @Override
    public void addLocation(GPSLocation location) {
        SQLiteDatabase database = getWritableDatabase();
        LocationTable.addLocation(database, location);
        database.close();
    }

    @Override
    public void addLocations(List<GPSLocation> locationList) {
        SQLiteDatabase database = getWritableDatabase();
        LocationTable.addLocations(database, locationList);
        database.close();
    }

    @Override
    public void deleteAllLocations() {
        SQLiteDatabase database = getWritableDatabase();
        LocationTable.deleteLocations(database);
        database.close();
    }

    @Override
    public void deleteAllLocationsOtherThanTripID(String tripID) {
        SQLiteDatabase database = getWritableDatabase();
        LocationTable.deleteLocationsOtherThanTripID(database, tripID);
        database.close();
    }

    @Override
    public void deleteAllLocationsOtherThanDriverID(String driverID) {
        SQLiteDatabase database = getWritableDatabase();
        LocationTable.deleteLocationsOtherThanDriverID(database, driverID);
        database.close();
    }

    @Override
    public List<GPSLocation> getLocationsForTripID(String tripID) {
        SQLiteDatabase database = getReadableDatabase();
        // LocationTable builds the whole list from the cursor before the database is closed, so
        // the returned objects stay usable; the list is null when nothing matches.
        List<GPSLocation> locationList = LocationTable.getLocationsWithTripID(database, tripID);
        database.close();
        return locationList;
    }

    @Override
    public List<GPSLocation> getLocationsForDriverID(String driverID) {
        SQLiteDatabase database = getReadableDatabase();
        List<GPSLocation> locationList = LocationTable.getLocationsWithDriverID(database, driverID);
        database.close();
        return locationList;
    }
}
