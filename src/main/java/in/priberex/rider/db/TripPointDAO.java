/*
 * Stores the points of a trip in the SQLite "trip_points" table and reads them back as TripPoint
 * objects. A caller builds the DAO with a Context, calls open() to get the writable database, then
 * inserts, lists or clears points, and calls close() at the end. Every data method uses the
 * database field that open() sets. Each row holds only latitude, longitude and date-time, and
 * insert and list map rows through one shared converter.
 */
package in.priberex.rider.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import in.priberex.rider.pojo.TripPoint;

import java.sql.SQLException;
import java.util.ArrayList;

public class TripPointDAO {

	private String TAG = "TripPointDAO";
	// Database fields
	private SQLiteDatabase database;
	/**
	 * Owns the connection; close() releases it through the helper, not through the database field.
	 */
	private MySQLiteHelper dbHelper;

	/**
	 * @param context
	 */
	public TripPointDAO(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Insert TripPoint info into DB
	 * 
	 * @param tripPoint
	 * @return tripPoint which has been inserted into db, read back from db.
	 * */
	public TripPoint insertTripPoint(TripPoint tripPoint) {

		TripPoint insertedTripPoint = null;
		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper.COLUMN_LAT, tripPoint.getLat());
		values.put(MySQLiteHelper.COLUMN_LONG, tripPoint.getLongi());
		values.put(MySQLiteHelper.COLUMN_DATE_TIME, tripPoint.getDateTime());
		// insert returns the new row's _id, which the query below uses to read that row back, so
		// the caller gets the generated id; for example, an id of 12 gives the selection "_id =
		// 12".
		long insertId = database.insert(MySQLiteHelper.TABLE_TRIP_POINTS, null,
				values);

		Cursor cursor = database.query(MySQLiteHelper.TABLE_TRIP_POINTS, null,
				MySQLiteHelper.COLUMN_ID + " = " + insertId, null, null, null,
				null);
		// Moves to the one matching row before reading its columns.
		cursor.moveToFirst();
		insertedTripPoint = cursorToTripPoint(cursor);
		cursor.close();
		Log.d(TAG, "insertTripPoints:" + insertedTripPoint.getId() + " lat:"
				+ tripPoint.getLat() + " long:" + tripPoint.getLongi());
		return insertedTripPoint;

	}

	/**
	 * Method to delete all the rows from the trip points table.
	 */
	public void deleteTripPoints() {
		Log.d(TAG, "deleteLocation:");
		// Removes every stored point and keeps the table itself.
		database.delete(MySQLiteHelper.TABLE_TRIP_POINTS, null, null);
	}

	/**
	 * Method to get all TripPoint records from db
	 * 
	 * @return all stored trip points
	 */

	public ArrayList<TripPoint> getAllTripPoints() {
		TripPoint tripPoint = null;
		ArrayList<TripPoint> tripPoints = new ArrayList<TripPoint>();
		Cursor cursor = database.query(MySQLiteHelper.TABLE_TRIP_POINTS, null,
				null, null, null, null, null);
		// With no rows isAfterLast() is true straight away, so an empty list comes back.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			tripPoint = cursorToTripPoint(cursor);
			tripPoints.add(tripPoint);
			cursor.moveToNext();
		}
		cursor.close();
		return tripPoints;
	}

	/**
	 * Each column is found by name, and coordinates and time are read as strings, matching their
	 * text type in the schema.
	 */
	private TripPoint cursorToTripPoint(Cursor cursor) {

		TripPoint tripPoint = new TripPoint();
		tripPoint.setId(cursor.getInt(cursor
				.getColumnIndex(MySQLiteHelper.COLUMN_ID)));
		tripPoint.setDateTime(cursor.getString(cursor
				.getColumnIndex(MySQLiteHelper.COLUMN_DATE_TIME)));
		tripPoint.setLat(cursor.getString(cursor
				.getColumnIndex(MySQLiteHelper.COLUMN_LAT)));
		tripPoint.setLongi(cursor.getString(cursor
				.getColumnIndex(MySQLiteHelper.COLUMN_LONG)));
		return tripPoint;

	}
}
