package com.welvavex.mobile.android.locations;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the saved-locations database used by SQLiteLocationManager. The columns are in the
 * order the manager reads them by index: _id, name, latitude, longitude, tmz.
 */
public class LocationSQLiteOpenHelper extends SQLiteOpenHelper
{
	public LocationSQLiteOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + SQLiteLocationManager.LOCATION_TABLE + " ("
				+ SQLiteLocationManager.ID + " INTEGER PRIMARY KEY, "
				+ SQLiteLocationManager.NAME + " TEXT, "
				+ SQLiteLocationManager.LATITUDE + " REAL, "
				+ SQLiteLocationManager.LONGITUDE + " REAL, "
				+ SQLiteLocationManager.TMZ + " TEXT);");
	}

	/**
	 * Older versions are replaced by the current table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + SQLiteLocationManager.LOCATION_TABLE);
		onCreate(db);
	}
}
