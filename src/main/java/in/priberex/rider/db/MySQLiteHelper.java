/*
 * Defines the schema of the local "driver_db" database: a locations table holding driver id, cab
 * status, coordinates and time, and a trip_points table holding coordinates and time, each keyed
 * by an autoincrement _id. Both DAOs open the database through this helper and use its column
 * constants, and the lat, longi and date_time names are shared by both tables.
 */
package in.priberex.rider.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteHelper extends SQLiteOpenHelper {

	/* DataBase Key */
	public static final String COLUMN_ID = "_id";

	/* Table for Location Entry */
	public static final String TABLE_LOCATIONS = "locations";
	public static final String COLUMN_DATE_TIME = "date_time";
	public static final String COLUMN_DRIVER_ID = "driver_id";
	public static final String COLUMN_LAT = "lat";
	public static final String COLUMN_LONG = "longi";
	public static final String COLUMN_CAB_STATUS = "cab_status";

	/* Table for Trip points Entry */
	public static final String TABLE_TRIP_POINTS = "trip_points";

	private static final String DATABASE_NAME = "driver_db";

	/**
	 * Latitude, longitude and date-time are stored as text, so the DAOs read them back as strings.
	 */
	private static final String DATABASE_CREATE_LOCATION = "create table "
			+ TABLE_LOCATIONS + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_DRIVER_ID
			+ " integer, " + COLUMN_LAT + " text, " + COLUMN_DATE_TIME
			+ " text, " + COLUMN_LONG + " text, " + COLUMN_CAB_STATUS
			+ " text" + ");";
	private static final String DATABASE_CREATE_TRIP = "create table "
			+ TABLE_TRIP_POINTS + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_LAT
			+ " text, " + COLUMN_DATE_TIME
			+ " text, " + COLUMN_LONG + " text" + ");";

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade, whose body is empty, so the
	 * existing tables stay as they are.
	 */
	private static final int DATABASE_VERSION = 1;

	public MySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Both tables are created in the same callback, so a freshly created database always has
		// both.
		db.execSQL(DATABASE_CREATE_LOCATION);
		db.execSQL(DATABASE_CREATE_TRIP);
		Log.e("test", "DATABASE_CREATE" + DATABASE_CREATE_LOCATION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
