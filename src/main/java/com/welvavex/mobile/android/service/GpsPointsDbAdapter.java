package com.welvavex.mobile.android.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.util.Vector;

/**
 * GPS Data Service used as data Interface Wrapper,s
 * This adapter used for database table operation
 * 
 * 
 */

public class GpsPointsDbAdapter {

	/**
	 * The database file name; bumping DATABASE_VERSION drops and recreates the table in this file.
	 */
	private static final String DATABASE_NAME = "gpsdata";
	private static final String DATABASE_TABLE = "gpspoints";
	public static final String KEY_ROWID = "_id";
	public static final String KEY_LAT = "lat";
	public static final String KEY_LONG = "long";
	public static final String KEY_SPEED = "speed";
	public static final String KEY_HEADING = "heading";
	/**
	 * Filled from the fix's system timestamp, not the GPS time, and fetchAllGpsPoints sorts on it.
	 */
	public static final String KEY_TIMESTAMP = "ts";
	public static final String KEY_ALT = "alt";
	private static final String TAG = "GpsPointsDbAdapter";

	/**
	 * Database creation sql statement
	 */
	private static final String CREATE_TABLE = "create table " + DATABASE_TABLE
			+ " (" + KEY_ROWID + " integer primary key autoincrement, "
			+ KEY_LAT + " double not null," + KEY_LONG + " double not null,"
			+ KEY_SPEED + " double not null," + KEY_HEADING + " int not null,"
			+ KEY_TIMESTAMP + " long not null, " + KEY_ALT + " int not null);";

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * Raising this runs onUpgrade on existing installs, which deletes every stored point.
	 */
	private static final int DATABASE_VERSION = 2;

	private final Context mCtx;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(final Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			// If we create a database for the first time, create the table. If
			// the table already exists, the statement will fail and throw an
			// Exception, which is ignored.

			try {
				// Any failure here is swallowed, so a broken create is only seen when later
				// inserts or queries fail.
				db.execSQL(CREATE_TABLE);
			} catch (Exception e) {
				// Ignore exception. This means the table is already created
			}
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
				final int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// The table is dropped and rebuilt rather than migrated, so an upgrade loses all
			// recorded points.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}
	}

	public GpsPointsDbAdapter(final Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Open the GpsPointsDb database. If it cannot be opened, try to create a
	 * new instance of the database. If it cannot be created, throw an
	 * exception to signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public GpsPointsDbAdapter open() throws SQLException {

		// Each call builds a new helper, so every open() should be matched by close() before the
		// next open().
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();

		return this;
	}

	public boolean isOpen() {

		if (mDb != null && mDb.isOpen()) {
			return true;
		} else {
			return false;
		}
	}

	public void close() {
		// Only valid after open(); with mDb still null this throws a NullPointerException.
		mDb.close();
		mDbHelper.close();
	}

	/**
	 * Create a new GPS point from the given fix. If the point is
	 * successfully created return the new rowId for that point, otherwise return
	 * a -1 to indicate failure.
	 * 
	 * @param gpsFixData
	 *            the fix to store
	 * @return rowId or -1 if failed
	 */
	public long createGpsPoint(final GpsFixData gpsFixData) {

		final ContentValues initialValues = new ContentValues();

		initialValues.put(KEY_LAT, Double.valueOf((gpsFixData.getLatitude())));
		initialValues.put(KEY_LONG, Double.valueOf((gpsFixData.getLongitude())));
		initialValues.put(KEY_SPEED, Double.valueOf((gpsFixData.getSpeed())));
		initialValues.put(KEY_HEADING, Integer
				.valueOf((gpsFixData.getHeading())));
		initialValues.put(KEY_TIMESTAMP, Long.valueOf((gpsFixData
				.getSystemTimestamp())));
		initialValues.put(KEY_ALT, Integer
				.valueOf((gpsFixData.getAltitude())));

		// The same -1 covers both a closed database and a failed insert, so callers cannot tell
		// them apart.
		if (isOpen()) {
			return mDb.insert(DATABASE_TABLE, null, initialValues);
		} else {
			return -1;
		}
	}

	/**
	 * Delete the GPS point with the given rowId
	 * 
	 * @param rowId
	 *            id of point to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteGpsPoint(final long rowId) {
		// The id is a long, so it is built straight into the clause; true only if at least one row
		// was removed.
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public void deleteAllGpsPoints() {
		mDb.delete(DATABASE_TABLE, null, null);
	}

	/**
	 * Return all GPS points in the database, ordered by timestamp
	 * 
	 * @return Vector of all GpsPoints
	 */
	public Vector<GpsPosition> fetchAllGpsPoints() {
		final Vector<GpsPosition> allLocations = new Vector<GpsPosition>(); 
		Cursor cur = null;
		try { 
			// Ascending timestamp order makes the vector chronological, oldest point first.
			cur = mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, 
							KEY_LAT, KEY_LONG, KEY_SPEED, KEY_HEADING,
							KEY_TIMESTAMP, KEY_ALT }, null, null, null, null,
							KEY_TIMESTAMP + " ASC"); 
			if (cur.moveToFirst()) 
			{ 
				// Used only to number points in the debug output.
				int i = 0;
				do { 
					double lat = cur.getDouble(cur
							.getColumnIndex(KEY_LAT));
					double lon = cur.getDouble(cur
							.getColumnIndex(KEY_LONG));
					double speed = cur.getDouble(cur
							.getColumnIndex(KEY_SPEED));
					int heading = cur.getInt(cur
							.getColumnIndex(KEY_HEADING));
					long ts = cur.getLong(cur
							.getColumnIndex(KEY_TIMESTAMP));
					int alt = cur.getInt(cur
							.getColumnIndex(KEY_ALT));

					// This create call takes no heading, so it is set on the fix afterwards.
					GpsFixData fix = GpsFixData.create(lat, lon, alt,
							speed, ts);
					fix.setHeading(heading);
					GpsPosition newPoint = new GpsPosition(fix);

					allLocations.addElement(newPoint);
					Debug.debugWrite("fetch AllPoints point [" + i + "] lat "
							+ lat + " lon=" + (lon) + " ts=" + ts
							+ " systemTs=" + fix.getSystemTimestamp());
					i++;
				} while (cur.moveToNext()); 
			}  
		} finally {
		    // Closes the cursor even when reading a row throws.
		    if (cur != null)
		      cur.close();
		}
		return allLocations;
	}

	/**
	 * Return a cursor positioned at the GPS point with the given rowId
	 * 
	 * @param rowId
	 *            id of point to retrieve
	 * @return Cursor positioned to matching point, if found
	 * @throws SQLException
	 *             if point could not be found/retrieved
	 */
	public Cursor fetchGpsPoint(final long rowId) throws SQLException {

		final Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {
				KEY_ROWID, KEY_LAT, KEY_LONG, KEY_SPEED, KEY_HEADING,
				KEY_TIMESTAMP, KEY_ALT }, KEY_ROWID + "=" + rowId, null, null,
				null, null, null);

		// With no matching row the cursor is empty rather than an exception being thrown; the
		// caller owns the cursor and must close it.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}
}
