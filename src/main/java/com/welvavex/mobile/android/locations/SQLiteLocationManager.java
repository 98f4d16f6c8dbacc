package com.welvavex.mobile.android.locations;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

/**
 * The SQLiteLocationManager sets up and manages the SQL database
 * of saved user locations.
 * 
 */
public class SQLiteLocationManager
{
	public static final String LOCATION_DB 					= "LOCATIONS";
	/**
	 * Changing this number makes SQLiteOpenHelper run its upgrade path on devices holding the
	 * older database.
	 */
	public static final int LOCATION_DB_VERSION 			= 2;
	public static final String LOCATION_TABLE 				= "LOCATION_TABLE";
	public static final String ID 							= "_id";
	public static final String NAME 						= "name";
	public static final String LATITUDE 					= "latitude";
	public static final String LONGITUDE 					= "longitude";
	public static final String TMZ 							= "tmz";

	private SQLiteDatabase 		db;
	/**
	 * Compiled on first save and reused. Bindings are cleared after each insert so no values carry
	 * into the next one.
	 */
	private SQLiteStatement 	insertLocation;
	
	
	public SQLiteLocationManager(Context context) 
	{
		openDataBase(context);
	}
	
	/**
	 * Persist the supplied location to the database
	 * @param location The location to be saved
	 */
	public void saveLocation(UserLocation location)
	{

		// setTransactionSuccessful is reached only after the insert. If anything throws,
		// endTransaction rolls the insert back.
		db.beginTransaction();
		try {
			if (insertLocation == null) {
					insertLocation = db.compileStatement(
					String.format("INSERT INTO %s ( %s,%s,%s,%s,%s) VALUES (?, ?, ?, ?, ?);", 
							LOCATION_TABLE, ID, NAME,LATITUDE, LONGITUDE, TMZ) );
			}
			
			// Bind indexes are 1-based and must follow the column order in the INSERT.
			int index = 1;
			insertLocation.bindNull(index++);
			insertLocation.bindString(index++, location.getName() );
			insertLocation.bindDouble(index++, location.getLatitude());
			insertLocation.bindDouble(index++, location.getLongitude());
			insertLocation.bindString(index++, location.getTimeZoneName());
	
			// The row id returned by executeInsert becomes the location's id. Until this point the
			// id stays 0, which UserLocation treats as the current location.
			location.setId(insertLocation.executeInsert());
			insertLocation.clearBindings();

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	/**
	 * Deletes the user location from the database.
	 * @param location_id
	 */
	public final void deleteLocation(long location_id)
	{
		db.delete(LOCATION_TABLE, ID+" = "+ location_id, null);
	}
	
	/**
	 * Get saved location 
	 * @param location_id
	 * @return the saved location, or null if there is none with that id
	 */
	public final UserLocation getLocation(long location_id)
	{
		Cursor cursor = db.rawQuery("SELECT * FROM " + LOCATION_TABLE + " WHERE " + ID + " = " + location_id, null);
		UserLocation l = null;
		
		if(cursor != null && cursor.getCount() != 0)
		{
			cursor.moveToFirst();
			// Column indexes 0 to 4 assume SELECT * returns _id, name, latitude, longitude, tmz in
			// that order.
			l = new UserLocation(cursor.getLong(0), cursor.getString(1), cursor.getDouble(2), cursor.getDouble(3), cursor.getString(4));
			cursor.close();
		}
		else
		{
			if(cursor != null)
				cursor.close();
		}
		return l;
	}
	
	/**
	 * Gets all locations in this database ordered by name.
	 *  
	 *  @return Cursor with all saved locations
	 */
	public final Cursor getLocationsCursor()
	{
		// The caller owns the returned cursor and must close it.
		return (db.rawQuery("SELECT * FROM " + LOCATION_TABLE + " ORDER BY " + NAME + " ASC", null));
	}

	/**
	 * Get user saved locations from the database
	 * 
	 */
	public final ArrayList<UserLocation> getLocations()
	{
		Cursor cursor = getLocationsCursor();
		ArrayList<UserLocation> locations = null;
		if(cursor == null)
		{
			locations = new ArrayList<UserLocation>();
		}
		else
		{
			locations = new ArrayList<UserLocation>(cursor.getCount());
			// An empty table yields an empty list, never null.
			if(!cursor.moveToFirst())
			
				cursor.close();
			else
			{
				do
				{
					locations.add(new UserLocation(cursor.getLong(0), cursor.getString(1), cursor.getDouble(2), cursor.getDouble(3), cursor.getString(4)));
				} while(cursor.moveToNext());
				cursor.close();
			}
		}
		
		return locations;
	}
	
	private final void openDataBase(Context context)
	{
		LocationSQLiteOpenHelper openHelper = new LocationSQLiteOpenHelper(context, LOCATION_DB, null, LOCATION_DB_VERSION);
		// The database is opened once in the constructor. After close() db is null, so no other
		// method may be called.
		db = openHelper.getWritableDatabase();
	}
	
	public final void close()
	{
		if (db != null) {
			db.close();
			db = null;
		}
	}
}
