/*
 * Stores GPS fixes in one SQLite table, one row per fix: Gson serializes the whole GPSLocation to
 * JSON, and its trip and driver IDs are copied into separate text columns so rows can be matched
 * by either ID. Every method is static and works on an already open database that the caller
 * supplies and closes. A null database makes each method do nothing, return 0 or return null.
 * Reads fetch only the JSON column and rebuild GPSLocation objects from it, so the ID columns are
 * used only for writing and in WHERE clauses.
 */
package io.dranetec.lib.transmitter.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * helper class for saving data in DB
 *
 */

public class LocationTable {

    //table name
    private static final String TABLE_LOCATION = "location";

    // column names
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_TRIP_ID = "trip_id";
    private static final String COLUMN_DRIVER_ID = "driver_id";
    private static final String COLUMN_GPS_LOCATION = "gps_location";

    private static final Gson gson = new Gson();
    /**
     * Reflected GPSLocation type handed to the shared Gson instance whenever a row's JSON is
     * turned back into an object.
     */
    private final static Type type = new TypeToken<GPSLocation>() {}.getType();

    //Database creation SQL statements
    private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_LOCATION
            + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_TRIP_ID + " TEXT, " +
            COLUMN_DRIVER_ID + " TEXT, " +
            COLUMN_GPS_LOCATION + " TEXT NOT NULL);";

    /**
     * Parameters 1, 2 and 3 are trip ID, driver ID and JSON in that order, and addLocations binds
     * them by those indexes.
     */
    private static final String BULK_INSERT_LOCATION_WITH_TRIP_ID_OR_DRIVER_ID = "INSERT INTO " +
            TABLE_LOCATION + " (" + COLUMN_TRIP_ID + ", " + COLUMN_DRIVER_ID + ", " +
            COLUMN_GPS_LOCATION + ") VALUES (?,?,?);";

    public static void onCreate(SQLiteDatabase database) {
        if (database != null) {
            database.execSQL(DATABASE_CREATE);
        }
    }

    /**
     * Any version change discards every stored location, whatever oldVersion and newVersion are,
     * because the table is dropped and recreated empty.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (database != null) {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATION);
            onCreate(database);
        }
    }

    public static long getCount(SQLiteDatabase database) {
        if (database == null) {
            return 0;
        }
        return DatabaseUtils.queryNumEntries(database, TABLE_LOCATION);
    }

    /**
     * Single-row insert through ContentValues; unlike addLocations, a null trip or driver ID is
     * stored here as SQL NULL rather than as an empty string.
     */
    public static void addLocation(SQLiteDatabase database, GPSLocation location) {
        if (database != null && location != null) {
            ContentValues values = new ContentValues();
            String jsonLocation = gson.toJson(location);
            values.put(COLUMN_GPS_LOCATION, jsonLocation);
            values.put(COLUMN_TRIP_ID, location.getTripID());
            values.put(COLUMN_DRIVER_ID, location.getDriverID());
            database.insert(TABLE_LOCATION, null, values);
        }
    }

    /**
     * Inserts every location in one transaction with one compiled statement. A null or empty list
     * writes nothing. Null IDs are bound as empty strings because bindString rejects null. If an
     * insert throws, the transaction is still ended (rolled back) and the statement closed.
     */
    public static void addLocations(SQLiteDatabase database, List<GPSLocation> locations) {
        if (database != null && locations != null && !locations.isEmpty()) {
            SQLiteStatement optimizedInsert = database.compileStatement(BULK_INSERT_LOCATION_WITH_TRIP_ID_OR_DRIVER_ID);
            database.beginTransaction();
            try {
                for (GPSLocation location : locations) {
                    String jsonLocation = gson.toJson(location);

                    // Resets values left over from the previous row; all three parameters are
                    // bound again right after.
                    optimizedInsert.clearBindings();
                    // Binding the values
                    optimizedInsert.bindString(1, (location.getTripID() != null) ? location.getTripID() : "");
                    optimizedInsert.bindString(2, (location.getDriverID() != null) ? location.getDriverID() : "");
                    optimizedInsert.bindString(3, jsonLocation);
                    // Executing the InsertStatement
                    optimizedInsert.execute();
                }
                // Committing and Ending Transactions will make things persistent
                database.setTransactionSuccessful();
            } finally {
                // Without the setTransactionSuccessful call, this rolls back every row inserted so
                // far in this call, so a batch is stored whole or not at all.
                database.endTransaction();
                optimizedInsert.close();
            }

        }
    }

    public static void deleteLocations(SQLiteDatabase database) {
        if (database != null) {
            database.delete(TABLE_LOCATION, null, null);
        }
    }

    /**
     * Keeps only rows whose trip_id equals tripID. Under SQL rules, NULL <> 'x' is unknown, so
     * rows that addLocation stored with a null trip ID survive this delete.
     */
    public static void deleteLocationsOtherThanTripID(SQLiteDatabase database, String tripID) {
        if (database != null && tripID != null) {
            database.delete(TABLE_LOCATION, COLUMN_TRIP_ID + "<>?", new String[]{tripID});
        }
    }

    public static void deleteLocationsOtherThanDriverID(SQLiteDatabase database, String driverID) {
        if (database != null && driverID != null) {
            database.delete(TABLE_LOCATION, COLUMN_DRIVER_ID + "<>?", new String[]{driverID});
        }
    }

    /**
     * Returns matching locations in query order, or null when no row matches, tripID is null or
     * the cursor is unusable, so callers must handle null rather than an empty list. Matching uses
     * SQLite's default case-sensitive text comparison, and a row bound with an empty-string ID is
     * found only by passing "".
     */
    public static List<GPSLocation> getLocationsWithTripID(SQLiteDatabase database, String tripID) {
        if (database != null && tripID != null) {
            Cursor cursor = database.query(TABLE_LOCATION, new String[]{COLUMN_GPS_LOCATION},
                    COLUMN_TRIP_ID + "=?", new String[]{tripID}, null, null, null);
            if (cursor != null && !cursor.isClosed()) {
                List<GPSLocation> locationList = null;
                if (cursor.moveToFirst()) {
                    locationList = new ArrayList<>();
                    do {
                        // If the cursor is closed partway through, reading stops and the rows
                        // collected so far are returned.
                        if (cursor.isClosed()) {
                            break;
                        }
                        String jsonString = cursor.getString(0);
                        GPSLocation location = gson.fromJson(jsonString, type);
                        locationList.add(location);
                    } while (cursor.moveToNext());
                }
                cursor.close();
                return locationList;
            }
        }
        return null;
    }

    /**
     * Same steps as getLocationsWithTripID but filtered on driver_id, including the null result
     * when nothing matches.
     */
    public static List<GPSLocation> getLocationsWithDriverID(SQLiteDatabase database, String driverID) {
        if (database != null && driverID != null) {
            Cursor cursor = database.query(TABLE_LOCATION, new String[]{COLUMN_GPS_LOCATION},
                    COLUMN_DRIVER_ID + "=?", new String[]{driverID}, null, null, null);
            if (cursor != null && !cursor.isClosed()) {
                List<GPSLocation> locationList = null;
                if (cursor.moveToFirst()) {
                    locationList = new ArrayList<>();
                    do {
                        if (cursor.isClosed()) {
                            break;
                        }
                        String jsonString = cursor.getString(0);
                        GPSLocation location = gson.fromJson(jsonString, type);
                        locationList.add(location);
                    } while (cursor.moveToNext());
                }
                cursor.close();
                return locationList;
            }
        }
        return null;
    }
}
