package com.welvavex.mobile.gps.legacy;

/**
 * A compact position: latitude and longitude as integers in 1/6,000,000 of a degree, altitude in
 * meters, each part flagged as present or not.
 */
public class LightweightPosition {

    private long timestamp;
    private boolean hasTimeStamp;
    private long latitude;
    private long longitude;
    private boolean hasLatLon;
    private int altitude;
    private boolean hasAltitude;
    private float speed;
    private int travelDirection;
    private int numberOfSatsUsed;

    /**
     * @param latitude latitude in 1/6,000,000 degree
     * @param longitude longitude in 1/6,000,000 degree
     */
    public LightweightPosition(long latitude, long longitude) {
        this(0, false, latitude, longitude, true, 0, false, 0, 0, 0);
    }

    /**
     * @param latitude latitude in 1/6,000,000 degree
     * @param longitude longitude in 1/6,000,000 degree
     * @param altitude altitude in meters
     */
    public LightweightPosition(long latitude, long longitude, int altitude) {
        this(0, false, latitude, longitude, true, altitude, true, 0, 0, 0);
    }

    public LightweightPosition(long timestamp, boolean hasTimeStamp, long latitude, long longitude,
            boolean hasLatLon, int altitude, boolean hasAltitude, float speed, int travelDirection,
            int numberOfSatsUsed) {
        this.timestamp = timestamp;
        this.hasTimeStamp = hasTimeStamp;
        this.latitude = latitude;
        this.longitude = longitude;
        this.hasLatLon = hasLatLon;
        this.altitude = altitude;
        this.hasAltitude = hasAltitude;
        this.speed = speed;
        this.travelDirection = travelDirection;
        this.numberOfSatsUsed = numberOfSatsUsed;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean hasTimeStamp() {
        return hasTimeStamp;
    }

    public long getLatitude() {
        return latitude;
    }

    public long getLongitude() {
        return longitude;
    }

    public boolean hasLatLon() {
        return hasLatLon;
    }

    public int getAltitude() {
        return altitude;
    }

    public boolean hasAltitude() {
        return hasAltitude;
    }

    public float getSpeed() {
        return speed;
    }

    public int getTravelDirection() {
        return travelDirection;
    }

    public int getNumberOfSatsUsed() {
        return numberOfSatsUsed;
    }
}
