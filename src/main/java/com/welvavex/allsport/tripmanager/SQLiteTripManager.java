/*
 * Stores trips, their points of interest, tracks, GPS track points, thumbnails and weather
 * readings in one SQLite database opened at construction, and rebuilds Trip objects from it. A
 * whole trip is written in one transaction: the trip row goes first, so its row id becomes the
 * parent of the POI and track rows, and each track's id becomes the parent of its points. Sync
 * support rests on bit flags in the trip's flags column, on dirty-flag columns and on to_delete
 * markers, which are used to pick, reset and prune rows. Readers map columns by position, so the
 * table layout must match the insert column lists. Media bytes go to app-private files named by
 * POI id.
 */
package com.welvavex.allsport.tripmanager;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.util.AdvancedVector;
import com.welvavex.mobile.util.Flags;
import com.welvavex.mobile.util.MathUtil;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.outdoors.gpsapp.weather.CurrentWeather;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

public class SQLiteTripManager extends TripManager {

	// Here go the ids used for accessing trips.
	public static final String POSITION = "position";
	/**
	 * Column names shared by every statement below. Several readers use column positions rather
	 * than these names, so the table layout, not just the names, must stay in step with the insert
	 * column lists.
	 */
	public static final String ID = "_id";
	public static final String FLAGS = "flags";
	public static final String SERVER_ID = "server_id";
	public static final String OWNER_ID = "owner_id";
	public static final String GPS_TIME = "gpstime";
	public static final String TIMESTAMP = "timestamp";
	public static final String NAME = "name";
	public static final String SUMMARY = "summary";
	public static final String ACTIVITY = "activity";
	public static final String DIST_TOTAL = "total_distance";
	public static final String SPEED_AVG = "average_speed";
	public static final String TIME_TOTAL = "total_time";
	public static final String TIME_RESTING = "resting_time";
	public static final String TIME_UNACC = "unaccounted_time";
	public static final String ELEV_GAIN = "elevation_gain";
	public static final String ELEV_LOSS = "elevation_loss";
	public static final String CALORIES = "calories";
	public static final String TRAIL_HEAD = "trail_head";
	public static final String COLOR = "color";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String ALTITUDE = "altitude";
	public static final String LOCATION = "location";
	public static final String DESCRIPTION = "desc";
	public static final String ZOOM_LEVEL = "zoom_level";
	public static final String HEIGHT = "height";
	public static final String WIDTH = "width";
	public static final String SURVEY_ALTITUDE = "survey_altitude";
	public static final String SURVEY_SOURCE = "survey_source";
	public static final String HEADING = "heading";
	public static final String SPEED = "speed";
	public static final String POI_ID = "poi_id";
	public static final String NAV_ACTION = "nav_action_id";
	public static final String NAV_LABEL = "nav_label";
	public static final String PROGRAMM = "program";
	public static final String PRG_LABEL = "program_label";
	public static final String DELTA = "distance_from_last";
	public static final String ROUTE = "followed_route_id";
	public static final String TRACK_ID = "track_id";
	public static final String DISTANCE = "distance";
	public static final String DURATION = "duration";
	public static final String ORDER_IN_TRACK = "order_in_track";
	public static final String ORDER_IN_TRIP = "order_in_trip";
	public static final String MEDIA_SERVER_ID = "server_media_id";
	public static final String TYPE = "type";
	public static final String CONTENT_TYPE = "content_type";
	public static final String COPYRIGHT = "copyright";
	public static final String SIZE = "size";
	public static final String AUTHOR = "author";
	public static final String YOUTUBE_ID = "youtube_id";
	public static final String MEDIA_COUNT = "media_count";
	public static final String HAS_MEDIA = "has_media";
	public static final String TRIP_ID = "trip_id";
	public static final String FILE_NAME = "file_name";
	public static final String NO_GPS = "no_gps";
	public static final String TRAIL_HEAD_LAT = "trail_head_lat";
	public static final String TRAIL_HEAD_LONG = "trail_head_long";
	public static final String REVISION_NUM = "revision_num";
	public static final String POINT_DEDUCTION_APPLIED = "point_deduction_applied";
	public static final String TO_DELETE = "to_delete";
	public static final String DIST_ACTIVE = "active_distance";

	public static final String POI_TYPE = "poi_type";
	public static final String SUBTYPE = "subtype";
	public static final String DIRTY_FLAGS = "dirty_flags";
	public static final String DIRTY_FLAGS_MEDIA = "dirty_flags_media";
	public static final String ANIMAL_NAME = "animal_name";

	/**
	 * Weather column names are camel-case, unlike the other columns; saveWeatherDataForTripId
	 * binds them in the order it lists them.
	 */
	public static final String WIND_SPEED = "windSpeed";
	public static final String WIND_DIRECTION = "windDirection";
	public static final String HEAT_INDEX = "heatIndex";
	public static final String HUMIDITY = "humidity";
	public static final String TEMPERATURE = "temperature";
	public static final String DEW_POINT = "dewPoint";
	public static final String CONDITION = "conditionId";
	public static final String WIND_CHILL = "windChill";

	public static final String THUMBNAIL = "thumbnail";

	public static final String SHARE_NET = "share_net";
	public static final String SHARE_TRIP = "share_trip";
	public static final String SHARE_FB = "share_facebook";
	public static final String SHARE_TWITTER = "share_twitter";
	public static final String RACE_TRIP = "race_trip";
	public static final String RACE_WON = "race_won";
	/**
	 * Database file name passed with TRIP_DB_VERSION to the open helper; every table name below
	 * lives in this one database.
	 */
	public static final String TRIP_DB = "TRIP_DB4";
	public static final String TRIP_DB_WEATHER_TABLE = "TRIP_DB4_WEATHER_TABLE";
	public static final String TRIP_DB_THUMBNAIL_TABLE = "TRIP_DB_THUMBNAIL_TABLE";
	public static final String TRIP_DB_TRIP_TABLE = "TRIP_DB4_TRIP_TABLE";
	public static final String TRIP_DB_POI_TABLE = "TRIP_DB4_POI_TABLE";
	public static final String TRIP_DB_TRACK_TABLE = "TRIP_DB4_TRACK_TABLE";
	public static final String TRIP_DB_TRACKPOINT_TABLE = "TRIP_DB4_TRACKPOINT_TABLE";
	/**
	 * Scratch table that insertTripResults fills and clearTripSearchResults empties. Its first
	 * twenty columns follow the trip table's order, which getTripSearchResultById reads by
	 * position.
	 */
	public static final String TRIP_DB_TEMP_TRIP_SEARCH_RESULT_TABLE = "TRIP_DB_TEMP_TRIP_SEARCH_RESULT_TABLE";
	public static final int TRIP_DB_VERSION = 10; // increase version when
													// database structure
													// changes
	public static final int DIST_TOTAL_STAT_ID = 1;
	/**
	 * These ids, together with the one just above, are the selectors getStat switches on;
	 * RACE_RESULTS_STAT_ID has no case there and yields 0.
	 */
	public static final int DIST_ACTIVE_STAT_ID = 2;
	public static final int TIME_TOTAL_STAT_ID = 3;
	public static final int TIME_ACTIVE_STAT_ID = 4;
	public static final int TIME_RESTING_STAT_ID = 5;
	public static final int CAL_TOTAL_STAT_ID = 6;
	public static final int SPEED_AVG_STAT_ID = 7;
	public static final int PACE_AVG_STAT_ID = 8;
	public static final int GAIN_TOTAL_STAT_ID = 9;
	public static final int LOSS_TOTAL_STAT_ID = 10;
	public static final int RUN_TOTAL_STAT_ID = 11;
	public static final int RACE_WON_STAT_ID = 12;
	public static final int RACE_LOST_STAT_ID = 13;
	public static final int RACE_RESULTS_STAT_ID = 14;

	/**
	 * Open handle set by the constructor. close() sets it to null and no other method checks it,
	 * so no method may be called after close().
	 */
	private SQLiteDatabase db;
	/**
	 * Statements are compiled on first use and then reused. Each user clears its bindings after
	 * executing, so no value carries over into the next call.
	 */
	private SQLiteStatement insertTrip;
	private SQLiteStatement updateTrip;
	private SQLiteStatement insertPOI;
	private SQLiteStatement updatePOI;
	private SQLiteStatement updateMedia;
	private SQLiteStatement insertTrack;
	private SQLiteStatement updateTrack;
	private SQLiteStatement insertTrackPoint;
	private SQLiteStatement insertSearchResult;
	private SQLiteStatement insertThumbnail;
	private SQLiteStatement insertWeather;
	/**
	 * Used to open and create the app-private media files; the database itself is opened from the
	 * constructor argument before this field is assigned.
	 */
	private Context context;

	/**
	 * Opens or creates the database at once, so building this object does disk I/O and may make
	 * the helper create or upgrade the schema.
	 */
	public SQLiteTripManager(Context context) {
		openDataBase(context);
		this.context = context;
	}

	/**
	 * Opens the database, creating it if necessary.
	 */
	private final void openDataBase(Context context) {
		// The helper is not kept; only the writable database it returns is stored, and the version
		// constant decides whether the helper upgrades an existing file.
		TripSQLiteOpenHelper tripSQLiteOpenHelper = new TripSQLiteOpenHelper(
				context, TRIP_DB, null, TRIP_DB_VERSION);
		db = tripSQLiteOpenHelper.getWritableDatabase();
	}

	/**
	 * Calling close twice is harmless: the second call finds db null and does nothing.
	 */
	public final void close() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	/**
	 * A trip with id -1 has never been stored locally and is inserted; any other id is updated
	 * together with its POIs and tracks (tripDataOnly false).
	 */
	@Override
	public void saveTrip(Trip trip) {
		if (trip.getId() == -1) {
			// Check for same server id
			if (trip.getServerId() != -1) {
				// If a row already holds this server id, the incoming copy replaces it. The old
				// revision number is copied onto the trip before the old row is deleted, because
				// reading it afterwards would find nothing. Example: old row at revision 7, so the
				// new row is inserted with revision 7.
				int oldId = getTripLocalIdByServerId(trip.getServerId());
				if (oldId != -1) {
					trip.setRevisionNumber(getTripRevisionNum(oldId));
					deleteTrip(oldId);
				}
			}
			insertTrip(trip);
		} else {
			updateTrip(trip, false);
		}
	}

	/**
	 * Each call adds a new weather row for tripId in its own transaction; nothing replaces an
	 * earlier reading for the same trip.
	 */
	public void saveWeatherDataForTripId(CurrentWeather weatherData,
			int tripId, double latitude, double longitude) {
		db.beginTransaction();
		try {
			if (insertWeather == null) {
				insertWeather = db
						.compileStatement("INSERT INTO "
								+ TRIP_DB_WEATHER_TABLE
								+ " ( "
								+ ID
								+ "," + TRIP_ID + "," + LATITUDE + ","
								+ LONGITUDE
								+ ","
								+

								CONDITION + "," + DEW_POINT
								+ "," + HEAT_INDEX
								+ ","
								+
								HUMIDITY + "," + TEMPERATURE
								+ ","
								+ WIND_CHILL + "," + WIND_DIRECTION
								+ ","
								+ WIND_SPEED + ") VALUES (?, ?, ?, ?, "
								+
								"  ?, ?, ?, ?, " + "  ?, ?, ?, ? "
								+ ");");
			}
			// Twelve placeholders in column order: id, trip id, latitude, longitude, condition,
			// dew point, heat index, humidity, temperature, wind chill, wind direction, wind
			// speed. The binds below must follow the same order.
			int bindIdx = 1;
			// The first ? is the id, we set it to null to get it
			// autoincremented
			insertWeather.bindNull(bindIdx++);
			insertWeather.bindLong(bindIdx++, tripId);
			insertWeather.bindDouble(bindIdx++, latitude);
			insertWeather.bindDouble(bindIdx++, longitude);
			insertWeather.bindLong(bindIdx++, weatherData.getConditionID());
			insertWeather.bindDouble(bindIdx++, weatherData.getDewPoint());
			insertWeather.bindDouble(bindIdx++, weatherData.getHeatIndex());
			insertWeather.bindDouble(bindIdx++, weatherData.getHumidity());
			insertWeather.bindDouble(bindIdx++, weatherData.getTemperature());
			insertWeather.bindDouble(bindIdx++, weatherData.getWindChill());
			// Wind direction is the only text value and the only one that may be absent, so null
			// is bound explicitly.
			if (weatherData.getWindDirection() != null) {
				insertWeather.bindString(bindIdx++,
						weatherData.getWindDirection());
			} else {
				insertWeather.bindNull(bindIdx++);
			}
			insertWeather.bindDouble(bindIdx++, weatherData.getWindSpeed());

			insertWeather.executeInsert(); // Returns the rowId
			insertWeather.clearBindings();
			// Success is marked only after the insert, so an exception from any bind or from the
			// insert leaves endTransaction to roll back.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Loads the trip with its POIs and tracks but without rows marked to_delete; returns null if
	 * the id has no row.
	 */
	@Override
	public Trip getFullTrip(int tripId) {
		return retrieveTrip(tripId, false, false);
	}

	/**
	 * Only tracks with a database id are deleted from the track table; in-memory tracks with id -1
	 * are just dropped. The trip ends with an empty track list and a fresh current track.
	 */
	@Override
	public void removeGpsData(Trip trip) {
		for (int i = 0; i < trip.getTracks().size(); i++) {
			Track toRemove = (Track) trip.getTracks().elementAt(i);
			if (toRemove.getId() != -1) {
				deleteTrack(toRemove.getId());
			}
		}
		trip.getTracks().removeAllElements();
		trip.setCurrentTrack(new Track());
	}

	/**
	 * Deletes the stored row when the track has one, then removes the first list element equal to
	 * it from the trip.
	 */
	@Override
	public void removeTrackFromTrip(Track trackToRemove, Trip trip) {
		if (trackToRemove.getId() != -1) {
			deleteTrack(trackToRemove.getId());
		}
		trip.getTracks().removeElement(trackToRemove);

	}

	/**
	 * Same pattern as for tracks: the row is deleted only when the POI has an id, and the
	 * in-memory list is always updated.
	 */
	@Override
	public void removePOIFromTrip(PointOfInterest poiToRemove, Trip trip) {
		if (poiToRemove.getId() != -1) {
			deletePOI(poiToRemove.getId());
		}
		trip.getPoints().removeElement(poiToRemove);
	}

	/*
	 * Deletes the trips whose server ids are not in the passed in vector
	 * @param tripsToKeepServerIds vector of trip server ids to keep
	 */
	@Override
	public void deleteTripsExcludingServerIds(Vector tripsToKeepServerIds) {
		// Deletes every trip row whose server id is not listed; the ids are bound as parameters.
		// With an empty vector the clause becomes 'NOT IN ()', which SQLite treats as true for all
		// rows, so every trip is deleted. Rows with server id -1 are deleted too unless -1 is
		// listed. Only the trip table is touched; media files are not.
		String formatedIds[] = new String[tripsToKeepServerIds.size()];
		String selectIds = SERVER_ID + " NOT IN (";
		for (int i = 0; i < tripsToKeepServerIds.size(); i++) {
			if (i != 0) {
				selectIds += ", ";
			}
			selectIds += "?";
			formatedIds[i] = tripsToKeepServerIds.elementAt(i).toString();
		}
		selectIds += ")";
		db.delete(TRIP_DB_TRIP_TABLE, selectIds, formatedIds);
	}

	/**
	 * Kept server ids are first turned into local ids, then the media of every other trip is
	 * removed, and only then are the trip rows deleted, the same order as deleteTrip(int,
	 * Activity). Example: keeping server id 5 with local trips at server ids 5, 9 and -1 removes
	 * the media and rows of the last two.
	 */
	public void deleteTripsExcludingServerIds(Vector tripsToKeepServerIds,
			Activity currentActivity) {
		Vector<Integer> tripsToKeepLocalIds = getTripLocalIdsByServerIds(tripsToKeepServerIds);

		deleteTripMedia(getTripsNotInSet(tripsToKeepLocalIds), currentActivity);

		// Delete the trips
		deleteTripsExcludingServerIds(tripsToKeepServerIds);
	}

	/*
	 * Deletes all the trips except the ones that are on the list
	 */
	public final void deleteTripsExcludingLocalIds(Vector<Integer> tripsToKeepIds, Activity activity) {
		// Media of every trip outside the kept set is removed first, then the rows. The ids are
		// written into the SQL text, not bound. An empty vector deletes every trip, since SQLite
		// reads 'NOT IN ()' as true for all rows.
		deleteTripMedia(getTripsNotInSet(tripsToKeepIds), activity);
		
		String selectIds = ID + " NOT IN (";
		int tripsToKeepSize = tripsToKeepIds.size();
		for (int i = 0; i < tripsToKeepSize; i++) {
			if (i != 0) {
				selectIds += ", ";
			}
			selectIds += tripsToKeepIds.get(i).toString();
		}
		selectIds += ")";
		db.delete(TRIP_DB_TRIP_TABLE, selectIds, null);
	}

	/*
	 * Returns a vector of localId for the server ids passed in
	 */
	public final Vector<Integer> getTripLocalIdsByServerIds(Vector<Integer> serverIds) {
		// An empty input returns an empty vector without querying. Server ids with no local row
		// are simply missing from the result, so it can be shorter than the input and follows the
		// cursor's order, not the input's.
		Vector<Integer> result = new Vector<Integer>();
		if (serverIds.size() > 0) {
			String selectString = SERVER_ID + " IN (";
			for (int i = 0; i < serverIds.size(); i++) {
				if (i != 0) {
					selectString += ", ";
				}
				selectString += serverIds.get(i).toString();
			}
			selectString += ")";
			String sql = "SELECT " + ID + " FROM " + TRIP_DB_TRIP_TABLE
					+ " WHERE " + selectString;
			Cursor c = db.rawQuery(sql, null);
			try {
				while (c.moveToNext()) {
					result.add(new Integer(c.getInt(0)));
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return result;
	}

	/*
	 * Retrieves all the trips from the database that are not included in tripsToKeepIds
	 */
	public final Vector<Integer> getTripsNotInSet(Vector<Integer> tripsToKeepIds) {
		// There is no guard for empty input: with an empty vector the query becomes 'NOT IN ()'
		// and returns every trip id.
		String selectString = ID + " NOT IN (";
		for (int i = 0; i < tripsToKeepIds.size(); i++) {
			if (i != 0) {
				selectString += ", ";
			}
			selectString += tripsToKeepIds.get(i).toString();
		}
		selectString += ")";
		String sql = "SELECT " + ID + " FROM " + TRIP_DB_TRIP_TABLE + " WHERE "
				+ selectString;
		Cursor c = db.rawQuery(sql, null);
		// The cursor's row count only sets the vector's initial capacity; rows are appended as
		// they are read.
		Vector<Integer> result = new Vector<Integer>(c.getCount());

		try {
			while (c.moveToNext()) {
				result.add(new Integer(c.getInt(0)));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	/*
	 * Deletes the trips of the passed in list that are flagged for deletion,
	 * and their tracks and pois marked to be deleted. It does not perform a
	 * db transaction
	 */
	public final void removeToDeleteData(Vector<Integer> tripIds) {
		// Remove the trips
		if (tripIds.size() > 0) {
			// getFlag(14) is 16384, so 'flags & 16384 = 16384' keeps only the listed trips with
			// bit 14 set; listed trips without it stay. Example: tripIds [3, 4] where only trip 4
			// has the bit, so only trip 4 is deleted.
			String selectString = FLAGS + " & " + getFlag(14)+" = "+getFlag(14);
			selectString += " AND "+ID + " IN (";

			for (int i = 0; i < tripIds.size(); i++) {
				if (i != 0) {
					selectString += ", ";
				}
				selectString += tripIds.get(i).toString();
			}
			selectString += ")";
			db.delete(TRIP_DB_TRIP_TABLE, selectString, null);
		}

		if (tripIds.size() > 0) {
			// POIs and tracks are removed by their own to_delete marker, whether or not their trip
			// row was deleted above. One clause serves both tables because both have trip_id and
			// to_delete columns.
			String tripIdsClause = TO_DELETE + " != 0";
			tripIdsClause += " AND " + TRIP_ID + " IN (";

			for (int i = 0; i < tripIds.size(); i++) {
				if (i != 0) {
					tripIdsClause += ", ";
				}
				tripIdsClause += tripIds.get(i).toString();
			}
			tripIdsClause += ")";

			// Remove the points
			db.delete(TRIP_DB_POI_TABLE, tripIdsClause, null);

			// Remove the tracks
			db.delete(TRIP_DB_TRACK_TABLE, tripIdsClause, null);

		}
	}

	/*
	 * Returns a vector of ids of dirty trips that are included on trip ids
	 */
	public final Vector<Integer> getDirtyTripsInSet(Vector<Integer> tripIds) {
		// Returns the listed trips whose own dirty_flags is non-zero, or that own a track with
		// non-zero dirty_flags, or a POI whose dirty_flags or dirty_flags_media is non-zero. Empty
		// input returns an empty vector without querying. Unlike isDirty, children marked
		// to_delete and bit 0 of the trip flags are not considered.
		Vector<Integer> resultIds = new Vector<Integer>();
		if (tripIds.size() > 0) {
			String sql = "SELECT trp." + ID + " FROM " + TRIP_DB_TRIP_TABLE
					+ " AS trp WHERE trp." + ID + " IN (";
			for (int i = 0; i < tripIds.size(); i++) {
				if (i != 0) {
					sql += ", ";
				}
				sql += tripIds.get(i).toString();
			}
			sql += ") AND (trp." + DIRTY_FLAGS + " != 0"
					+ " OR trp." + ID + " IN (SELECT trk." + TRIP_ID
					+ " FROM " + TRIP_DB_TRACK_TABLE + " AS trk WHERE trk."
					+ DIRTY_FLAGS + " != 0)"
					+ " OR trp." + ID + " IN (SELECT p." + TRIP_ID
					+ " FROM " + TRIP_DB_POI_TABLE + " AS p WHERE p."
					+ DIRTY_FLAGS + " != 0 OR p." + DIRTY_FLAGS_MEDIA
					+ " != 0))";

			Cursor c = db.rawQuery(sql, null);
			try {
				while (c.moveToNext()) {
					resultIds.add(new Integer(c.getInt(0)));
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return resultIds;
	}

	/*
	 * Prepares the trips, including tracks and points for upload.
	 * This means setting the dirty flags of the trip, tracks and points to
	 * Integer.MAX_VALUE and their server ids to -1
	 */
	public final void prepareTripsForUpload(Vector<Integer> tripsToSet) {
		// One ContentValues is reused for three tables and changed between the updates, so the
		// order of steps matters. Integer.MAX_VALUE is 2147483647, which has all 31 value bits
		// set, so any later dirty-bit test on these rows passes.
		ContentValues cv = new ContentValues();
		cv.put(DIRTY_FLAGS, Integer.MAX_VALUE);
		cv.put(SERVER_ID, -1);
		cv.put(REVISION_NUM, 0);
		String tripsToSelect = " IN (";
		for (int i = 0; i < tripsToSet.size(); i++) {
			if (i != 0) {
				tripsToSelect += ", ";
			}
			tripsToSelect += tripsToSet.get(i).toString();
		}
		tripsToSelect += ")";
		// Trips with bit 14 set are left untouched, yet their tracks and POIs below are still
		// reset, because children are filtered only by to_delete = 0. An empty list builds 'IN ()'
		// and updates nothing.
		db.update(TRIP_DB_TRIP_TABLE, cv, ID + tripsToSelect + " AND " + FLAGS
				+ " & " + getFlag(14) + " = 0", null);
		// The track table update must not carry revision_num, so it is dropped here before the
		// values are reused.
		cv.remove(REVISION_NUM);
		db.update(TRIP_DB_TRACK_TABLE, cv, TRIP_ID + tripsToSelect + " AND "
				+ TO_DELETE + " = 0", null);
		// Added only now, so the trip and track updates above never receive this POI-only column.
		cv.put(DIRTY_FLAGS_MEDIA, Integer.MAX_VALUE);
		db.update(TRIP_DB_POI_TABLE, cv, TRIP_ID + tripsToSelect + " AND "
				+ TO_DELETE + " = 0", null);
	}

	/*
	 * Checks whether a trip with the given server id exists.
	 */
	@Override
	public boolean exists(int serverId) {
		// SELECT EXISTS always returns one row holding 0 or 1, so the moveToFirst guard only
		// covers an unexpected empty cursor.
		boolean result = false;
		String sql = "SELECT EXISTS " + "(SELECT * FROM " + TRIP_DB_TRIP_TABLE
				+ " WHERE " + SERVER_ID + " = " + serverId + ")";
		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()) {
			result = (c.getInt(0) == 1);
		}
		c.close();
		return result;
	}

	/**
	 * True only when a row with this server id exists and its stored revision differs from
	 * revisionNum. Example: stored revision 3 gives true for revisionNum 4 and false for 3; no
	 * such row gives false.
	 */
	public boolean isDifferentThanLocal(int serverId, int revisionNum) {
		boolean result = false;
		String sql = "SELECT EXISTS " + "(SELECT * FROM " + TRIP_DB_TRIP_TABLE
				+ " WHERE " + SERVER_ID + " = " + serverId
				+ " AND " + revisionNum
				+ " != " + REVISION_NUM + ")";
		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()) {
			result = (c.getInt(0) == 1);
		}
		c.close();
		return result;
	}
	
	
	/*
	 * Method for getting the trip ids search for server sync
	 */
	@Override
	public int[] getTripIdsByFlags(int[][] values) {
		// Each entry of values is {bit position, mode}: mode 0 requires the bit clear and mode 1
		// requires it set. Example: {{0,1},{14,0}} builds 'WHERE flags & 1 = 1 AND flags & 16384 =
		// 0'. An empty array adds no WHERE clause and returns every trip id.
		String query = "SELECT " + ID + " FROM " + TRIP_DB_TRIP_TABLE;
		for (int i = 0; i < values.length; i++) {
			if (i == 0) {
				query += " WHERE "; // First where clause
			} else {
				query += " AND ";
			}
			// The values parameter will have a int array for each flag
			// If the value (second parameter) is 1 then it will check if the
			// flag is set (&=), if it is 0 it will check if it is not set
			query += FLAGS + " & " + getFlag(values[i][0]);
			// Any other mode leaves a bare 'flags & n' term, which SQLite treats as true when the
			// bit is set, so it behaves like mode 1.
			if (values[i][1] == 0) {
				query += " = 0";
			} else if (values[i][1] == 1) {
				query += " = " + getFlag(values[i][0]);
			}
		}

		query += ";";

		Cursor c = db.rawQuery(query, null);
		// getCount sizes the array up front, so counter never runs past its length.
		int[] ids = new int[c.getCount()];
		int counter = 0;
		while (c.moveToNext()) {
			ids[counter++] = c.getInt(0);
		}

		c.close();

		return ids;
	}

	/**
	 * Writes the bytes to an app-private file and records its name on the POI; returns that name,
	 * or null on failure.
	 */
	@Override
	public String saveMedia(byte[] media, int poiId) {
		return updateMedia(media, poiId);
	}

	/*
	 * Method for getting the media as InputStream.
	 */
	@Override
	public InputStream getMedia(int poiId) {
		// The POI's file_name is opened as an app-private file, and the caller owns and must close
		// the returned stream. A missing POI row and a file that cannot be opened both give null;
		// the latter is also logged.
		String sql = "SELECT " + FILE_NAME + " FROM " + TRIP_DB_POI_TABLE
				+ " WHERE " + ID + " = " + poiId;
		Cursor c = db.rawQuery(sql, null);
		// The finally block closes the cursor on both return paths, including the early null
		// return.
		try {
			if (!c.moveToFirst()) {
				return null;
			} else {
				String filename = c.getString(0);
				try {
					return getFileFromInternalStorage(filename);
				} catch (Exception e) {
					Debug.debugWrite("SQLiteTM:: exception getting media: "
							+ e);
				}
				return null;
			}
		} finally {
			c.close();
		}
	}

	/**
	 * Inserts the thumbnail row or replaces the existing one; nothing is stored if the POI row
	 * does not exist.
	 */
	@Override
	public void saveThumbnail(byte[] thumb, int poiId, int width, int height) {
		insertOrUpdateThumbnail(thumb, poiId, width, height);
	}

	/*
	 * Returns the ids of the trips that have to be synced with the web server.
	 */
	public int[] getTripsToSyncWithWeb() {
		// Search for trips without flag 11 that either lack flag 0, are
		// flagged for deletion or have dirty trip, track or POI data
		String query = "SELECT trp." + ID + " FROM " + TRIP_DB_TRIP_TABLE
				+ " AS trp WHERE trp." + FLAGS + " & " + getFlag(11) + " = 0";
		query += " AND (trp." + FLAGS + " & " + getFlag(0) + " = 0";
		query += " OR trp." + FLAGS + " & " + getFlag(14) + " = "
				+ getFlag(14);
		query += " OR trp." + DIRTY_FLAGS + " != 0";
		// A track or POI marked to_delete = 1 also makes its trip eligible, so pending child
		// deletions are synced; the POI test also looks at dirty_flags_media.
		query += " OR trp." + ID + " IN " + "(SELECT trk." + TRIP_ID + " FROM "
				+ TRIP_DB_TRACK_TABLE + " AS trk WHERE trk." + DIRTY_FLAGS
				+ " != 0 OR trk." + TO_DELETE + " = 1)";
		query += " OR trp." + ID + " IN " + "(SELECT p." + TRIP_ID + " FROM "
				+ TRIP_DB_POI_TABLE + " AS p WHERE p." + DIRTY_FLAGS
				+ " != 0 OR p." + TO_DELETE + " = 1 OR p." + DIRTY_FLAGS_MEDIA
				+ " != 0)";
		query += ")";

		Cursor c = db.rawQuery(query, null);
		int[] ids = new int[c.getCount()];
		int counter = 0;
		while (c.moveToNext()) {
			ids[counter++] = c.getInt(0);
		}

		c.close();

		return ids;
	}

	/*
	 * Debug method for printing POIs.
	 */
	public void printPOIsTable() {
		// Logs every POI row using fixed positions (0 id, 1 trip id, 2 server id, 8 name, 21
		// to_delete, 22 dirty_flags), which match the POI insert column list.
		String query = "SELECT * FROM " + TRIP_DB_POI_TABLE;
		Log.i("SQLiteTM::DT", "************************************");
		Log.i("SQLiteTM::DT", "*             POI table            *");
		Log.i("SQLiteTM::DT", "************************************");
		Cursor c = db.rawQuery(query, null);
		int bindIndex = 0;
		while (c.moveToNext()) {
			Log.i("SQLiteTM::DT", "Id: " + c.getInt(bindIndex) + " | " + "tripId: "
					+ c.getInt(++bindIndex) + " | " + "sid: "
					+ c.getInt(++bindIndex) + " | " + "dirtyFlags: "
					+ c.getInt(22) + " | " + "toDelete: " + c.getInt(21)
					+ " | " + "name: " + c.getString(8));
			bindIndex = 0;
		}

		c.close();
	}

	/*
	 * Debug method for printing thumbnails.
	 */
	public void printThumbnailsTable() {
		// Logs id, POI id, width and height for every thumbnail row. The blob is concatenated as a
		// byte array, so it shows the array's identity text, not its contents.
		String query = "SELECT * FROM " + TRIP_DB_THUMBNAIL_TABLE;
		Log.i("SQLiteTM::DT", "************************************");
		Log.i("SQLiteTM::DT", "*         Thumbnail table          *");
		Log.i("SQLiteTM::DT", "************************************");
		Cursor c = db.rawQuery(query, null);
		int bindIndex = 0;
		while (c.moveToNext()) {
			Log.i("SQLiteTM::DT", "Id: " + c.getInt(bindIndex) + " | " + "poiId: "
					+ c.getInt(++bindIndex) + " | " + "width: "
					+ c.getInt(++bindIndex) + " | " + "height: "
					+ c.getInt(++bindIndex) + " | " + "thumbnail: "
					+ c.getBlob(++bindIndex));
			bindIndex = 0;
		}

		c.close();
	}

	/*
	 * Debug method for printing trips.
	 */
	public void printTripsTable() {
		// The server id comes from position 2, because bindIndex is pre-incremented to 1 and then
		// 1 is added; flags is then read from position 1. Owner id, dirty flags and name come from
		// fixed positions 3, 20 and 5, matching the trip insert order.
		String query = "SELECT * FROM " + TRIP_DB_TRIP_TABLE;
		Log.i("SQLiteTM::DT", "************************************");
		Log.i("SQLiteTM::DT", "*             Trip table            *");
		Log.i("SQLiteTM::DT", "************************************");
		Cursor c = db.rawQuery(query, null);
		int bindIndex = 0;
		while (c.moveToNext()) {
			Log.i("SQLiteTM::DT", "Id: " + c.getInt(bindIndex) + " | " + "sid: "
					+ c.getInt(++bindIndex + 1) + " | " + "flags: "
					+ c.getInt(bindIndex) + " | " + "ownerId: "
					+ c.getInt(3) + " | " + "dirtyFlags: "
					+ c.getInt(20) + " | " + "name: " + c.getString(5));
			bindIndex = 0;
		}

		c.close();
	}

	/**
	 * Same test as getTripsToSyncWithWeb but for a single trip and without the bit 11 and bit 14
	 * conditions: true if bit 0 is clear, the trip is dirty, or any track or POI is dirty or
	 * marked to_delete = 1. A missing trip gives false.
	 */
	public boolean isDirty(int tripId) {
		boolean result = false;
		String query = "SELECT " + "trp." + ID + " FROM " + TRIP_DB_TRIP_TABLE
				+ " AS trp WHERE trp." + ID + " = " + tripId;
		query += " AND (" + "trp." + FLAGS + " & " + getFlag(0) + " = 0";
		query += " OR trp." + DIRTY_FLAGS + " != 0";

		query += " OR trp." + ID + " IN " + "(SELECT " + "trk." + TRIP_ID
				+ " FROM " + TRIP_DB_TRACK_TABLE + " AS trk WHERE trk."
				+ DIRTY_FLAGS + " != 0 OR trk." + TO_DELETE + " = 1)";

		query += " OR trp." + ID + " IN " + "(SELECT " + "p." + TRIP_ID
				+ " FROM " + TRIP_DB_POI_TABLE + " AS p WHERE p." + DIRTY_FLAGS
				+ " != 0 OR p." + TO_DELETE + " = 1 OR p." + DIRTY_FLAGS_MEDIA
				+ " != 0)";
		query += ")";

		Cursor c = null;
		try {
			c = db.rawQuery(query, null);
			int rowsCount = c.getCount();
			if (rowsCount > 0)
				result = true;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	/**
	 * Sets server owner id for given trip
	 * 
	 * @param userId
	 *            new owner server id
	 * @param tripId
	 *            trip id in db
	 */
	@Override
	public void setServerOwnerIdByTripId(int userId, int tripId) {
		// The owner id and the cleared bit 12 go out in one update. The flags are read first so
		// that the other bits survive. If no row has this id, cv holds only the owner id and the
		// update matches nothing.
		ContentValues cv = new ContentValues();
		cv.put(OWNER_ID, userId);

		// Clear flag 12 of the trip
		String query = "SELECT " + FLAGS + " FROM " + TRIP_DB_TRIP_TABLE
				+ " WHERE " + ID + " = " + tripId;
		Cursor c = db.rawQuery(query, null);
		if (c.moveToFirst()) {
			Flags flags = new Flags(c.getInt(0));
			flags.setFlag(12, false);
			cv.put(FLAGS, flags.getIntegerValue());
		}
		c.close();

		db.update(TRIP_DB_TRIP_TABLE, cv, ID + " = " + tripId, null);
	}

	// **************************************************************
	// * Trip Table Operations *
	// **************************************************************

	public void insertTrip(Trip trip) {
		// Trips marked deleted on web are skipped entirely and keep whatever id they had.
		// Otherwise the trip row, every POI, and every track with its points are written in one
		// transaction, so an exception part-way rolls all of them back.
		if (!trip.isDeletedOnWeb()) {
			db.beginTransaction();
			try {
				if (insertTrip == null) {
					insertTrip = db
							.compileStatement("INSERT INTO "
									+ TRIP_DB_TRIP_TABLE
									+ " ("
									+ ID
									+ ","
									+ FLAGS
									+ ","
									+ SERVER_ID
									+ ","
									+ OWNER_ID
									+ ","
									+ TIMESTAMP
									+ ","
									+ NAME
									+ ","
									+ SUMMARY
									+ ","
									+ ACTIVITY
									+ ","
									+ DIST_TOTAL
									+ ","
									+ TIME_TOTAL
									+ ","
									+ TIME_RESTING
									+ ","
									+ TIME_UNACC
									+ ","
									+ ELEV_GAIN
									+ ","
									+ ELEV_LOSS
									+ ","
									+ CALORIES
									+ ","
									+ TRAIL_HEAD
									+ ","
									+ DESCRIPTION
									+ ","
									+ TRAIL_HEAD_LAT
									+ ","
									+ TRAIL_HEAD_LONG + "," + DIST_ACTIVE
									+ "," + DIRTY_FLAGS + "," + REVISION_NUM
									+ "," + ANIMAL_NAME
									+ ") VALUES (?, ?, ?, ?, ?, "
									+ // 5
									"  ?, ?, ?, ?, ?, " + // 5
									"  ?, ?, ?, ?, ?, " + // 5
									"  ?, ?, ?, ?, ?, " + // 5
									" ?, ?, ?" + // 3
									");");
				}
				// Twenty-three placeholders. Each bind advances bindIdx, so the binds must stay in
				// the column list's order, with null bound explicitly for absent text.
				int bindIdx = 1;

				// The first ? is the id, we set it to null to get it
				// autoincremented
				insertTrip.bindNull(bindIdx++);

				// Add bindings for data including flags
				insertTrip.bindLong(bindIdx++, trip.getFlags());
				insertTrip.bindLong(bindIdx++, trip.getServerId());
				insertTrip.bindLong(bindIdx++, trip.getServerOwnerId());
				insertTrip.bindLong(bindIdx++, trip.getTimeStamp());
				if (trip.getName() != null) {
					insertTrip.bindString(bindIdx++, trip.getName());
				} else {
					insertTrip.bindNull(bindIdx++);
				}
				if (trip.getSummary() != null) {
					insertTrip.bindString(bindIdx++, trip.getSummary());
				} else {
					insertTrip.bindNull(bindIdx++);
				}
				insertTrip.bindLong(bindIdx++, trip.getActivity().getId());
				insertTrip.bindDouble(bindIdx++, trip.getTotalDistance());
				insertTrip.bindLong(bindIdx++, trip.getTotalTime());
				insertTrip.bindLong(bindIdx++, trip.getRestingTime());
				insertTrip.bindLong(bindIdx++, trip.getUnaccountedTime());
				insertTrip.bindLong(bindIdx++, trip.getElevationGain());
				insertTrip.bindLong(bindIdx++, trip.getElevationLoss());
				insertTrip.bindLong(bindIdx++, trip.getCalories());
				if (trip.getTrailHead() != null) {
					insertTrip.bindString(bindIdx++, trip.getTrailHead());
				} else {
					insertTrip.bindNull(bindIdx++);
				}
				if (trip.getDescription() != null) {
					insertTrip.bindString(bindIdx++, trip.getDescription());
				} else {
					insertTrip.bindNull(bindIdx++);
				}
				insertTrip.bindDouble(bindIdx++, trip.getTrailHeadLatitude());
				insertTrip.bindDouble(bindIdx++, trip.getTrailHeadLongitude());
				insertTrip.bindDouble(bindIdx++, trip.getActiveDistance());
				insertTrip.bindLong(bindIdx++, trip.getDirtyFlags());
				insertTrip.bindLong(bindIdx++, trip.getRevisionNumber());
				if (trip.getAnimalName() != null) {
					insertTrip.bindString(bindIdx++, trip.getAnimalName());
				} else {
					insertTrip.bindNull(bindIdx++);
				}
				// The new row id becomes both the trip's id and its index id, and is passed as the
				// parent id to every POI and track, so it must be known before any child is
				// inserted.
				long rowId = insertTrip.executeInsert();
				insertTrip.clearBindings();
				trip.setId((int) rowId); // Set the new id
				trip.setIndexId((int) rowId); // Also set the index id
				// POIs and tracks marked deleted on web are skipped by insertPoi and insertTrack
				// and keep id -1.
				AdvancedVector points = trip.getPoints();
				for (int i = 0; i < points.size(); i++) {
					insertPoi((PointOfInterest) points.elementAt(i), rowId);
				}
				AdvancedVector tracks = trip.getTracks();
				for (int i = 0; i < tracks.size(); i++) {
					insertTrack((Track) tracks.elementAt(i), rowId);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			Debug.debugWrite("SQLTM:: Trip with id " + trip.getId()
					+ " - sid " + trip.getServerId() + " has been inserted to DB");
		} else {
			Debug.debugWrite("SQLTM:: Trip w/ id " + trip.getId()
					+ " - sid " + trip.getServerId()
					+ "was deleted on web and will not be inserted to local db");
		}
	}

	/**
	 * A trip deleted on web only has its trip row deleted. Otherwise the row is rewritten and,
	 * unless tripDataOnly is set, every POI and track is inserted (id -1) or updated, all in one
	 * transaction.
	 */
	public final void updateTrip(Trip trip, boolean tripDataOnly) {
		if (trip.isDeletedOnWeb()) {
			deleteTrip(trip.getId());
			Debug.debugWrite("SQLTM:: Trip w/ id " + trip.getId()
					+ " - sid " + trip.getServerId()
					+ "was deleted on web and from local db");
		} else {
			db.beginTransaction();
			try {
				if (updateTrip == null) {
					updateTrip = db
							.compileStatement("UPDATE "
									+ TRIP_DB_TRIP_TABLE
									+ " SET "
									+ FLAGS
									+ " = ?, "
									+ SERVER_ID
									+ " = ?, "
									+ OWNER_ID
									+ " = ?, "
									+ // third
									NAME
									+ " = ?, "
									+ SUMMARY
									+ " = ?, "
									+ // fourth, fifth,
									DIST_TOTAL
									+ " = ?, "
									+ TIME_TOTAL
									+ " = ?, "
									+ // sixth, seventh,
									TIME_RESTING
									+ " = ?, "
									+ TIME_UNACC
									+ " = ?, " + // eighth, ninth,
									ELEV_GAIN + " = ?, " + ELEV_LOSS
									+ " = ?, " + // tenth, eleventh
									CALORIES + " = ?, " + DESCRIPTION
									+ " = ?, " + // twelvth, thirteenth
									DIST_ACTIVE + " = ?, " + TRAIL_HEAD
									+ " = ?, " + // fourtheenth, fifteenth
									DIRTY_FLAGS + " = ?, " + ANIMAL_NAME
									+ " = ?" + // sixteenth,seventeeth,
									" WHERE " + ID + " = ? ;");
				}
				// The statement leaves timestamp, activity, trail head coordinates and revision
				// number as stored; those are written only at insert or by other methods here,
				// such as updateTripRevisionNum. Active distance comes before trail head here,
				// unlike in the insert, and the binds follow this statement's order.
				int bindIdx = 1;
				updateTrip.bindLong(bindIdx++, trip.getFlags());
				updateTrip.bindLong(bindIdx++, trip.getServerId());
				updateTrip.bindLong(bindIdx++, trip.getServerOwnerId());
				if (trip.getName() != null) {
					updateTrip.bindString(bindIdx++, trip.getName());
				} else {
					updateTrip.bindNull(bindIdx++);
				}
				if (trip.getSummary() != null) {
					updateTrip.bindString(bindIdx++, trip.getSummary());
				} else {
					updateTrip.bindNull(bindIdx++);
				}
				updateTrip.bindDouble(bindIdx++, trip.getTotalDistance());
				updateTrip.bindLong(bindIdx++, trip.getTotalTime());
				updateTrip.bindLong(bindIdx++, trip.getRestingTime());
				updateTrip.bindLong(bindIdx++, trip.getUnaccountedTime());
				updateTrip.bindLong(bindIdx++, trip.getElevationGain());
				updateTrip.bindLong(bindIdx++, trip.getElevationLoss());
				updateTrip.bindLong(bindIdx++, trip.getCalories());
				if (trip.getDescription() != null) {
					updateTrip.bindString(bindIdx++, trip.getDescription());
				} else {
					updateTrip.bindNull(bindIdx++);
				}
				updateTrip.bindDouble(bindIdx++, trip.getActiveDistance());
				if (trip.getTrailHead() != null) {
					updateTrip.bindString(bindIdx++, trip.getTrailHead());
				} else {
					updateTrip.bindNull(bindIdx++);
				}
				updateTrip.bindLong(bindIdx++, trip.getDirtyFlags());
				if (trip.getAnimalName() != null) {
					updateTrip.bindString(bindIdx++, trip.getAnimalName());
				} else {
					updateTrip.bindNull(bindIdx++);
				}
				updateTrip.bindLong(bindIdx++, trip.getId());
				updateTrip.execute();
				updateTrip.clearBindings();
				// POIs or tracks that were removed from the trip's lists are not deleted here;
				// only those still in the lists are written.
				if (!tripDataOnly) {
					// Check if there are POIs that were added to the collection
					AdvancedVector points = trip.getPoints();
					for (int i = 0; i < points.size(); i++) {
						PointOfInterest poi = ((PointOfInterest) points.elementAt(i));
						// -1 marks an object never stored. updatePOI and updateTrack also delete
						// the rows of objects marked deleted on web.
						if (poi.getId() == -1) { // It was added
							insertPoi(poi, trip.getId()); // Insert it
						} else {
							updatePOI(poi);
						}
					}
					AdvancedVector tracks = trip.getTracks();
					for (int i = 0; i < tracks.size(); i++) {
						Track track = (Track) tracks.elementAt(i);
						if (track.getId() == -1) { // It was added

							insertTrack(track, trip.getId()); // Insert
																// it

						} else {
							updateTrack(track);
						}
					}
				}

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			Debug.debugWrite("SQLTM:: Trip with id " + trip.getId()
					+ " - sid " + trip.getServerId() + " has been updated in DB");
		}
	}

	/**
	 * Applies any column values to one trip row; the keys must be trip table column names.
	 */
	public final void updateTripMetadata(final int tripId, ContentValues valuesToCommit) {
		db.update(TRIP_DB_TRIP_TABLE, valuesToCommit, ID + " = " + tripId, null);
	}

	public final void updateTripRevisionNum(final int tripId, final int tripRevisionNum) {
		ContentValues valuesToCommit = new ContentValues(1);
		valuesToCommit.put(SQLiteTripManager.REVISION_NUM, tripRevisionNum);
		db.update(TRIP_DB_TRIP_TABLE, valuesToCommit, ID + " = " + tripId, null);
		Debug.debugWrite("SQLTM:: Revision num " + tripRevisionNum
				+ " has been updated for trip w/ id " + tripId);
	}

	/**
	 * Returns 1 when no trip has this id.
	 */
	private final int getTripRevisionNum(final int tripId) {
		String query = "SELECT " + REVISION_NUM + " FROM " + TRIP_DB_TRIP_TABLE + " WHERE " + ID + " = "
				+ tripId;
		Cursor c = db.rawQuery(query, null);
		int tripRevNum = 1;
		if (c.moveToFirst()) {
			tripRevNum = c.getInt(0);
		}
		c.close();

		return tripRevNum;
	}

	/**
	 * Removes only the trip row; media files and thumbnails are left alone, unlike the overload
	 * that takes an Activity.
	 */
	@Override
	public final void deleteTrip(int tripId) {
		db.delete(TRIP_DB_TRIP_TABLE, ID + " = " + tripId, null);
	}

	public final void deleteTrip(int tripId, Activity activity) {
		// Delete the media of the trip first, as it fetches info from the db
		// that is gone after the trip is deleted
		deleteTripMedia(tripId, activity);

		db.delete(TRIP_DB_TRIP_TABLE, ID + " = " + tripId, null);
	}

	/**
	 * Does nothing unless deleteMediaOnTripDelete is on. Any error is logged and swallowed, so a
	 * trip delete that follows still runs. Because the inner method catches its own errors, work
	 * already done is committed.
	 */
	public final void deleteTripMedia(int tripId, Activity activity) {
		if(!ConfigurationManager.deleteMediaOnTripDelete.get())
			return;

		try {
			db.beginTransaction();
			queryAndDeleteTripMedia(tripId, activity);
			// inTransaction guards both calls, since beginTransaction can throw before any
			// transaction exists.
			if (db.inTransaction()) {
				db.setTransactionSuccessful();
			}
		} catch (Throwable t) {
			Log.e("STM::DTM1", "Caught: " + t.toString());
		} finally {
			if(db.inTransaction()) {
				db.endTransaction();
			}
		}
	}

	/*
	 * Deletes the media files of the passed in trips and their POI and
	 * thumbnail rows, if the deleteMediaOnTripDelete configuration flag is
	 * set.
	 */
	public final void deleteTripMedia(Vector<Integer> tripIds, Activity activity) {
		// Each per-trip call checks the setting again and uses its own transaction, so one trip's
		// failure does not undo another's.
		if (ConfigurationManager.deleteMediaOnTripDelete.get()) {
			int tripsToDeleteSize = tripIds.size();
			for (int i = 0; i < tripsToDeleteSize; i++) {
				deleteTripMedia(tripIds.elementAt(i).intValue(), activity);
			}
		}
	}

	/**
	 * Reads every POI row of the trip, resolves each stored file name as a content uri to a path
	 * and deletes that file, then removes each POI's thumbnail row and the POI row itself. If
	 * resolving or deleting a file throws, the loop stops, the error is logged, and none of the
	 * trip's POI or thumbnail rows are deleted.
	 */
	private final void queryAndDeleteTripMedia(int tripId, Activity activity) {
		Cursor c = null;
		try {
			String query = "SELECT " + ID + "," + FILE_NAME + " FROM " + TRIP_DB_POI_TABLE + " WHERE " + TRIP_ID + " = " + tripId;
			c = db.rawQuery(query, null);
			int mediaCount = c.getCount();
			int poiID;
			String fileName = "";
			if (mediaCount > 0) {
				// poiIds is sized from the cursor's count and filled alongside the file deletes,
				// so the row deletes below run only after the cursor is closed.
				int[] poiIds = new int[mediaCount];
				int pointer = 0;
				try {
					while (c.moveToNext()) {
						poiID = c.getInt(0);
						poiIds[pointer] = poiID;
						fileName = c.getString(1);				
						// A file is deleted only when external storage is mounted and the path
						// exists; a failed delete is not reported back here.
						deleteFileFromInternalStorage(getFilePathFromUri(fileName, activity));
						pointer++;
					}
				} finally {
					if (c != null) {
						c.close();
					}
				}

				if (poiIds.length > 0) {
					for (int j = 0; j < poiIds.length; j++) {
						String sql = "poi_id = " + poiIds[j];
						db.delete(TRIP_DB_THUMBNAIL_TABLE, sql, null);
						db.delete(TRIP_DB_POI_TABLE, ID + " = " + poiIds[j], null);
					}
				}
			}
		} catch (Throwable t) {
			Log.i("SQLiteTM::QADTM", "Caught when trying to delete the trip media: ", t);
		} finally {
			if (c != null) {
				c.close();
			}
		}

	}

	/**
	 * Writes one POI row under parentId and gives the object its new row id; POIs marked deleted
	 * on web are skipped and keep their id. No transaction is opened here, so callers such as
	 * insertTrip and updateTrip provide one.
	 */
	public final void insertPoi(PointOfInterest poi, long parentId) {
		if (!poi.isDeletedOnWeb()) {
			if (insertPOI == null) {
				insertPOI = db
						.compileStatement("INSERT INTO "
								+ TRIP_DB_POI_TABLE
								+ " ( "
								+ ID
								+ ","
								+ TRIP_ID
								+ ","
								+ SERVER_ID
								+ ","
								+ TIMESTAMP
								+ ","
								+

								LATITUDE
								+ "," + LONGITUDE + "," + ALTITUDE
								+ ","
								+

								ORDER_IN_TRIP
								+ "," + NAME + "," + DESCRIPTION
								+ ","
								+

								MEDIA_SERVER_ID
								+ "," + AUTHOR + "," + TYPE
								+ ","
								+

								CONTENT_TYPE
								+ "," + COPYRIGHT + "," + FILE_NAME
								+ ","
								+ SIZE + "," + YOUTUBE_ID + ","
								+ HAS_MEDIA + "," + POI_TYPE + ","
								+ SUBTYPE + "," + TO_DELETE + ","
								+ DIRTY_FLAGS + "," +

								DIRTY_FLAGS_MEDIA + ") VALUES (?, ?, ?, ?, ?, "
								+
								"  ?, ?, ?, ?, ?, " + "  ?, ?, ?, ?, ?, "
								+ "  ?, ?, ?, ?, ?, " + " ?, ?, ?, ?);");
			}
			// Twenty-four placeholders. The nine media columns, from media server id through
			// has_media, are always bound, either from the media or as filler, so the later binds
			// keep their positions.
			int bindIdx = 1;

			// The first ? is the id, we set it to null to get it
			// autoincremented
			insertPOI.bindNull(bindIdx++);
			insertPOI.bindLong(bindIdx++, parentId);
			insertPOI.bindLong(bindIdx++, poi.getServerId());
			insertPOI.bindLong(bindIdx++, poi.getTimestamp());
			insertPOI.bindDouble(bindIdx++, poi.getLatitude());
			insertPOI.bindDouble(bindIdx++, poi.getLongitude());
			insertPOI.bindLong(bindIdx++, poi.getAltitude());
			insertPOI.bindLong(bindIdx++, poi.getOrderInTrip());
			if (poi.getName() != null) {
				insertPOI.bindString(bindIdx++, poi.getName());
			} else {
				insertPOI.bindNull(bindIdx++);
			}
			if (poi.getDescription() != null) {
				insertPOI.bindString(bindIdx++, poi.getDescription());
			} else {
				insertPOI.bindNull(bindIdx++);
			}
			if (poi.getMedia() != null) {
				Media media = poi.getMedia();
				insertPOI.bindLong(bindIdx++, media.getServerId());
				if (media.getAuthor() != null) {
					insertPOI.bindString(bindIdx++, media.getAuthor());
				} else {
					insertPOI.bindNull(bindIdx++);
				}
				if (media.getType() != null) {
					insertPOI.bindString(bindIdx++, media.getType());
				} else {
					insertPOI.bindNull(bindIdx++);
				}
				if (media.getContentType() != null) {
					insertPOI.bindString(bindIdx++, media.getContentType());
				} else {
					insertPOI.bindNull(bindIdx++);
				}
				if (media.getCopyright() != null) {
					insertPOI.bindString(bindIdx++, media.getCopyright());
				} else {
					insertPOI.bindNull(bindIdx++);
				}
				if (media.getFilename() != null) {
					insertPOI.bindString(bindIdx++, media.getFilename());
				} else {
					insertPOI.bindNull(bindIdx++);
				}
				insertPOI.bindLong(bindIdx++, media.getSize());
				if (media.getYouTubeMediaID() != null) {
					insertPOI.bindString(bindIdx++, media.getYouTubeMediaID());
				} else {
					insertPOI.bindNull(bindIdx++);
				}
				insertPOI.bindLong(bindIdx++, 1);
			} else {
				// Without media the nine slots get server id -1, five nulls, size 0, a null
				// YouTube id and has_media 0, which inflatePOIsOfTrip reads as no media.
				insertPOI.bindLong(bindIdx++, -1);
				insertPOI.bindNull(bindIdx++);
				insertPOI.bindNull(bindIdx++);
				insertPOI.bindNull(bindIdx++);
				insertPOI.bindNull(bindIdx++);
				insertPOI.bindNull(bindIdx++);
				insertPOI.bindLong(bindIdx++, 0);
				insertPOI.bindNull(bindIdx++); // youtube id = null
				insertPOI.bindLong(bindIdx++, 0); // has media = 0
			}
			insertPOI.bindLong(bindIdx++, poi.getType());
			insertPOI.bindLong(bindIdx++, poi.getSubType());
			insertPOI.bindLong(bindIdx++, poi.isToDelete() ? 1L : 0L);
			insertPOI.bindLong(bindIdx++, poi.getDirtyFlags());
			// The media dirty flags go last and default to 0 when there is no media, so such POIs
			// never count as media-dirty.
			if (poi.getMedia() != null) {
				insertPOI.bindLong(bindIdx++, poi.getMedia().getDirtyFlags());
			} else {
				insertPOI.bindLong(bindIdx++, 0);
			}

			poi.setId((int) insertPOI.executeInsert());
			insertPOI.clearBindings();
			Debug.debugWrite("SQLTM:: POI w/ id " + poi.getId()
					+ " - sid " + poi.getServerId()
					+ " has been inserted to DB for trip " + parentId);
		} else {
			Debug.debugWrite("SQLTM:: POI w/ id " + poi.getId()
					+ " - sid " + poi.getServerId()
					+ "was deleted on web and will not be inserted to db");
		}
	}

	/**
	 * A POI marked deleted on web is deleted. Otherwise its own columns are rewritten and the
	 * media columns are replaced by updateMedia, which clears them when the POI has no media;
	 * timestamp and file_name are not touched.
	 */
	private final void updatePOI(PointOfInterest poi) {
		if (poi.isDeletedOnWeb()) {
			deletePOI(poi.getId());
			Log.i("SQLiteTM::UpdatePOI", " POI w/ id " + poi.getId()
					+ " - sid " + poi.getServerId()
					+ "was deleted on web and from local db");
		} else {
			if (updatePOI == null) {
				String query = "UPDATE " + TRIP_DB_POI_TABLE
						+ " SET " +

						SERVER_ID + " = ?, " + LATITUDE
						+ " = ?, " + LONGITUDE + " = ?, " + ALTITUDE + " = ?, " +

						ORDER_IN_TRIP + " = ?, " + NAME + " = ?, " + DESCRIPTION

						+ " = ?, " + POI_TYPE + " = ?, " + SUBTYPE + " = ?, " +

						TO_DELETE + " = ?, " + DIRTY_FLAGS + " = ?";

				query += " WHERE " + ID + " = ? ;";
				updatePOI = db.compileStatement(query);
			}
			int bindIdx = 1;

			// Add bindings for data including flags
			updatePOI.bindLong(bindIdx++, poi.getServerId());
			updatePOI.bindDouble(bindIdx++, poi.getLatitude());
			updatePOI.bindDouble(bindIdx++, poi.getLongitude());
			updatePOI.bindLong(bindIdx++, poi.getAltitude());
			updatePOI.bindLong(bindIdx++, poi.getOrderInTrip());
			if (poi.getName() != null) {
				updatePOI.bindString(bindIdx++, poi.getName());
			} else {
				updatePOI.bindNull(bindIdx++);
			}
			if (poi.getDescription() != null) {
				updatePOI.bindString(bindIdx++, poi.getDescription());
			} else {
				updatePOI.bindNull(bindIdx++);
			}
			updatePOI.bindLong(bindIdx++, poi.getType());
			updatePOI.bindLong(bindIdx++, poi.getSubType());
			updatePOI.bindLong(bindIdx++, poi.isToDelete() ? 1 : 0);
			updatePOI.bindLong(bindIdx++, poi.getDirtyFlags());
			updatePOI.bindLong(bindIdx++, poi.getId());

			updatePOI.execute();
			updatePOI.clearBindings();

			Media media = poi.getMedia();
			updateMedia(media, poi.getId());
			Log.i("SQLiteTM::UpdatePOI", "poi id: " + poi.getId() + " filename: "
					+ (media != null ? media.getFilename() : null));
			Log.i("SQLiteTM::UpdatePOI", "Poi w/ id " + poi.getId() + " - sid " + poi.getServerId()
					+ " has been updated in DB");
		}

	}

	/**
	 * Rewrites every media column of one POI except file_name. A null media resets them to server
	 * id -1, nulls, size 0, dirty 0 and has_media 0. No transaction is opened here.
	 */
	public final void updateMedia(Media media, long poiId) {
		if (updateMedia == null) {
			String query = "UPDATE " + TRIP_DB_POI_TABLE + " SET " +

			MEDIA_SERVER_ID + " = ?, " + AUTHOR
					+ " = ?, " + YOUTUBE_ID + " = ?, " +

					TYPE + " = ?, " + CONTENT_TYPE + " = ?, " + COPYRIGHT
					+ " = ?, " + SIZE + " = ?, " +

					DIRTY_FLAGS_MEDIA + " = ?, " + HAS_MEDIA + " = ?";

			query += " WHERE " + ID + " = ? ;";
			updateMedia = db.compileStatement(query);
		}
		int bindIdx = 1;

		// Add bindings for data including flags
		if (media != null) {
			updateMedia.bindLong(bindIdx++, media.getServerId());
		} else {
			updateMedia.bindLong(bindIdx++, -1);
		}
		if (media != null && media.getAuthor() != null) {
			updateMedia.bindString(bindIdx++, media.getAuthor());
		} else {
			updateMedia.bindNull(bindIdx++);
		}
		if (media != null && media.getYouTubeMediaID() != null) {
			updateMedia.bindString(bindIdx++, media.getYouTubeMediaID());
		} else {
			updateMedia.bindNull(bindIdx++);
		}
		if (media != null && media.getType() != null) {
			updateMedia.bindString(bindIdx++, media.getType());
		} else {
			updateMedia.bindNull(bindIdx++);
		}
		if (media != null && media.getContentType() != null) {
			updateMedia.bindString(bindIdx++, media.getContentType());
		} else {
			updateMedia.bindNull(bindIdx++);
		}
		if (media != null && media.getCopyright() != null) {
			updateMedia.bindString(bindIdx++, media.getCopyright());
		} else {
			updateMedia.bindNull(bindIdx++);
		}
		if (media != null) {
			updateMedia.bindLong(bindIdx++, media.getSize());
		} else {
			updateMedia.bindLong(bindIdx++, 0);
		}
		if (media != null) {
			updateMedia.bindLong(bindIdx++, media.getDirtyFlags());
		} else {
			updateMedia.bindLong(bindIdx++, 0);
		}
		// has_media depends only on whether a Media object is present, and it decides whether
		// inflatePOIsOfTrip builds one on load.
		updateMedia.bindLong(bindIdx++, media != null ? 1 : 0);
		updateMedia.bindLong(bindIdx++, poiId);

		updateMedia.execute();
		updateMedia.clearBindings();
		if (media != null) {
			Debug.debugWrite("SQLTM:: Media w/ poiID " + poiId
					+ " - sid " + media.getServerId()
					+ " has been updated in DB");
		}
	}

	/**
	 * Sets only the file name column; no file is written or checked.
	 */
	public final void updateMediaFileName(String fileName, long poiId) {
		ContentValues cv = new ContentValues(1);
		cv.put(FILE_NAME, fileName);
		db.update(TRIP_DB_POI_TABLE, cv, ID + " = " + poiId, null);
	}

	public final void updateYouTubeId(String youTubeId, long poiId) {
		ContentValues cv = new ContentValues(1);
		cv.put(YOUTUBE_ID, youTubeId);
		db.update(TRIP_DB_POI_TABLE, cv, ID + " = " + poiId, null);
	}

	/**
	 * Removes the POI row only; its thumbnail row and media file are left.
	 */
	public final void deletePOI(int poiId) {
		db.delete(TRIP_DB_POI_TABLE, ID + " = " + poiId, null);
	}

	/*
	 * Deletes the POIs for the given trip from the database which are not in
	 * the input list
	 */
	public final void deletePOIsNotInSet(ArrayList<Integer> poisToKeepServerIds, int tripId) {
		// Deletes the trip's POIs whose server id is not listed. An empty list deletes all of the
		// trip's POIs, since SQLite treats 'NOT IN ()' as true; POIs with server id -1 go too
		// unless -1 is listed.
		String selectIds = TRIP_ID + " = " + tripId + " AND " + SERVER_ID + " NOT IN (";
		for (int i = 0; i < poisToKeepServerIds.size(); i++) {
			if (i != 0) {
				selectIds += ", ";
			}
			selectIds += poisToKeepServerIds.get(i).toString();
		}
		selectIds += ")";
		Debug.debugWrite("SQLTM:: deletePOIsNotInSet where " + selectIds);
		db.delete(TRIP_DB_POI_TABLE, selectIds, null);
	}

	/*
	 * Returns the server ids of modified POIs which are not in list of to be kept POIs
	 * for the given trip id
	 */
	public final ArrayList<Integer> getModifiedPoiServerIdsNotInSet(ArrayList<Integer> poisToKeepServerIds, int tripId) {
		// Selects the server ids of the trip's POIs that carry any dirty flag, are not marked
		// to_delete and are not listed. Rows with server id -1 can appear in the result unless -1
		// is in the list, and an empty list checks all of the trip's POIs.
		String query = TRIP_ID + " = " + tripId + 
			" AND (" + DIRTY_FLAGS + " != 0 " +
				"OR " + DIRTY_FLAGS_MEDIA + " != 0) " +
			"AND " + TO_DELETE + " = 0 " +
			"AND " + SERVER_ID + " NOT IN (";
		for (int i = 0; i < poisToKeepServerIds.size(); i++) {
			if (i != 0) {
				query += ", ";
			}
			query += poisToKeepServerIds.get(i).toString();
		}
		query += ")";
		Debug.debugWrite("SQLTM:: getModifiedPoisNotInSet where " + query);
		String sql = "SELECT " + SERVER_ID + " FROM " + TRIP_DB_POI_TABLE +
			" WHERE " + query;
		Cursor c = db.rawQuery(sql, null);
		ArrayList<Integer> modifiedPoiServerIds = new ArrayList<Integer>(c.getCount());
		try {
			while (c.moveToNext()) {
				modifiedPoiServerIds.add(new Integer(c.getInt(0)));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return modifiedPoiServerIds;
	}

	/*
	 * Sets the passed in POIs dirty flags to Integer.MAX_VALUE and Server Id to -1
	 */
	public final void preparePoisForUpload(ArrayList<Integer> poisToSet) {
		// Matches POIs by server id across all trips, not by local id or trip. An empty list
		// builds 'IN ()', which matches nothing. Both dirty flag columns become Integer.MAX_VALUE
		// and the server id becomes -1.
		ContentValues toSave = new ContentValues(2);
		toSave.put(DIRTY_FLAGS, Integer.MAX_VALUE);
		toSave.put(DIRTY_FLAGS_MEDIA, Integer.MAX_VALUE);
		toSave.put(SERVER_ID, -1);
		String selectIds = SERVER_ID + " IN (";
		for (int i = 0; i < poisToSet.size(); i++) {
			if (i != 0) {
				selectIds += ", ";
			}
			selectIds += poisToSet.get(i).toString();
		}
		selectIds += ")";
		db.update(TRIP_DB_POI_TABLE, toSave, selectIds, null);
	}

	/*
	 * Returns a cursor over the POI with id = poiId
	 */
	public final Cursor getPoi(int poiId) {
		// The caller owns the returned cursor and must close it; the cursor is empty when no POI
		// has this id.
		String sql = "SELECT * FROM " + TRIP_DB_POI_TABLE + " WHERE " + ID
				+ " = " + poiId;
		return db.rawQuery(sql, null);
	}

	/*
	 * Returns the number of POIs for the Trip id that have HAS_MEDIA set
	 */
	public final int getMediaCount(int tripId) {
		// Counts the trip's POIs with has_media = 1, which is set when a POI is written with
		// media.
		int mediaCount = 0;
		String sql = "SELECT COUNT(*) FROM " + TRIP_DB_POI_TABLE + " WHERE "
				+ TRIP_ID + " = " + tripId + " AND " + HAS_MEDIA
				+ " =  " + 1;
		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()) {
			mediaCount = c.getInt(0);
		}

		c.close();
		return mediaCount;
	}

	/*
	 * Returns the number of POI's for the Trip id that have the type mediaType
	 */
	public final int getMediaCount(int tripId, String mediaType) {
		int mediaCount = 0;
		String sql = "SELECT COUNT(*) FROM " + TRIP_DB_POI_TABLE + " WHERE " + TRIP_ID
				+ " = " + tripId + " AND " + TYPE + " = ?";
		// The type is bound, not concatenated. String.valueOf turns a null type into the text
		// 'null', so a null type matches rows whose type is that text, not rows where it is NULL.
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(mediaType) });
		if (c.moveToFirst()) {
			mediaCount = c.getInt(0);
		}

		c.close();
		return mediaCount;
	}

	/*
	 * Saves media data to the db and the internal storage system
	 * @return the filename of saved media or null if something went wrong
	 */
	public final String updateMedia(byte[] media, long poiId) {
		// The POI update and the file write share a transaction. If writing the file throws,
		// success is never set, endTransaction rolls back the new file_name, and null is returned.
		// If no POI has this id, the update changes nothing but the file is still written.
		String fileName = null;

		db.beginTransaction();
		try {
			ContentValues cv = new ContentValues(1);
			// The name is a fixed prefix plus the POI id, so POI 42 always maps to a name ending
			// in '-42' and saving again overwrites the same file.
			fileName = "welvavex_media_tmanager-" + poiId;
			cv.put(FILE_NAME, fileName);
			db.update(TRIP_DB_POI_TABLE, cv, ID + " = " + poiId, null);
			writeFileToInternalStorage(media, fileName);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Debug.debugWrite("SQLTM:: Exception updating media: " + e);
			fileName = null;
		} finally {
			db.endTransaction();
		}
		return fileName;
	}

	/*
	 * Inserts or updates data in the table for a poi's thumbnail.
	 */
	public final void insertOrUpdateThumbnail(byte[] data, long poiId, int width, int height) {
		// Nothing happens when the POI row is missing. An existing thumbnail, matched by POI id,
		// is updated in place; otherwise a new row is inserted, with a null blob when data is
		// null.
		String sql = "SELECT " + ID + " FROM " + TRIP_DB_POI_TABLE + " WHERE " + ID + " = "
				+ poiId;
		Cursor c = db.rawQuery(sql, null);
		try {
			if (c.moveToFirst()) { // POI exists
				if (!thumbnailExists(poiId)) { // Thumbnail doesn't exist
					Debug.debugWrite("SQLTM:: inserting thumbnail for poi"
							+ poiId);
					int bindIdx = 1;
					if (insertThumbnail == null) {
						insertThumbnail = db
								.compileStatement("INSERT INTO "
										+ TRIP_DB_THUMBNAIL_TABLE + " ( " + ID
										+ "," + POI_ID + "," + WIDTH + ","
										+ HEIGHT + "," + THUMBNAIL
										+ ") VALUES (?, ?, ?, ?, ?);");
					}

					// The first ? is the id, we set it to null to get it
					// autoincremented
					insertThumbnail.bindNull(bindIdx++);
					insertThumbnail.bindLong(bindIdx++, poiId);
					insertThumbnail.bindLong(bindIdx++, width);
					insertThumbnail.bindLong(bindIdx++, height);
					if (data != null) {
						try {
							insertThumbnail.bindBlob(bindIdx++, data);
						} catch (Exception e) {
							insertThumbnail.bindNull(bindIdx++);
						}
					} else {
						insertThumbnail.bindNull(bindIdx++);
					}
					insertThumbnail.executeInsert();
					insertThumbnail.clearBindings();
				} else {
					// The update path stores data as given, including null, and does not check how
					// many thumbnail rows matched.
					ContentValues cv = new ContentValues(3);
					cv.put(THUMBNAIL, data);
					cv.put(WIDTH, width);
					cv.put(HEIGHT, height);
					db.update(TRIP_DB_THUMBNAIL_TABLE, cv, POI_ID + " = "
							+ poiId, null);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/*
	 * Checks if the thumbnail for the picture already exists
	 */
	public final boolean thumbnailExists(long poiId) {
		boolean result = false;
		// The subquery also requires the POI row to exist, so a thumbnail left behind by a deleted
		// POI reports false.
		String sql = "SELECT EXISTS " + "(SELECT * FROM " + TRIP_DB_THUMBNAIL_TABLE
				+ " WHERE " + POI_ID + " IN " + "(SELECT " + ID + " FROM "
				+ TRIP_DB_POI_TABLE + " WHERE " + ID + " = " + poiId + "))";
		Cursor c = db.rawQuery(sql, null);
		try {
			if (c.moveToFirst()) {
				result = (c.getInt(0) == 1);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	/*
	 * Stores the byte array data as a file in the internal storage
	 */
	private void writeFileToInternalStorage(byte[] data, String fileName) throws FileNotFoundException, IOException {

		// MODE_PRIVATE creates the file in the app's private directory and replaces any earlier
		// content. The stream is closed even when write throws, and the exception still propagates
		// to the caller.
		FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		try {
			fos.write(data);
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	/*
	 * Retrieves a file from the internal storage for the passed in file name
	 */
	private InputStream getFileFromInternalStorage(String fileName) throws FileNotFoundException {
		// Throws FileNotFoundException when no such private file exists; the caller closes the
		// stream.
		return context.openFileInput(fileName);
	}

	/*
	 * Deletes a file from the storage device
	 * @param filepath path of the file to delete from storage device
	 */
	private boolean deleteFileFromInternalStorage(String filepath) {
		// Returns true only if external storage is mounted, the file exists and the delete
		// succeeds; anything thrown is logged and reported as false.
		boolean result = false;
		try {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				File file = new File(filepath);
				if (file.exists()) {
					result = file.delete();
				}
			}
		} catch (Throwable t) {
			Log.i("SQLiteTM::DFFIS", "Couldn't delete " + filepath + " from file system: "
					+ t.getMessage());
		}
		return result;
	}

	/*
	 * Resolves a content uri to the file path held in its _data column
	 */
	private String getFilePathFromUri(String uri, Activity currentActivity) {
		// Queries the uri's _data column through the activity and returns an empty string when the
		// query yields no row. The cursor comes from managedQuery, so the activity handles it and
		// it is not closed here; getColumnIndexOrThrow throws if the result has no _data column.
		String result = "";
		Uri imageUri = Uri.parse(uri);
		String[] columns = { "_data" };
		Cursor c = currentActivity.managedQuery(imageUri, columns, null, null, null);
		int column_index = c.getColumnIndexOrThrow("_data");

		if (c.moveToFirst()) {
			result = c.getString(column_index);
		}

		return result;
	}

	/*
	 * Method for checking if there is a thumbnail that corresponds to the given
	 * POI id and getting it from the DB.
	 */
	public final Bitmap getThumbnail(long poiId) {
		Bitmap result = null;
		// Joins on the POI table, so a thumbnail is returned only while its POI exists. A missing
		// row gives null, and any read or decode failure is logged and also yields null.
		String sql = "SELECT t.* FROM " + TRIP_DB_THUMBNAIL_TABLE + " AS t, " + TRIP_DB_POI_TABLE
				+ " AS p WHERE p." + ID + " = " + poiId + " AND p." + ID + " = "
				+ "t." + POI_ID;
		Cursor c = db.rawQuery(sql, null);

		try {
			if (c.moveToFirst()) {
				// decodeByteArray returns null for bytes it cannot decode, so a stored but
				// unreadable image also ends as null.
				byte[] thumbnail = c.getBlob(c.getColumnIndex(THUMBNAIL));
				result = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
			}
		} catch (Throwable t) {
			Log.w("SqliteTM>getThumbnail", "Error retrieving from db: " + t);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	// **************************************************************
	// * Track Table Operations *
	// **************************************************************

	/*
	 * This method inserts a track and its trackpoints into the database.
	 */
	private final void insertTrack(Track track, long parentId) {
		// Writes the track row and then every position as a track point; callers supply the
		// transaction. Tracks marked deleted on web are skipped and keep their id.
		if (!track.isDeletedOnWeb()) {
			if (insertTrack == null) {
				insertTrack = db
						.compileStatement("INSERT INTO "
								+ TRIP_DB_TRACK_TABLE
								+ " ( "
								+ ID
								+ ","
								+ TRIP_ID
								+ ","
								+ NAME
								+ ","
								+ DESCRIPTION
								+ ","
								+
								DISTANCE
								+ "," + TIME_TOTAL + "," + CALORIES
								+ ","
								+

								TIME_RESTING
								+ "," + TIME_UNACC + "," + DIST_ACTIVE
								+ ","
								+ POINT_DEDUCTION_APPLIED
								+ "," + TO_DELETE + "," + SERVER_ID
								+ "," + DIRTY_FLAGS +

								") VALUES (?, ?, ?, ?, ?, " + "  ?, ?, ?, ?, ?, "
								+ "  ?, ?, ?, ?);");
			}
			int bindIdx = 1;

			// The first ? is the id, we set it to null to get it
			// autoincremented
			insertTrack.bindNull(bindIdx++);
			insertTrack.bindLong(bindIdx++, parentId);
			if (track.getName() != null) {
				insertTrack.bindString(bindIdx++, track.getName());
			} else {
				insertTrack.bindNull(bindIdx++);
			}
			if (track.getDescription() != null) {
				insertTrack.bindString(bindIdx++, track.getDescription());
			} else {
				insertTrack.bindNull(bindIdx++);
			}
			insertTrack.bindDouble(bindIdx++, track.getDistance());
			insertTrack.bindLong(bindIdx++, track.getTotalTime());
			insertTrack.bindLong(bindIdx++, track.getCalories());
			insertTrack.bindLong(bindIdx++, track.getRestingTime());
			insertTrack.bindLong(bindIdx++, track.getUnaccountedTime());
			insertTrack.bindDouble(bindIdx++, track.getActiveDistance());
			insertTrack.bindLong(bindIdx++, track.isPointReductionApplied() ? 1L : 0L);
			insertTrack.bindLong(bindIdx++, track.isToDelete() ? 1L : 0L);
			insertTrack.bindLong(bindIdx++, track.getServerId());
			insertTrack.bindLong(bindIdx++, track.getDirtyFlags());

			long rowId = insertTrack.executeInsert();
			insertTrack.clearBindings();
			track.setId((int) rowId);
			Vector<GpsPosition> positions = track.getPositions();
			// A freshly inserted track has no points yet, so ordering starts at 1 and each
			// position takes the next value. Example: three positions get orders 1, 2 and 3.
			long trackOrder = getNextOrderInTrack((int) rowId);
			for (int i = 0; i < positions.size(); i++) {
				insertTrackPoint(positions.elementAt(i), trackOrder, rowId);
				trackOrder++;
			}
			// Records the last stored index, which updateTrack consults through
			// getPositionIdxToSave; an empty track records -1.
			track.setLastSavedPositionIdx(positions.size() - 1);
			Debug.debugWrite("SQLTM:: Track w/ id " + track.getId() + " - sid "
					+ track.getServerId() + " has been inserted to DB for trip "
					+ parentId);
		} else {
			Debug.debugWrite("SQLTM:: Track w/ id " + track.getId() + " - sid "
					+ track.getServerId() + " was deleted on web and will not be inserted to local DB");
		}

	}

	/*
	 * Inserts a TrackPoint into the DB.
	 */
	private final void insertTrackPoint(GpsPosition position, long trackOrder, long trackId) {
		Debug.debugWrite("SQLTM:: insertTrackPoint track_id=" + trackId + ", order=" + trackOrder);
		// INSERT OR IGNORE skips any point that would violate a table constraint instead of
		// throwing, so a skipped point leaves no error behind. The stored timestamp is the fix's
		// system timestamp.
		if (insertTrackPoint == null) {
			insertTrackPoint = db
					.compileStatement("INSERT OR IGNORE INTO "
							+ TRIP_DB_TRACKPOINT_TABLE
							+ " ( "
							+ ID
							+ ","
							+ TRACK_ID
							+ ","
							+ TYPE
							+ "," + TIMESTAMP + "," + LATITUDE
							+ ","
							+

							LONGITUDE
							+ "," + ALTITUDE + "," + SPEED + ","
							+ NAV_ACTION + "," + NAV_LABEL + ","
							+

							ZOOM_LEVEL
							+

							"," + ORDER_IN_TRACK

							+ ") VALUES (?, ?, ?, ?, ?, "
							+

							"  ?, ?, ?, ?, ?, " + "  ?," + "?);");
		}
		int bindIdx = 1;
		insertTrackPoint.bindNull(bindIdx++); // Id
		insertTrackPoint.bindLong(bindIdx++, trackId);
		insertTrackPoint.bindLong(bindIdx++, position.getType());
		insertTrackPoint.bindLong(bindIdx++, position.getGpsFixData()
				.getSystemTimestamp());
		insertTrackPoint.bindDouble(bindIdx++, position.getGpsFixData()
				.getLatitude());
		insertTrackPoint.bindDouble(bindIdx++, position.getGpsFixData()
				.getLongitude());
		insertTrackPoint.bindLong(bindIdx++, position.getGpsFixData()
				.getAltitude());
		insertTrackPoint.bindDouble(bindIdx++, position.getGpsFixData()
				.getSpeed());
		if (position.getNavAction() != null) {
			insertTrackPoint.bindString(bindIdx++, position.getNavAction());
		} else {
			insertTrackPoint.bindNull(bindIdx++);
		}
		if (position.getNavLabel() != null) {
			insertTrackPoint.bindString(bindIdx++, position.getNavLabel());
		} else {
			insertTrackPoint.bindNull(bindIdx++);
		}
		insertTrackPoint.bindLong(bindIdx++, position.getZoomLevel());
		insertTrackPoint.bindLong(bindIdx++, trackOrder);

		insertTrackPoint.executeInsert();
		insertTrackPoint.clearBindings();
	}

	private final long getNextOrderInTrack(int trackId) {
		// Returns one past the highest order stored for the track. With no points MAX is NULL,
		// which the cursor reads as 0, giving 1. Example: orders 1 to 5 stored gives 6.
		long result = 1; // Default value
		String sql = "SELECT MAX(" + ORDER_IN_TRACK + ") FROM "
				+ TRIP_DB_TRACKPOINT_TABLE + " WHERE " + TRACK_ID + " = "
				+ trackId;

		Cursor c = db.rawQuery(sql, null);
		try {
			if (c.moveToFirst()) {
				result = c.getLong(0) + 1;
			}
		} finally {
			c.close();
		}
		return result;
	}

	/*
	 * precondition: The track passed as parameter must have the id value
	 * already!
	 */
	public final void updateTrack(Track track) {
		// Requires a stored track with its id set. Rewrites the row and then appends points; when
		// GPS data changed, every stored point is removed first and the saved index is reset so
		// the positions are written again. A track marked deleted on web is deleted instead.
		if (!track.isDeletedOnWeb()) {
			if (updateTrack == null) {
				updateTrack = db
						.compileStatement("UPDATE "
								+ TRIP_DB_TRACK_TABLE
								+ " SET " +

								NAME + " = ?, " + // 1
								DESCRIPTION + " = ?, " + // 2
								DISTANCE + " = ?, " + // 3
								TIME_TOTAL + " = ?, " + // 4
								CALORIES + " = ?, " + // 5
								TIME_RESTING + " = ?, " + // 6
								TIME_UNACC + " = ?, " + // 7
								DIST_ACTIVE + " = ?, " + // 8
								POINT_DEDUCTION_APPLIED + " = ?, " + // 9
								TO_DELETE + " = ?, " + // 10
								SERVER_ID + " = ?, " + // 11
								DIRTY_FLAGS + " = ?" + // 12
								" WHERE " + ID + " = ? ;"); // 13
			}
			int bindIdx = 1;

			// Add bindings for data including flags
			if (track.getName() != null) {
				updateTrack.bindString(bindIdx++, track.getName());
			} else {
				updateTrack.bindNull(bindIdx++);
			}
			if (track.getDescription() != null) {
				updateTrack.bindString(bindIdx++, track.getDescription());
			} else {
				updateTrack.bindNull(bindIdx++);
			}
			updateTrack.bindDouble(bindIdx++, track.getDistance());
			updateTrack.bindLong(bindIdx++, track.getTotalTime());
			updateTrack.bindLong(bindIdx++, track.getCalories());
			updateTrack.bindLong(bindIdx++, track.getRestingTime());
			updateTrack.bindLong(bindIdx++, track.getUnaccountedTime());
			updateTrack.bindDouble(bindIdx++, track.getActiveDistance());
			updateTrack.bindLong(bindIdx++, track.isPointReductionApplied() ? 1L
					: 0L);
			updateTrack.bindLong(bindIdx++, track.isToDelete() ? 1L : 0L);
			updateTrack.bindLong(bindIdx++, track.getServerId());
			updateTrack.bindLong(bindIdx++, track.getDirtyFlags());
			updateTrack.bindLong(bindIdx++, track.getId());
			updateTrack.execute();
			updateTrack.clearBindings();

			// Delete GPS points if needed
			if (track.isGpsDataChanged()) {
				// Delete all points so they are inserted again in the right
				// order
				deleteGpsPointsOfTrack(track.getId());
				track.setLastSavedPositionIdx(-1);
				track.setGpsDataChanged(false);
			}
			// Insert only the ones that have not been inserted yet
			Vector<GpsPosition> positions = track.getPositions();
			// Read after any deletion above, so a rewrite restarts at order 1 while an append
			// continues after the highest stored order.
			long trackPtOrder = getNextOrderInTrack(track.getId());
			for (int i = track.getPositionIdxToSave(); i < positions.size(); i++) {
				insertTrackPoint(positions.elementAt(i), trackPtOrder, track
						.getId());
				trackPtOrder++;
			}

			// Records the last index now stored, which the next update uses as its starting point.
			track.setLastSavedPositionIdx(positions.size() - 1);
			Debug.debugWrite("SQLTM:: Track w/ id " + track.getId() + " - sid "
					+ track.getServerId() + " has been updated in DB");
		} else {
			deleteTrack(track.getId());
			Debug.debugWrite("SQLTM:: Track w/ id " + track.getId() + " - sid "
					+ track.getServerId() + " was deleted on web and from local DB");
		}
	}

	/*
	 * Deletes a track from the track table
	 */
	public final void deleteTrack(int trackId) {
		// Only the track table is touched here; the track's points are deleted separately by
		// deleteGpsPointsOfTrack.
		db.delete(TRIP_DB_TRACK_TABLE, ID + " = " + trackId, null);
	}

	/*
	 * Deletes the trackpoints of a track.
	 */
	private final void deleteGpsPointsOfTrack(int trackId) {
		db.delete(TRIP_DB_TRACKPOINT_TABLE, TRACK_ID + " = " + trackId, null);
	}

	/*
	 * Deletes the tracks of the given trip from the database which are not in
	 * the input list.
	 */
	public final void deleteTracksNotInSet(ArrayList<Integer> tracksToKeepServerIds, int tripId) {
		// Deletes the trip's tracks whose server id is not listed. An empty list deletes all of
		// the trip's tracks, since SQLite treats 'NOT IN ()' as true; tracks with server id -1 go
		// too unless -1 is listed.
		String selectIds = TRIP_ID + " = " + tripId + " AND " + SERVER_ID + " NOT IN (";
		for (int i = 0; i < tracksToKeepServerIds.size(); i++) {
			if (i != 0) {
				selectIds += ", ";
			}
			selectIds += tracksToKeepServerIds.get(i).toString();
		}

		selectIds += ")";
		Debug.debugWrite("SQLTM:: deleteTracksNotInSet where "
				+ selectIds);
		db.delete(TRIP_DB_TRACK_TABLE, selectIds, null);
	}

	/*
	 * Returns the server ids of modified tracks which are not in list of to be kept tracks
	 * for the given trip id.
	 */
	public final ArrayList<Integer> getModifiedTrackServerIdsNotInSet(ArrayList<Integer> tracksToKeepServerIds, int tripId) {
		// Like the POI variant, but it checks only dirty_flags, since tracks have no media column.
		// Rows with server id -1 can appear unless -1 is listed.
		String query = TRIP_ID + " = " + tripId + 
			" AND " + DIRTY_FLAGS + " != 0 " +
			"AND " + TO_DELETE + " = 0  " +
			"AND " + SERVER_ID + " NOT IN (";
		for (int i = 0; i < tracksToKeepServerIds.size(); i++) {
			if (i != 0) {
				query += ", ";
			}
			query += tracksToKeepServerIds.get(i).toString();
		}
		query += ")";
		Debug.debugWrite("SQLTM:: getModifiedTrackServerIdsNotInSet where " + query);
		String sql = "SELECT " + SERVER_ID + " FROM " + TRIP_DB_TRACK_TABLE +
			" WHERE " + query;
		Cursor c = db.rawQuery(sql, null);
		ArrayList<Integer> modifiedTrackServerIds = new ArrayList<Integer>(c.getCount());
		try {
			while (c.moveToNext()) {
				modifiedTrackServerIds.add(new Integer(c.getInt(0)));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return modifiedTrackServerIds;
	}

	/*
	 * Sets the passed in Tracks dirty flags to Integer.MAX_VALUE and Server Id to -1
	 */
	public final void prepareTracksForUpload(ArrayList<Integer> tracksToSet) {
		// Matches tracks by server id across all trips, setting dirty_flags to Integer.MAX_VALUE
		// and the server id to -1. An empty list builds 'IN ()' and matches nothing.
		ContentValues toSave = new ContentValues(1);
		toSave.put(DIRTY_FLAGS, Integer.MAX_VALUE);
		toSave.put(SERVER_ID, -1);
		String selectIds = SERVER_ID + " IN (";
		for (int i = 0; i < tracksToSet.size(); i++) {
			if (i != 0) {
				selectIds += ", ";
			}
			selectIds += tracksToSet.get(i).toString();
		}
		selectIds += ")";
		db.update(TRIP_DB_TRACK_TABLE, toSave, selectIds, null);
	}

	// **************************************************************
	// * Query Operations *
	// **************************************************************
	public Cursor getAllPoints(int tripId, String type) {
		// Returns a cursor over all POI rows of the trip; the caller must close it.
		return db.rawQuery("SELECT * FROM " + TRIP_DB_POI_TABLE + " WHERE " + TRIP_ID + "="
				+ tripId, null);
	}

	/**
	 * Returns a cursor, typed as Object, over the owner's trips of one activity with bit 14 clear,
	 * newest first; the caller must close it.
	 */
	public final Object getAllTripsByTypeCursor(int activityType, int ownerId) {
		return db.rawQuery("SELECT * FROM " + TRIP_DB_TRIP_TABLE + " WHERE "
				+ ACTIVITY + " = " + activityType + " AND " + OWNER_ID + " = "
				+ ownerId + " AND " + FLAGS + " & " + getFlag(14) + " = 0"
				+ " ORDER BY " + TIMESTAMP + " DESC", null);
	}

	/**
	 * BETWEEN includes both startDate and endDate; the filters and the order are those of the
	 * method above.
	 */
	public final Cursor getAllTripsBetweenInterval(int activityType, int ownerId,
			long startDate, long endDate) {
		return db.rawQuery("SELECT * FROM " + TRIP_DB_TRIP_TABLE + " WHERE "
				+ ACTIVITY + " = " + activityType + " AND " + OWNER_ID + " = "
				+ ownerId + " AND " + FLAGS + " & " + getFlag(14) + " = 0"
				+ " AND " + TIMESTAMP + " BETWEEN " + startDate + " AND "
				+ endDate + " ORDER BY " + TIMESTAMP + " DESC", null);
	}

	/**
	 * Default listing: sorted by timestamp, newest first.
	 */
	public final Object getAllTripsByTypeCursorForCabelas(int ownerId) {
		return getAllTripsByTypeCursorForCabelas(ownerId, TIMESTAMP, false);
	}
	/*
	 * Returns the trips of the owner in a cursor with id, name, timestamp,
	 * # of media, animal name and flags
	 */
	public final Object getAllTripsByTypeCursorForCabelas(int ownerId, String sortBy, boolean ascending) {
		// The LEFT JOIN adds a per-trip count of POIs with has_media = 1, and IFNULL turns the
		// NULL of trips without any such POI into 0. sortBy is pasted after 'T.', so it must be a
		// trip table column name. The cursor's columns are _id, name, timestamp, mediacount,
		// animal name and flags.
		String sql = "SELECT T."
				+ ID
				+ " as _id , T."
				+

				NAME
				+ " as name  , T." + TIMESTAMP
				+ " as timestamp , " +
				" IFNULL(P.mc , 0) " + " as mediacount , " + " T."
				+ ANIMAL_NAME +
				", T." + FLAGS + " FROM " + TRIP_DB_TRIP_TABLE + " as T " +
				" LEFT JOIN (SELECT _id, COUNT(1) AS mc, trip_id FROM "
						+ TRIP_DB_POI_TABLE + " WHERE "
						+ HAS_MEDIA + "=1" + " GROUP BY trip_id) "
						+ " as P ON " + " T." + ID + "= P.trip_id " +

						" WHERE " + OWNER_ID + "=" + ownerId + " AND T."
						+ FLAGS + " & " + getFlag(14) + " = 0" + " ORDER BY "
						+ " T." + sortBy +
						(ascending ? " ASC " : " DESC");

		return db.rawQuery(sql, null);
	}

	/**
	 * Builds a Trip from its row, returning null when none exists. metaOnly skips POIs and tracks,
	 * and includeDeleted also loads POIs and tracks marked to_delete. Columns are read by
	 * position, in the order of the insertTrip column list, so a new column must fit that layout.
	 */
	public final Trip retrieveTrip(int tripId, boolean metaOnly, boolean includeDeleted) {
		Cursor c = db.rawQuery("SELECT * FROM " + TRIP_DB_TRIP_TABLE + " WHERE " + ID + " = "
				+ tripId, null);
		int bindIndex = 1; // skip the id column
		Trip trip = null;
		if (c.moveToFirst()) { // there should be only one row
			trip = new Trip();
			trip.setId(tripId);
			trip.setIndexId(tripId);
			trip.setFlags(c.getInt(bindIndex++));
			trip.setServerId(c.getInt(bindIndex++));
			trip.setServerOwnerId(c.getInt(bindIndex++));
			trip.setTimeStamp(c.getLong(bindIndex++));
			trip.setName(c.getString(bindIndex++));
			trip.setSummary(c.getString(bindIndex++));
			trip.setActivity(ActivityManager.getActivityById(c.getInt(bindIndex++)));
			trip.setTotalDistance(c.getDouble(bindIndex++));
			// Max speed comes from a separate query over the trip's track points and consumes no
			// column, so bindIndex is unchanged.
			trip.setMaxSpeed(getMaxSpeed(tripId));
			trip.setTotalTime(c.getInt(bindIndex++));
			trip.setRestingTime(c.getInt(bindIndex++));
			trip.setUnaccountedTime(c.getInt(bindIndex++));
			trip.setElevationGain(c.getInt(bindIndex++));
			trip.setElevationLoss(c.getInt(bindIndex++));
			trip.setCalories(c.getInt(bindIndex++));
			trip.setTrailHead(c.getString(bindIndex++));
			trip.setDescription(c.getString(bindIndex++));
			trip.setTrailHeadLatitude(c.getDouble(bindIndex++));
			trip.setTrailHeadLongitude(c.getDouble(bindIndex++));
			trip.setActiveDistance(c.getDouble(bindIndex++));
			trip.setDirtyFlags(c.getInt(bindIndex++));
			trip.setRevisionNumber(c.getInt(bindIndex++));
			trip.setAnimalName(c.getString(bindIndex++));
			// Active time is derived from the loaded totals. Relative stats need the POIs and
			// tracks, so they are computed only when those are inflated.
			trip.calculateActiveTime();
			if (!metaOnly) {
				inflatePOIsOfTrip(trip, includeDeleted);
				inflateTracks(trip, includeDeleted);
				trip.calculateRelativeStats();
			}
		}

		c.close();
		return trip;
	}

	/*
	 * inflate the POIs of a trip.
	 */
	private final void inflatePOIsOfTrip(Trip trip, boolean includeDeleted) {
		// Columns are read by position: 0 id, 2 server id through 9 description, 10 to 18 the
		// media block, 19 type, 20 subtype, 21 to_delete, 22 dirty_flags, 23 dirty_flags_media.
		// bindIndex is reset to 0 for every row.
		int bindIndex = 0;
		String sql = "SELECT * FROM " + TRIP_DB_POI_TABLE + " WHERE " + TRIP_ID + " = "
				+ trip.getId();
		if (!includeDeleted) {
			sql += " AND " + TO_DELETE + " = 0";
		}
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			PointOfInterest poi = new PointOfInterest();
			int poiId = c.getInt(bindIndex);
			poi.setId(poiId); // id
			// The id was read without advancing, so adding 2 skips both id and trip_id and lands
			// on the server id at position 2.
			bindIndex += 2; // skip code for TRIP_ID
			poi.setServerId(c.getInt(bindIndex++));
			long timestamp = c.getLong(bindIndex++);
			poi.setTimestamp(timestamp);
			poi.setLatitude(c.getDouble(bindIndex++));
			poi.setLongitude(c.getDouble(bindIndex++));
			poi.setAltitude(c.getInt(bindIndex++));
			poi.setOrderInTrip(c.getInt(bindIndex++));
			poi.setName(c.getString(bindIndex++));
			poi.setDescription(c.getString(bindIndex++));
			// has_media is read by name before the media block is consumed; only the value 1
			// builds a Media and counts toward the trip's media count.
			int hasMedia = c.getInt(c.getColumnIndex(HAS_MEDIA));
			if (hasMedia == 1) {
				trip.incrementMediaCount();
				Media media = new Media();
				media.setServerId(c.getInt(bindIndex++));
				media.setAuthor(c.getString(bindIndex++));
				media.setType(c.getString(bindIndex++));
				media.setContentType(c.getString(bindIndex++));
				media.setCopyright(c.getString(bindIndex++));
				// The media takes the POI's timestamp; no separate media timestamp is read.
				media.setTimestamp(timestamp);
				media.setFilename(c.getString(bindIndex++));
				media.setSize(c.getInt(bindIndex++));
				media.setYouTubeMediaID(c.getString(bindIndex++));
				bindIndex++; // skip HAS_MEDIA
				media.setPoiId(poiId);
				poi.setMedia(media);
			} else {
				// Nine positions skip the whole media block, including has_media, so the type read
				// lands on position 19 either way.
				bindIndex += 9;
			}
			poi.setType(c.getInt(bindIndex++));
			poi.setSubType(c.getInt(bindIndex++));
			poi.setToDelete(c.getInt(bindIndex++) == 1);
			poi.setDirtyFlags(c.getInt(bindIndex++));
			// The last column is read only for POIs with media and is skipped otherwise, keeping
			// the positions in step.
			if (poi.getMedia() != null) {
				Media media = poi.getMedia();
				media.setDirtyFlags(c.getInt(bindIndex++));
			} else {
				bindIndex++;
			}
			trip.getPoints().addElement(poi);
			bindIndex = 0; // initialize the bind index again
		}
		c.close();
	}

	/*
	 * Inflate the tracks of a trip.
	 */
	private final void inflateTracks(Trip trip, boolean includeDeleted) {
		// Track columns by position: 0 id, 1 trip_id (skipped), then name, description, distance,
		// total time, calories, resting time, unaccounted time, active distance, point reduction
		// flag, to_delete, server id and dirty flags, matching insertTrack's list. Each track's
		// points are loaded before its active time is computed and it is added to the trip.
		int bindIndex = 0;
		String sql = "SELECT * FROM " + TRIP_DB_TRACK_TABLE + " WHERE " + TRIP_ID + " = "
				+ trip.getId();
		if (!includeDeleted) {
			sql += " AND " + TO_DELETE + " = 0";
		}
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			Track track = new Track();
			int trackId = c.getInt(bindIndex++);
			track.setId(trackId);
			bindIndex++; // skip TRIP_ID
			track.setName(c.getString(bindIndex++));
			track.setDescription(c.getString(bindIndex++));
			track.setDistance(c.getDouble(bindIndex++));
			track.setTotalTime(c.getInt(bindIndex++));
			track.setCalories(c.getInt(bindIndex++));
			track.setRestingTime(c.getInt(bindIndex++));
			track.setUnaccountedTime(c.getInt(bindIndex++));
			track.setActiveDistance(c.getDouble(bindIndex++));
			track.setPointReductionApplied(c.getInt(bindIndex++) == 1);
			track.setToDelete(c.getInt(bindIndex++) == 1);
			track.setServerId(c.getInt(bindIndex++));
			track.setDirtyFlags(c.getInt(bindIndex++));
			inflateTrackPoints(track, trackId);
			track.calculateActiveTime();
			trip.addTrack(track);
			bindIndex = 0; // initialize the bind index again
		}
		c.close();
	}

	/*
	 * Inflate trackpoints of a track.
	 */
	private final void inflateTrackPoints(Track track, int trackId) {
		// Points load in ascending order_in_track, so positions keep their stored sequence.
		// Positions 0 and 1 (id and track id) and the trailing order column are not read.
		int bindIndex = 0;
		String sql = "SELECT * FROM " + TRIP_DB_TRACKPOINT_TABLE + " WHERE " + TRACK_ID + "="
				+ trackId + " ORDER BY " + // Order by
		ORDER_IN_TRACK + " ASC";

		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			// Type
			bindIndex = 2;
			// Reading starts at position 2, after id and track id, and runs through zoom level at
			// position 10.
			int type = c.getInt(bindIndex++);

			// time
			long time = c.getLong(bindIndex++);

			// lat, lon, alt, speed
			double latitude = c.getDouble(bindIndex++);
			double longitude = c.getDouble(bindIndex++);
			int altitude = c.getInt(bindIndex++);
			double speed = c.getDouble(bindIndex++);

			// nav
			String navAction = c.getString(bindIndex++);
			String navLabel = c.getString(bindIndex++);

			// zoom level
			int zoomLevel = c.getInt(bindIndex++);

			// Each point becomes a new fix and position, and the navigation text and zoom level
			// are copied onto the position.
			GpsFixData data = GpsFixData.create(latitude, longitude, altitude,
					speed, time);
			GpsPosition pos = new GpsPosition(data, type);
			pos.setNavAction(navAction);
			pos.setNavLabel(navLabel);
			pos.setZoomLevel(zoomLevel);

			// add the point to the track
			track.addPosition(pos, false, false);
			bindIndex = 0; // initialize the bind index again
		}

		// The last loaded index is recorded as saved, the same bookkeeping insertTrack and
		// updateTrack do after writing; an empty track gives -1.
		track.setLastSavedPositionIdx(track.getPositions().size() - 1);
		c.close();
	}

	// **************************************************************
	// * Utility Methods *
	// **************************************************************
	public final static int getFlag(int flagPos) {
		// Returns 2 raised to flagPos as an int mask, for example 0 gives 1, 11 gives 2048 and 14
		// gives 16384. The positions used in this class lie between 0 and 14.
		return (int) (MathUtil.pow(2, flagPos));
	}

	/*
	 * Returns the max speed of the track points of the trip's tracks
	 */
	private double getMaxSpeed(int tripId) {
		// Joins track points to the trip's tracks and ignores tracks marked to_delete. With no
		// points MAX returns NULL, which the cursor reads as 0.0, so an unknown trip id such as -1
		// also gives 0.0.
		String query = "SELECT MAX(speed) FROM "
				+ TRIP_DB_TRACKPOINT_TABLE
				+ ", "
				+
				// tables
				TRIP_DB_TRACK_TABLE + " WHERE " + TRIP_DB_TRACKPOINT_TABLE
				+ "." + TRACK_ID + " = " + TRIP_DB_TRACK_TABLE + "." + ID
				+
				// join condition
				" AND " + TRIP_DB_TRACK_TABLE + "." + TO_DELETE + " = 0 " +
				// select "in" condition
				" AND " + TRIP_DB_TRACK_TABLE + "." + TRIP_ID + " = " + tripId;
		Cursor mxSpd = db.rawQuery(query, null);
		double maxSpeed = 0.0;
		if (mxSpd.moveToFirst()) {
			maxSpeed = mxSpd.getDouble(0);
		}
		mxSpd.close();

		return maxSpeed;
	}

	// **************************************************************
	// * Stat Operations *
	// **************************************************************
	public double getStat(int stat, int activityType, int userId, long startDate,
			long endDate) {
		// Dispatches on a stat id. Unknown ids, including RACE_RESULTS_STAT_ID, which has no case,
		// return 0. Every query shares the filters of timestamp in range, activity, owner and bit
		// 14 clear.
		double result = 0;
		switch (stat) {
		case DIST_TOTAL_STAT_ID:
			result = getTotalDistanceAtTimeInterval(activityType, userId,
					startDate, endDate);
			break;
		case DIST_ACTIVE_STAT_ID:
			result = getActiveDistanceAtTimeInterval(activityType, userId,
					startDate, endDate);
			break;
		case TIME_TOTAL_STAT_ID:
			result = getTotalTimeAtTimeInterval(activityType, userId,
					startDate, endDate);
			break;
		case TIME_ACTIVE_STAT_ID:
			// Active time is total minus resting minus unaccounted. Example: 3600 − 600 − 300 =
			// 2700.
			result = getTotalTimeAtTimeInterval(activityType, userId,
					startDate, endDate)
					- getTotalRestingTimeAtTimeInterval(activityType, userId,
							startDate, endDate)
					- getTotalUnaccTimeAtTimeInterval(activityType, userId,
							startDate, endDate);
			break;
		case TIME_RESTING_STAT_ID:
			result = getTotalRestingTimeAtTimeInterval(activityType, userId,
					startDate, endDate);
			break;
		case CAL_TOTAL_STAT_ID:
			result = getTotalCaloriesAtTimeInterval(activityType, userId,
					startDate, endDate);
			break;
		case SPEED_AVG_STAT_ID:
			result = getAvgSpeedAtTimeInterval(activityType, userId, startDate,
					endDate);
			break;
		case PACE_AVG_STAT_ID:
			// Pace is 3600 divided by the average speed, which with speed in km per hour gives
			// seconds per km: 10 km/h gives 360. Zero speed yields 0 instead of dividing by zero.
			// The speed query set runs twice.
			result = 0.0;
			if (getAvgSpeedAtTimeInterval(activityType, userId, startDate,
					endDate) != 0.0) {
				result = (1 / getAvgSpeedAtTimeInterval(activityType, userId,
						startDate, endDate)) * 3600;
			}
			break;
		case GAIN_TOTAL_STAT_ID:
			result = getTotalElevGainAtTimeInterval(activityType, userId,
					startDate, endDate);
			break;
		case LOSS_TOTAL_STAT_ID:
			result = getTotalElevLossAtTimeInterval(activityType, userId,
					startDate, endDate);
			break;
		case RUN_TOTAL_STAT_ID:
			result = getNumOfTripsAtInterval(activityType, userId, startDate,
					endDate);
			break;
		case RACE_WON_STAT_ID:
			result = getRaceWonCountAtInterval(activityType, userId, startDate,
					endDate);
			break;
		case RACE_LOST_STAT_ID:
			result = getRaceLostCountAtInterval(activityType, userId,
					startDate, endDate);
			break;
		}
		return result;
	}

	private double getTotalDistanceAtTimeInterval(int activityType, int userId,
			long startDate, long endDate) {
		// SUM over no matching rows is NULL, which the cursor reads as 0, so an empty range
		// returns 0; the other sums below behave the same way.
		double result = 0.0;
		String sql = "SELECT SUM(" + DIST_TOTAL + ") FROM "
				+ TRIP_DB_TRIP_TABLE + " WHERE " + TIMESTAMP
				+ " BETWEEN " + startDate + " AND " + endDate + " AND "
				+ ACTIVITY + " = " + activityType + " AND " + OWNER_ID + " = "
				+ userId + " AND " + FLAGS + " & " + getFlag(14) + " = 0";
		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()) {
			result = c.getDouble(0);
		}
		c.close();
		return result;
	}

	private double getActiveDistanceAtTimeInterval(int activityType,
			int userId, long startDate, long endDate) {
		double result = 0.0;
		String sql = "SELECT SUM(" + DIST_ACTIVE + ") FROM "
				+ TRIP_DB_TRIP_TABLE + " WHERE " + TIMESTAMP
				+ " BETWEEN " + startDate + " AND " + endDate + " AND "
				+ ACTIVITY + " = " + activityType + " AND " + OWNER_ID + " = "
				+ userId + " AND " + FLAGS + " & " + getFlag(14) + " = 0";
		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()) {
			result = c.getDouble(0);
		}
		c.close();
		return result;
	}

	private int getTotalTimeAtTimeInterval(int activityType, int userId,
			long startDate, long endDate) {
		int result = 0;
		String sql = "SELECT SUM(" + TIME_TOTAL + ") FROM "
				+ TRIP_DB_TRIP_TABLE + " WHERE " + TIMESTAMP
				+ " BETWEEN " + startDate + " AND " + endDate + " AND "
				+ ACTIVITY + " = " + activityType + " AND " + OWNER_ID + " = "
				+ userId + " AND " + FLAGS + " & " + getFlag(14) + " = 0";
		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()) {
			result = c.getInt(0);
		}
		c.close();
		return result;
	}

	private int getTotalRestingTimeAtTimeInterval(int activityType, int userId,
			long startDate, long endDate) {
		int result = 0;
		String sql = "SELECT SUM(" + TIME_RESTING + ") FROM "
				+ TRIP_DB_TRIP_TABLE + " WHERE " + TIMESTAMP
				+ " BETWEEN " + startDate + " AND " + endDate + " AND "
				+ ACTIVITY + " = " + activityType + " AND " + OWNER_ID + " = "
				+ userId + " AND " + FLAGS + " & " + getFlag(14) + " = 0";
		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()) {
			result = c.getInt(0);
		}
		c.close();
		return result;
	}

	private int getTotalUnaccTimeAtTimeInterval(int activityType, int userId,
			long startDate, long endDate) {
		int result = 0;
		String sql = "SELECT SUM(" + TIME_UNACC + ") FROM "
				+ TRIP_DB_TRIP_TABLE + " WHERE " + TIMESTAMP
				+ " BETWEEN " + startDate + " AND " + endDate + " AND "
				+ ACTIVITY + " = " + activityType + " AND " + OWNER_ID + " = "
				+ userId + " AND " + FLAGS + " & " + getFlag(14) + " = 0";
		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()) {
			result = c.getInt(0);
		}
		c.close();
		return result;
	}

	private int getTotalCaloriesAtTimeInterval(int activityType, int userId,
			long startDate, long endDate) {
		int result = 0;
		String sql = "SELECT SUM(" + CALORIES + ") FROM "
				+ TRIP_DB_TRIP_TABLE + " WHERE " + TIMESTAMP
				+ " BETWEEN " + startDate + " AND " + endDate + " AND "
				+ ACTIVITY + " = " + activityType + " AND " + OWNER_ID + " = "
				+ userId + " AND " + FLAGS + " & " + getFlag(14) + " = 0";
		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()) {
			result = c.getInt(0);
		}
		c.close();
		return result;
	}

	private int getTotalElevGainAtTimeInterval(int activityType, int userId,
			long startDate, long endDate) {
		int result = 0;
		String sql = "SELECT SUM(" + ELEV_GAIN + ") FROM " + TRIP_DB_TRIP_TABLE
				+ " WHERE " + TIMESTAMP
				+ " BETWEEN " + startDate + " AND " + endDate + " AND "
				+ ACTIVITY + " = " + activityType + " AND " + OWNER_ID + " = "
				+ userId + " AND " + FLAGS + " & " + getFlag(14) + " = 0";
		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()) {
			result = c.getInt(0);

		}
		c.close();
		return result;
	}

	private int getTotalElevLossAtTimeInterval(int activityType, int userId,
			long startDate, long endDate) {
		int result = 0;
		String sql = "SELECT SUM(" + ELEV_LOSS + ") FROM " + TRIP_DB_TRIP_TABLE
				+ " WHERE " + TIMESTAMP
				+ " BETWEEN " + startDate + " AND " + endDate + " AND "
				+ ACTIVITY + " = " + activityType + " AND " + OWNER_ID + " = "
				+ userId + " AND " + FLAGS + " & " + getFlag(14) + " = 0";
		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()) {
			result = c.getInt(0);
		}
		c.close();
		return result;
	}

	private double getAvgSpeedAtTimeInterval(int activityType, int userId,
			long startDate, long endDate) {
		double result = 0.0;
		// Active distance divided by active time, with distance divided by 1000 and time by 3600.
		// Example: 5000 and 1800 give 5 / 0.5 = 10. Zero active time returns 0.
		double distiance = getActiveDistanceAtTimeInterval(activityType,
				userId, startDate, endDate) / 1000; // in km
		double duration = getStat(TIME_ACTIVE_STAT_ID, activityType, userId,
				startDate, endDate) / 3600; // in hours
		if (duration != 0.0) {
			result = distiance / duration;
		}
		return result;
	}

	private int getNumOfTripsAtInterval(int activityType, int userId,
			long startDate, long endDate) {
		int result = 0;
		String sql = "SELECT COUNT(*) FROM " + TRIP_DB_TRIP_TABLE + " WHERE "
				+ TIMESTAMP + " BETWEEN " + startDate + " AND " + endDate
				+ " AND " + ACTIVITY + " = " + activityType + " AND "
				+ OWNER_ID + " = " + userId + " AND " + FLAGS + " & "
				+ getFlag(14) + " = 0";
		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()) {
			result = c.getInt(0);
		}
		c.close();
		return result;
	}

	private int getRaceWonCountAtInterval(int activityType, int userId,
			long startDate, long endDate) {
		int result = 0;
		// Counts trips with both bit 8 (256) and bit 9 (512) set.
		int racePower = getFlag(8);
		int wonPower = getFlag(9);
		String sql = "SELECT COUNT(*) FROM " + TRIP_DB_TRIP_TABLE + " WHERE "
				+ TIMESTAMP + " BETWEEN " + startDate + " AND " + endDate
				+ " AND " + ACTIVITY + " = " + activityType + " AND "
				+ OWNER_ID + " = " + userId + " AND " + FLAGS + " & "
				+ getFlag(14) + " = 0 AND " + FLAGS + " & " + racePower
				+ " = " + racePower + " AND " + FLAGS + " & " + wonPower
				+ " = " + wonPower;
		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()) {
			result = c.getInt(0);
		}
		c.close();
		return result;
	}

	private int getRaceLostCountAtInterval(int activityType, int userId,
			long startDate, long endDate) {
		int result = 0;
		// Counts trips with bit 8 set and bit 9 clear.
		int racePower = getFlag(8);
		String sql = "SELECT COUNT(*) FROM " + TRIP_DB_TRIP_TABLE + " WHERE "
				+ TIMESTAMP + " BETWEEN " + startDate + " AND " + endDate
				+ " AND " + ACTIVITY + " = " + activityType + " AND "
				+ OWNER_ID + " = " + userId + " AND " + FLAGS + " & "
				+ getFlag(14) + " = 0 AND " + FLAGS + " & " + racePower + " = "
				+ racePower + " AND " + FLAGS + " & "
				+ getFlag(9) + " = 0";
		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()) {
			result = c.getInt(0);
		}
		c.close();
		return result;
	}

	/*
	 * Trip Table Mgmt
	 */
	@Override
	public int getTripLocalIdByServerId(int tripServerId) {
		// Returns -1 when no trip has this server id; if several rows share it, the first row the
		// query returns wins.
		int tripId = -1;
		String sql = "SELECT " + ID + " FROM " + TRIP_DB_TRIP_TABLE + " WHERE " + SERVER_ID
			+ " = " + tripServerId;

		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()) {
			tripId = c.getInt(0);
		}
		c.close();
		return tripId;
	}

	public int getTripServerIdByLocalId(int id) {
		// Returns -1 for a missing row; a stored server id of -1 gives the same result.
		int tripId = -1;
		String sql = "SELECT " + SERVER_ID + " FROM " + TRIP_DB_TRIP_TABLE + " WHERE " + ID
			+ " = " + id;

		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()) {
			tripId = c.getInt(0);
		}
		c.close();
		return tripId;
	}

	// **************************************************************
	// * Temporary Search Result Table Operations *
	// **************************************************************

	/*
	 * This method inserts a collection of trip search result into the database
	 */
	public final void insertTripResults(Vector<Trip> results) {
		// All results are inserted in one transaction. Each Trip's id and index id are overwritten
		// with its row id in the search table, not in the trip table.
		db.beginTransaction();
		try {
			for (Trip trip : results) {
				if (insertSearchResult == null) {
					insertSearchResult = db
							.compileStatement("INSERT INTO "
									+ TRIP_DB_TEMP_TRIP_SEARCH_RESULT_TABLE
									+ " ("
									+ ID + "," + FLAGS + "," + SERVER_ID + "," + OWNER_ID + "," + TIMESTAMP + "," + NAME + "," + SUMMARY + "," + ACTIVITY + "," + DIST_TOTAL
									+ "," + TIME_TOTAL + "," + TIME_RESTING + "," + TIME_UNACC + "," + ELEV_GAIN
									+ "," + ELEV_LOSS + "," + CALORIES + "," + TRAIL_HEAD + "," + DESCRIPTION + "," + TRAIL_HEAD_LAT
									+ "," + TRAIL_HEAD_LONG + "," + DIST_ACTIVE + ") VALUES (?, ?, ?, ?, ?, "
									+ // 5
									"  ?, ?, ?, ?, ?, " + // 5
									"  ?, ?, ?, ?, ?, " + // 5
									"  ?, ?, ?, ?, ?" + // 5
									");");
				}
				int bindIdx = 1;

				// The first ? is the id, we set it to null to get it
				// autoincremented
				insertSearchResult.bindNull(bindIdx++);

				// Add bindings for data including flags
				insertSearchResult.bindLong(bindIdx++, trip.getFlags());
				insertSearchResult.bindLong(bindIdx++, trip.getServerId());
				insertSearchResult.bindLong(bindIdx++, trip.getServerOwnerId());
				insertSearchResult.bindLong(bindIdx++, trip.getTimeStamp());
				if (trip.getName() != null) {
					insertSearchResult.bindString(bindIdx++, trip.getName());
				} else {
					insertSearchResult.bindNull(bindIdx++);
				}
				if (trip.getSummary() != null) {
					insertSearchResult.bindString(bindIdx++, trip.getSummary());
				} else {
					insertSearchResult.bindNull(bindIdx++);
				}
				insertSearchResult.bindLong(bindIdx++, trip.getActivity().getId());
				insertSearchResult.bindDouble(bindIdx++, trip.getTotalDistance());
				insertSearchResult.bindLong(bindIdx++, trip.getTotalTime());
				insertSearchResult.bindLong(bindIdx++, trip.getRestingTime());
				insertSearchResult.bindLong(bindIdx++, trip.getUnaccountedTime());
				insertSearchResult.bindLong(bindIdx++, trip.getElevationGain());
				insertSearchResult.bindLong(bindIdx++, trip.getElevationLoss());
				insertSearchResult.bindLong(bindIdx++, trip.getCalories());
				if (trip.getTrailHead() != null) {
					insertSearchResult.bindString(bindIdx++, trip.getTrailHead());
				} else {
					insertSearchResult.bindNull(bindIdx++);
				}
				if (trip.getDescription() != null) {
					insertSearchResult.bindString(bindIdx++, trip.getDescription());
				} else {
					insertSearchResult.bindNull(bindIdx++);
				}
				insertSearchResult.bindDouble(bindIdx++, trip.getTrailHeadLatitude());
				insertSearchResult.bindDouble(bindIdx++, trip.getTrailHeadLongitude());
				insertSearchResult.bindDouble(bindIdx++, trip.getActiveDistance());
				long rowId = insertSearchResult.executeInsert();
				insertSearchResult.clearBindings();
				trip.setId((int) rowId); // Set the new id
				trip.setIndexId((int) rowId); // Also set the index id
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/*
	 * Returns a cursor with all the search results
	 */
	public final Cursor getAllTripSearchResultsCursor() {
		// The caller must close the returned cursor.
		String query = "SELECT * FROM " + TRIP_DB_TEMP_TRIP_SEARCH_RESULT_TABLE;
		return db.rawQuery(query, null);
	}

	/*
	 * Deletes all the contents of the temp search result table
	 */
	public final void clearTripSearchResults() {
		// A null where clause deletes every row.
		db.delete(TRIP_DB_TEMP_TRIP_SEARCH_RESULT_TABLE, null, null);
	}

	/*
	 * Returns the number of records in the search results table
	 */
	public final int getTripSearchResultCount() {
		// Counts by loading all rows and calling getCount; the finally block closes the cursor
		// after the count is taken, even though the return sits inside try.
		String query = "SELECT * FROM " + TRIP_DB_TEMP_TRIP_SEARCH_RESULT_TABLE;
		Cursor c = null;
		try {
			c = db.rawQuery(query, null);
			return c.getCount();
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/*
	 * Retrieves the trip from the search results table with id = tripId
	 */
	public final Trip getTripSearchResultById(int tripId) {
		// Reads the first twenty columns by position, like retrieveTrip. No dirty flags, revision
		// or animal name are read, and POIs and tracks are never loaded.
		Cursor c = db.rawQuery("SELECT * FROM " + TRIP_DB_TEMP_TRIP_SEARCH_RESULT_TABLE
				+ " WHERE " + ID + " = " + tripId, null);
		int bindIndex = 1; // skip the id column
		Trip trip = null;
		if (c.moveToFirst()) { // there should be only one row
			trip = new Trip();
			trip.setId(tripId);
			trip.setIndexId(tripId);
			trip.setFlags(c.getInt(bindIndex++));
			trip.setServerId(c.getInt(bindIndex++));
			trip.setServerOwnerId(c.getInt(bindIndex++));
			trip.setTimeStamp(c.getLong(bindIndex++));
			trip.setName(c.getString(bindIndex++));
			trip.setSummary(c.getString(bindIndex++));
			trip.setActivity(ActivityManager.getActivityById(c.getInt(bindIndex++)));
			trip.setTotalDistance(c.getDouble(bindIndex++));
			// Max speed comes from the locally stored trip with the same server id; without one,
			// the id -1 matches no tracks and max speed is 0.
			int localTripId = trip.getServerId() != -1 ? getTripLocalIdByServerId(trip.getServerId()) : -1;
			trip.setMaxSpeed(getMaxSpeed(localTripId));
			trip.setTotalTime(c.getInt(bindIndex++));
			trip.setRestingTime(c.getInt(bindIndex++));
			trip.setUnaccountedTime(c.getInt(bindIndex++));
			trip.setElevationGain(c.getInt(bindIndex++));
			trip.setElevationLoss(c.getInt(bindIndex++));
			trip.setCalories(c.getInt(bindIndex++));
			trip.setTrailHead(c.getString(bindIndex++));
			trip.setDescription(c.getString(bindIndex++));
			trip.setTrailHeadLatitude(c.getDouble(bindIndex++));
			trip.setTrailHeadLongitude(c.getDouble(bindIndex++));
			trip.setActiveDistance(c.getDouble(bindIndex++));
			trip.calculateActiveTime();
		}
		c.close();
		return trip;
	}
}
