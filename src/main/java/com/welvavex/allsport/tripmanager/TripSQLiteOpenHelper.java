/*
 * Creates and migrates the SQLite database that holds trips, their tracks, track points, points of
 * interest, media thumbnails, weather readings and a scratch table for trip search results. A
 * fresh install runs onCreate, whose table definitions already include the columns that later
 * migrations add. An existing database runs onUpgrade, where each block guarded by oldVersion < N
 * brings the schema forward, so a database several versions behind passes through every later
 * block in order. onOpen turns on foreign-key enforcement for writable connections, so the ON
 * DELETE CASCADE clauses take effect during normal use.
 */
package com.welvavex.allsport.tripmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvavex.allsportle.R;
import com.welvavex.mobile.debug.Debug;

/**
 * 
 * TripSQLiteOpenHelper: creates the trip database and upgrades it
 * from older schema versions.
 *
 */
public class TripSQLiteOpenHelper extends SQLiteOpenHelper
{
	/**
	 * Kept for the resource arrays and the application class name, both of which are read only
	 * during the version 10 migration.
	 */
	private Context myContext;
	public TripSQLiteOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		myContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Parent tables are created before the tables whose foreign keys refer to them: trips
		// before tracks, tracks before track points, and points of interest before thumbnails.
		createTripTable(db);
		createWeatherTable(db);
		createTrackTable(db);
		createTrackPointTable(db);
		createPOITable(db);
		createThumbnailTable(db);
		createTemporaryTripSearchResultTable(db);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		Debug.debugWrite("TSOH:: onUpgrade: old="+oldVersion+", new="+newVersion);
		// Track points gain an explicit ordering. Seeding it from _id keeps existing points in
		// insertion order, so a point with _id 42 gets order 42.
		if (oldVersion < 5)
		{
			db.execSQL("ALTER TABLE TRIP_DB4_TRACKPOINT_TABLE ADD COLUMN order_in_track INTEGER DEFAULT 0;" );
			db.execSQL("UPDATE TRIP_DB4_TRACKPOINT_TABLE SET order_in_track = _id");
		}
		
		if (oldVersion < 6) {
			db.execSQL("ALTER TABLE TRIP_DB4_POI_TABLE ADD COLUMN has_media INTEGER DEFAULT 0;");
			// Rows that already reference a file are marked as having media, and all others keep
			// the default of 0.
			db.execSQL("UPDATE TRIP_DB4_POI_TABLE SET has_media = 1 WHERE file_name IS NOT NULL;");
			
			db.execSQL("ALTER TABLE TRIP_DB4_POI_TABLE ADD COLUMN poi_type INTEGER DEFAULT 1;");
			db.execSQL("ALTER TABLE TRIP_DB4_POI_TABLE ADD COLUMN subtype INTEGER DEFAULT -1;");
			
			// Gives upgraded databases the thumbnail table with the same schema that
			// createThumbnailTable builds for new ones.
			db.execSQL("CREATE TABLE TRIP_DB_THUMBNAIL_TABLE (" +
						"_id INTEGER PRIMARY KEY, " +
						"poi_id INTEGER, " +
						"width INTEGER, " +
						"height INTEGER, " +
						"thumbnail BLOB, " +
						"FOREIGN KEY(poi_id) REFERENCES TRIP_DB4_POI_TABLE(_id) ON DELETE CASCADE" + 
						");");
		}
		
		if (oldVersion < 7) {
			// Reuses the definition that onCreate uses, so old and new databases get an identical
			// weather table.
			createWeatherTable(db);
		}

		if (oldVersion < 8) {
			db.execSQL("ALTER TABLE TRIP_DB4_TRIP_TABLE ADD COLUMN dirty_flags INTEGER DEFAULT 0;");
			// Integer.MAX_VALUE has every bit except the sign bit set. Trips whose getFlag(0) bit
			// is clear are therefore marked dirty in every field, while other trips keep the
			// default of 0.
			db.execSQL("UPDATE TRIP_DB4_TRIP_TABLE SET dirty_flags = " + Integer.MAX_VALUE +
						" WHERE flags & " +  SQLiteTripManager.getFlag(0) + " = 0;");
			
			db.execSQL("ALTER TABLE TRIP_DB4_TRACK_TABLE ADD COLUMN to_delete INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE TRIP_DB4_TRACK_TABLE ADD COLUMN server_id INTEGER DEFAULT -1;");
			db.execSQL("ALTER TABLE TRIP_DB4_TRACK_TABLE ADD COLUMN dirty_flags INTEGER DEFAULT 0;");
			// Tracks, and below them points of interest, take this dirty state from their trip
			// through the same flag test.
			db.execSQL("UPDATE TRIP_DB4_TRACK_TABLE SET dirty_flags = " + Integer.MAX_VALUE +
						" WHERE trip_id IN (" +
							"SELECT _id" + 
							" FROM TRIP_DB4_TRIP_TABLE" +
							" WHERE flags & " +  SQLiteTripManager.getFlag(0) + " = 0" + 
						");");
			
			db.execSQL("ALTER TABLE TRIP_DB4_POI_TABLE ADD COLUMN to_delete INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE TRIP_DB4_POI_TABLE ADD COLUMN dirty_flags INTEGER DEFAULT 0;");
			db.execSQL("UPDATE TRIP_DB4_POI_TABLE SET dirty_flags = " + Integer.MAX_VALUE +
						" WHERE trip_id IN (" +
							"SELECT _id" + 
							" FROM TRIP_DB4_TRIP_TABLE" +
							" WHERE flags & " +  SQLiteTripManager.getFlag(0) + " = 0" +
						");");
			db.execSQL("ALTER TABLE TRIP_DB4_POI_TABLE ADD COLUMN dirty_flags_media INTEGER DEFAULT 0;");
			// Media is marked dirty only for points of interest already flagged dirty above, so
			// this statement must run after that update.
			db.execSQL("UPDATE TRIP_DB4_POI_TABLE SET dirty_flags_media = " + Integer.MAX_VALUE +
						" WHERE dirty_flags != 0;");
		}
		
		// The orphan deletes further down depend on this trip delete having already run.
		if (oldVersion < 9) {
			// Delete all server trips that have no dirty flags on the trip or any of its tracks and POIs.
			db.execSQL("DELETE FROM TRIP_DB4_TRIP_TABLE" +
						" WHERE flags & " +  SQLiteTripManager.getFlag(0) + " = " +  SQLiteTripManager.getFlag(0) +
							" AND server_id != -1" +
							" AND dirty_flags = 0" +
							" AND _id NOT IN (" +
								"SELECT trk.trip_id" +
							 	" FROM TRIP_DB4_TRACK_TABLE AS trk" +
							 	" WHERE trk.dirty_flags != 0)" +
							" AND _id NOT IN (" +
								"SELECT p.trip_id" +
							 	" FROM TRIP_DB4_POI_TABLE AS p" +
							 	" WHERE p.dirty_flags != 0 OR p.dirty_flags_media != 0)");
			// Foreign keys are not enabled during upgrade, so rows of the deleted trips are removed here.
			db.execSQL("DELETE FROM TRIP_DB4_TRACK_TABLE WHERE trip_id NOT IN (SELECT _id FROM TRIP_DB4_TRIP_TABLE)");
			// Runs after the track cleanup, so points belonging to tracks just removed are caught
			// too. Swapping these two statements would leave those points behind.
			db.execSQL("DELETE FROM TRIP_DB4_TRACKPOINT_TABLE WHERE track_id NOT IN (SELECT _id FROM TRIP_DB4_TRACK_TABLE)");
			db.execSQL("DELETE FROM TRIP_DB4_POI_TABLE WHERE trip_id NOT IN (SELECT _id FROM TRIP_DB4_TRIP_TABLE)");
			// Likewise runs after the point-of-interest cleanup, so thumbnails of removed points
			// are deleted too.
			db.execSQL("DELETE FROM TRIP_DB_THUMBNAIL_TABLE WHERE poi_id NOT IN (SELECT _id FROM TRIP_DB4_POI_TABLE)");
			db.execSQL("DELETE FROM TRIP_DB4_WEATHER_TABLE WHERE trip_id NOT IN (SELECT _id FROM TRIP_DB4_TRIP_TABLE)");
			db.execSQL("ALTER TABLE TRIP_DB4_TRIP_TABLE ADD COLUMN revision_num INTEGER DEFAULT 0;");
			// Databases older than version 9 lack the search result table, so it is created here.
			createTemporaryTripSearchResultTable(db);
		}
		// Moves the animal name out of the summary into its own column.
		if (oldVersion < 10) {
			db.execSQL( "ALTER TABLE " +
						"TRIP_DB4_TRIP_TABLE" +
						" ADD COLUMN " +
						"animal_name" +
						" VARCHAR;" );
			Cursor c = null;
			// Groups the per-row updates with the flag reset. If an exception occurs before
			// setTransactionSuccessful, endTransaction in the finally block rolls them back.
			db.beginTransaction();
			try {
				// Only summaries that begin with "Animal:" are touched. SQLite's LIKE ignores
				// ASCII case, so "animal:" also matches.
				c = db.rawQuery( "SELECT " + 
									"_id" +  
									"," +
									"summary" +
									" FROM " +
									"TRIP_DB4_TRIP_TABLE" +
									" WHERE " +
									"summary" + 
									" LIKE 'Animal:%'", null );
				while (c.moveToNext()) {
					int trip_id = c.getInt(0);
					// Drops the 7-character "Animal:" prefix. For "Animal: Deer" this leaves "
					// Deer", which the trim below turns into "Deer".
					String extractedAnimalName = c.getString(1).substring(7);
					// Summary maybe of the form : Animal: SomeAnimalName:May 16, 2011 8:30 AM
					int nameEnd = extractedAnimalName.indexOf(':');
					// Without a second colon, the whole remainder is kept as the name.
					if (nameEnd >= 0) {
						extractedAnimalName = extractedAnimalName.substring(0,  nameEnd);
					}
					extractedAnimalName = extractedAnimalName.trim();
					// A name not found in the resource array falls back to the first enum value.
					String extractedAnimalEnum = getAnimalEnumFromName(extractedAnimalName);

					// store the animal enum and clear the summary
					ContentValues values = new ContentValues( 2 );
					values.put( "animal_name", extractedAnimalEnum );
					// The summary is cleared once the name has been moved out of it.
					values.putNull( "summary" );
					db.update( "TRIP_DB4_TRIP_TABLE", values, "_id = " + trip_id, null );
				}
				
				// Applies only when the running application's class name matches the one given
				// here, ignoring case. In that case every track, point of interest and trip is
				// marked fully dirty, and the getFlag(11) bit is cleared on all trips.
				if( myContext.getApplicationInfo().className.equalsIgnoreCase( "com.welvavex.outdoors.cabelas.CabelasApplication" ) ) {
	    			ContentValues values = new ContentValues(1);
	    			values.put( "dirty_flags", Integer.MAX_VALUE );
	    			db.update( "TRIP_DB4_TRACK_TABLE", values, null, null );
	    			db.update( "TRIP_DB4_POI_TABLE", values, null, null );
	    			db.execSQL( "UPDATE TRIP_DB4_TRIP_TABLE" +
	    					" SET dirty_flags = " + Integer.MAX_VALUE +
	    					", flags = flags & ~" + SQLiteTripManager.getFlag(11));
				}

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				// Closed after the transaction ends, whether or not the loop finished.
				if (c != null) {
					c.close();
				}
			}
		} 
	}

	/**
	 * Maps a display name to its enum string by position: animalNames[i] pairs with
	 * animalEnums[i], so the two arrays must stay in the same order. A null, empty or unmatched
	 * name returns animalEnums[0], and each entry is compared with an exact equals.
	 */
	private String getAnimalEnumFromName(String animal) {
		final CharSequence[] animalNames = myContext.getResources().getTextArray( R.array.animal_type_strings );
		final CharSequence[] animalEnums = myContext.getResources().getTextArray( R.array.animal_type_enum );
		String animalEnum = (String)animalEnums[0];
		if(animal == null || animal.length() == 0) {
			return animalEnum;
		}
		
		for (int i = 0; i < animalNames.length; ++i)	{
			if ( animalNames[i].equals(animal) ) {
				animalEnum = (String)animalEnums[i];
				break;
			}
		}
		return animalEnum;
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		
		if (!db.isReadOnly()) {
			// Enable foreign key constraints
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}
	
	private final void createTripTable(SQLiteDatabase db)
	{
		// Includes dirty_flags, revision_num and animal_name, the columns that migrations 8 to 10
		// add, so new and upgraded databases share the same trip table.
		db.execSQL(	"CREATE TABLE TRIP_DB4_TRIP_TABLE (" + 
						"_id INTEGER PRIMARY KEY, " +
						"flags INTEGER, " +
						"server_id INTEGER, " +
						"owner_id INTEGER, " +
						"timestamp INTEGER, " +
						"name VARCHAR, " +
						"summary VARCHAR, " +
						"activity INTEGER, " +
						"total_distance REAL, " +
						"total_time INTEGER, " +
						"resting_time INTEGER, " +
						"unaccounted_time INTEGER, " +
						"elevation_gain INTEGER, " +
						"elevation_loss INTEGER, " +
						"calories INTEGER, " +
						"trail_head VARCHAR, " +
						"desc VARCHAR, " +
						"trail_head_lat REAL, " +
						"trail_head_long REAL, " +
						"active_distance REAL, " +
						"dirty_flags INTEGER, " +
						"revision_num INTEGER, " +
						"animal_name VARCHAR" + 
					");"
		);
	}
	
	private final void createTrackTable(SQLiteDatabase db)
	{
		// The to_delete, server_id and dirty_flags columns match what migration 8 adds to older
		// databases.
		db.execSQL(	"CREATE TABLE TRIP_DB4_TRACK_TABLE (" +
						"_id INTEGER PRIMARY KEY, " +
						"trip_id INTEGER, " +
						"name VARCHAR, " +
						"desc VARCHAR, " +
						"distance REAL, " +
						"total_time INTEGER, " +
						"calories INTEGER, " +
						"resting_time INTEGER, " +
						"unaccounted_time INTEGER, " +
						"active_distance REAL, " +
						"point_deduction_applied INTEGER, " +
						"to_delete INTEGER, " +
						"server_id INTEGER, " +
						"dirty_flags INTEGER, " +
						"FOREIGN KEY(trip_id) REFERENCES TRIP_DB4_TRIP_TABLE(_id) ON DELETE CASCADE" +	
					");"
		);
	}
	
	private final void createWeatherTable(SQLiteDatabase db)
	{
		db.execSQL(	"CREATE TABLE TRIP_DB4_WEATHER_TABLE (" + 
						"_id INTEGER PRIMARY KEY, " +
						"trip_id INTEGER, " +
						"latitude REAL, " +
						"longitude REAL, " +
						"conditionId INTEGER, " +
						"dewPoint REAL, " +
						"heatIndex REAL, " +
						"humidity REAL, " +
						"temperature REAL, " +
						"windChill REAL, " +
						"windDirection VARCHAR, " +
						"windSpeed REAL, " +
						"FOREIGN KEY(trip_id) REFERENCES TRIP_DB4_TRIP_TABLE(_id) ON DELETE CASCADE" +
					");"
		);
	}
	
	private final void createTrackPointTable(SQLiteDatabase db)
	{
		// order_in_track matches the column that migration 5 adds.
		db.execSQL(	"CREATE TABLE TRIP_DB4_TRACKPOINT_TABLE (" + 
						"_id INTEGER PRIMARY KEY, " +
						"track_id INTEGER, " +
						"type INTEGER, " +
						"timestamp INTEGER, " +
						"latitude REAL, " +
						"longitude REAL, " +
						"altitude INTEGER, " +
						"speed REAL, " +
						"nav_action_id VARCHAR, " +
						"nav_label VARCHAR, " +
						"zoom_level INTEGER, " +
						"order_in_track INTEGER, " +
						"FOREIGN KEY(track_id) REFERENCES TRIP_DB4_TRACK_TABLE(_id) ON DELETE CASCADE" +
					");"
		);
	}
	
	private final void createPOITable(SQLiteDatabase db)
	{
		// has_media, poi_type and subtype correspond to migration 6, and to_delete, dirty_flags
		// and dirty_flags_media correspond to migration 8.
		db.execSQL(	"CREATE TABLE TRIP_DB4_POI_TABLE (" + 
						"_id INTEGER PRIMARY KEY, " +
						"trip_id INTEGER, " +
						"server_id INTEGER, " +
						"timestamp INTEGER, " +
						"latitude REAL, " +
						"longitude REAL, " +
						"altitude INTEGER, " +
						"order_in_trip INTEGER, " +
						"name VARCHAR, " +
						"desc VARCHAR, " +
						"server_media_id INTEGER, " +
						"author VARCHAR, " +
						"type VARCHAR, " +
						"content_type VARCHAR, " +
						"copyright VARCHAR, " +
						"file_name VARCHAR, " +
						"size INTEGER, " +
						"youtube_id VARCHAR, " +
						"has_media INTEGER, " +
						"poi_type INTEGER, " +
						"subtype INTEGER, " +
						"to_delete INTEGER, " +
						"dirty_flags INTEGER, " +
						"dirty_flags_media INTEGER, " +
						"FOREIGN KEY(trip_id) REFERENCES TRIP_DB4_TRIP_TABLE(_id) ON DELETE CASCADE" +
					");"
		);
	}
	
	private final void createThumbnailTable(SQLiteDatabase db)
	{
		db.execSQL(	"CREATE TABLE TRIP_DB_THUMBNAIL_TABLE (" + 
						"_id INTEGER PRIMARY KEY, " +
						"poi_id INTEGER, " +
						"width INTEGER, " +
						"height INTEGER, " +
						"thumbnail BLOB, " +
						"FOREIGN KEY(poi_id) REFERENCES TRIP_DB4_POI_TABLE(_id) ON DELETE CASCADE" +
					");"
		);
	}
	
	private final void createTemporaryTripSearchResultTable(SQLiteDatabase db)
	{
		// Has the trip table's columns up to active_distance, but none of dirty_flags,
		// revision_num or animal_name.
		db.execSQL(	"CREATE TABLE TRIP_DB_TEMP_TRIP_SEARCH_RESULT_TABLE (" +
						"_id INTEGER PRIMARY KEY, " +
						"flags INTEGER, " +
						"server_id INTEGER, " +
						"owner_id INTEGER, " +
						"timestamp INTEGER, " +
						"name VARCHAR, " +
						"summary VARCHAR, " +
						"activity INTEGER, " +
						"total_distance REAL, " +
						"total_time INTEGER, " +
						"resting_time INTEGER, " +
						"unaccounted_time INTEGER, " +
						"elevation_gain INTEGER, " +
						"elevation_loss INTEGER, " +
						"calories INTEGER, " +
						"trail_head VARCHAR, " +
						"desc VARCHAR, " +
						"trail_head_lat REAL, " +
						"trail_head_long REAL, " +
						"active_distance REAL " +
					");"
		);
	}
}
