package com.welvavex.outdoors.gpsapp.dao;

import java.io.InputStream;
import java.util.Vector;

/**
 * Abstracts the storage of trips, their tracks, points of interest and media.
 */
public abstract class TripManager {
	/**
	 * One global instance. getInstance returns null until setInstance is called, and each
	 * setInstance call replaces the previous instance.
	 */
	private static TripManager instance;

	public static void setInstance(TripManager instance) {
		TripManager.instance = instance;
	}
	
	public static TripManager getInstance() {
		
		return instance;
	}

	public abstract void saveTrip(Trip trip);
	
	public abstract void deleteTrip(int id);

	public abstract void removeTrackFromTrip(Track track, Trip trip);
	
	public abstract void removePOIFromTrip(PointOfInterest poi, Trip trip);

	public abstract void removeGpsData(Trip trip);

	public abstract int[] getTripIdsByFlags(int[][] array);

	public abstract Trip getFullTrip(final int id);

	public abstract int getTripLocalIdByServerId(int id);

	public abstract void deleteTripsExcludingServerIds(Vector serverTripIds);

	public abstract void setServerOwnerIdByTripId(int tripId, int tripOwnerId);

	public abstract boolean exists(int tripId);

    /**
     * Saves a thumbnail associated with a given trip
     *
     * @param data
     * @param tripId
     */
    public abstract void saveThumbnail(byte[] data, int width, int height, int tripId);

    /**
     * Saves a media file associated with a given trip
     *
     * @param data
     * @param tripId
     */
    public abstract String saveMedia(byte[] data, int tripId);

    public abstract InputStream getMedia(int mediaId);

}
