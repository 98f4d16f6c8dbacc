package com.welvavex.outdoors.gpsapp;

/**
 * Told the outcome of a trip saved in the background (Trip.saveAsync).
 */
public interface TripSaveListener {

    /**
     * Called when the save failed.
     */
    public void saveFailed();

    /**
     * Called when the save has finished.
     */
    public void saveComplete();
}
