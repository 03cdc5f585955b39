/*
 * Stores cab location rows in the SQLite "locations" table and reads them back as CabLocation
 * objects. A caller builds the DAO with a Context, calls open() to get the writable database, then
 * inserts, lists or clears rows, and calls close() when done. Every data method uses the database
 * field that open() sets, so calling one before open() finds it null. Insert and list both turn
 * rows into objects through the same cursor converter, and all column names come from
 * MySQLiteHelper.
 */
package in.priberex.rider.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import in.priberex.rider.pojo.CabLocation;

import java.sql.SQLException;
import java.util.ArrayList;

public class CabLocationDAO {

	private String TAG = "CabLocationDAO";
	// Database fields
	private SQLiteDatabase database;
	/**
	 * The helper owns the connection; close() releases it through the helper rather than through
	 * the database field.
	 */
	private MySQLiteHelper dbHelper;

	/**
	 * @param context
	 */
	public CabLocationDAO(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	public void open() throws SQLException {
		// On first use this creates the database file, which runs the helper's onCreate and builds
		// both tables.
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Insert CabLocation info into DB
	 * 
	 * @param cabLocation
	 * @return cabLocation which has been inserted into db, read back from db.
	 * */
	public CabLocation insertCabLocation(CabLocation cabLocation) {

		CabLocation insertedCabLocation = null;
		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper.COLUMN_DRIVER_ID, cabLocation.getDriverId());
		values.put(MySQLiteHelper.COLUMN_CAB_STATUS,
				cabLocation.getCabStatus());
		values.put(MySQLiteHelper.COLUMN_LAT, cabLocation.getLat());
		values.put(MySQLiteHelper.COLUMN_LONG, cabLocation.getLongi());
		values.put(MySQLiteHelper.COLUMN_DATE_TIME, cabLocation.getDateTime());
		// insert returns the new autoincrement _id, and the query below reads that row back so the
		// returned object carries the generated id; for example, an insertId of 7 gives the
		// selection "_id = 7".
		long insertId = database.insert(MySQLiteHelper.TABLE_LOCATIONS, null,
				values);

		Cursor cursor = database.query(MySQLiteHelper.TABLE_LOCATIONS, null,
				MySQLiteHelper.COLUMN_ID + " = " + insertId, null, null, null,
				null);
		// Positions the cursor on the single matching row before any column is read.
		cursor.moveToFirst();
		insertedCabLocation = cursorToCabLocation(cursor);
		cursor.close();
		Log.d(TAG, "insertCabLocation:" + insertedCabLocation.getId() + "cab status:"
				+ cabLocation.getCabStatus() + " lat:" + cabLocation.getLat()
				+ " long:" + cabLocation.getLongi());
		return insertedCabLocation;

	}

	/**
	 * Method to delete all the rows from the locations table.
	 */
	public void deleteLocation() {
		Log.d(TAG, "deleteLocation:");
		// A null where clause deletes every row but keeps the table; with AUTOINCREMENT, SQLite
		// does not reuse the ids that were removed.
		database.delete(MySQLiteHelper.TABLE_LOCATIONS, null, null);
	}

	/**
	 * Method to get all CabLocation records from db
	 * 
	 * @return all stored location data
	 */

	public ArrayList<CabLocation> getAllCabLocation() {
		CabLocation cabLocation = null;
		ArrayList<CabLocation> cabLocations = new ArrayList<CabLocation>();
		Cursor cursor = database.query(MySQLiteHelper.TABLE_LOCATIONS, null,
				null, null, null, null, null);
		// On an empty table isAfterLast() is already true, so the loop is skipped and an empty
		// list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			cabLocation = cursorToCabLocation(cursor);
			cabLocations.add(cabLocation);
			cursor.moveToNext();
		}
		cursor.close();
		return cabLocations;
	}

	/**
	 * Columns are looked up by name, so their order in the create statement does not matter;
	 * driver_id is declared integer but is read here as a string.
	 */
	private CabLocation cursorToCabLocation(Cursor cursor) {

		CabLocation cabLocation = new CabLocation();
		cabLocation.setId(cursor.getInt(cursor
				.getColumnIndex(MySQLiteHelper.COLUMN_ID)));
		cabLocation.setCabStatus(cursor.getString(cursor
				.getColumnIndex(MySQLiteHelper.COLUMN_CAB_STATUS)));
		cabLocation.setDateTime(cursor.getString(cursor
				.getColumnIndex(MySQLiteHelper.COLUMN_DATE_TIME)));
		cabLocation.setDriverId(cursor.getString(cursor
				.getColumnIndex(MySQLiteHelper.COLUMN_DRIVER_ID)));
		cabLocation.setLat(cursor.getString(cursor
				.getColumnIndex(MySQLiteHelper.COLUMN_LAT)));
		cabLocation.setLongi(cursor.getString(cursor
				.getColumnIndex(MySQLiteHelper.COLUMN_LONG)));
		return cabLocation;

	}
}
