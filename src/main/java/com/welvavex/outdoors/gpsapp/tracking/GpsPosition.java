package com.welvavex.outdoors.gpsapp.tracking;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.network.Serializable;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.ui.Pixel;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Extended GPS location data, including a flag to specify whether this
 * GpsPosition is actively being recorded or is resting.
 */
public class GpsPosition implements Serializable {

    /**
     * Default position type: active
     */
    public static final int TYPE_ACTIVE    = 1;

    /**
     * Position recorded while resting
     */
    public static final int TYPE_RESTING   = 2;

    /**
     * Position recorded while paused
     */
    public static final int TYPE_PAUSED    = 3;

    /**
     * Position indicating when GPS signal was lost and regained
     */
    public static final int TYPE_UNACCOUNTED = 4;

    /**
     * Redundant position
     */
    public static final int TYPE_REDUNDANT = 5;

    // -- Types of navigation actions
    /** No Action */
    public static final String NAV_ACTION_NONE = "None";

    /** PointOfInterest */
    public static final String NAV_ACTION_POINT_OF_INTEREST = "PointOfInterest";

    /** Start */
    public static final String NAV_ACTION_START = "Start";

    /** Stop */
    public static final String NAV_ACTION_STOP = "Stop";

    /** UTurn */
    public static final String NAV_ACTION_UTURN = "UTurn";

    /** TurnLeft */
    public static final String NAV_ACTION_TURN_LEFT = "TurnLeft";

    /** TurnRight */
    public static final String NAV_ACTION_TURN_RIGHT = "TurnRight";

    /** SharpLeft */
    public static final String NAV_ACTION_SHARP_LEFT = "SharpLeft";

    /** SharpRight */
    public static final String NAV_ACTION_SHARP_RIGHT = "SharpRight";

    /** BearLeft */
    public static final String NAV_ACTION_BEAR_LEFT = "BearLeft";

    /** BearRight */
    public static final String NAV_ACTION_BEAR_RIGHT = "BearRight";

    /** Straight */
    public static final String NAV_ACTION_STRAIGHT = "Straight";

    /** Auto generated label */
    public static final String AUTO_POINT = ResourceManager.getString("autoNavPoint");

    /** cachedPixelLocations array is indexed by zoom level, length must be bigger than the max zoom level */
    public Pixel[] cachedPixelLocations = new Pixel[23];

    /** Type: ACTIVE (default), RESTING, PAUSED, UNACCOUNTED or REDUNDANT */
    private int type = GpsPosition.TYPE_ACTIVE;
    
    /** GPS data. */
    private GpsFixData gpsFixData;

    /** Relative time of this position. */
    private int relativeTime;

    /** Relative distance of this position. */
    private double relativeDistance;

    /** Map zoom level */
    private int zoomLevel;

    /** Navigation action */
    private String navAction = NAV_ACTION_NONE;

    /** Navigation label */
    private String navLabel;

    /**
     * Public constructor for GpsPosition.
     * @param gpsFix GpsFixData to construct this object.
     */
    public GpsPosition(GpsFixData gpsFix) {
        // The type stays TYPE_ACTIVE unless it is set afterwards.
        setGpsFixData(gpsFix);
    }

    /**
     * Public constructor for GpsPosition.
     *
     * @param gpsFix A GpsFixData representing the new position.
     * @param positionType The type to set to this GpsPosition: active, resting, paused, unaccounted or redundant.
     */
    public GpsPosition(GpsFixData gpsFix, int positionType) {
        setGpsFixData(gpsFix);
        setType(positionType);
    }

    /**
     * checks if this GpsPosition is to hold a valid fix
     *
     * @return boolean indicating whether this GpsPosition is to hold a valid fix
     */
    public boolean hasPositionData() {
        // Identity comparison against the shared BAD_FIX instance: only that exact object counts
        // as having no position, and a null fix returns true.
        return gpsFixData != GpsFixData.BAD_FIX;
    }

    /**
     * Setter method for the type of this GpsPosition.
     *
     * @param gpsPositionType An Integer specifying the type of this GpsPosition
     */
    public void setType (int gpsPositionType){
        type = gpsPositionType;
    }

    /**
     * Getter mehtod for the type of this GpsPosition.
     *
     * @return An integer specifying the type of this GpsPosition
     */
    public int getType (){
        return type;
    }
    
    /**
     * Public setter for the GPS data object.
     * @param gps GpsFixData to set to this GpsPosition
     */
    public void setGpsFixData(GpsFixData gps) { 
    	gpsFixData = gps;
    }

    /**
     * Public getter for the GPS data field.
     * @return The GpsFixData captured.
     */
    public GpsFixData getGpsFixData() {
        return gpsFixData;
    }

    /**
     * Getter method for distance
     *
     * @return A double representing the distance of this GpsPosition
     */
    public double getDistance (){
        return relativeDistance;
    }

    /**
     * Setter method for distance
     *
     * @param distance A double representing the distance of this GpsPosition.
     */
    public void setDistance (double distance){
        relativeDistance = distance;
    }

    /**
     * Getter method for time
     *
     * @return An int representing the relative time of this GpsPosition.
     */

    public int getTime (){
        return relativeTime;
    }

    /**
     * Setter method for time
     *
     * @param time An int representing the relative time of this GpsPosition.
     */
    public void setTime (int time){
        relativeTime = time;
    }
   
    public int getZoomLevel() {
        return zoomLevel;
    }
    
    public void setZoomLevel(int level) {
        zoomLevel = level;
    }
    
    public String getNavAction() {
        return navAction;
    }
    
    public void setNavAction(String nav) {
        navAction = nav;
    }
    
    public String getNavLabel() {
        return navLabel;
    }
    
    public void setNavLabel(String label) {
        navLabel = label;
    }

    /** Determine whether this is a navigation point */
    public boolean isNavPoint() {
        // Any action other than "None" makes this a nav point, and so does a label that does not
        // start with AUTO_POINT. An auto-labelled point with no action is not one. A null action
        // counts, because equals(null) is false.
        return !NAV_ACTION_NONE.equals(navAction) || (navLabel != null && !navLabel.startsWith(AUTO_POINT));
    }

    /**
     * Implementation of com.welvavex.mobile.network.Serializable Interface.
     * 
     * {@inheritDoc}
     */
    public byte[] serialize(boolean local) throws IOException {
        ObjectOutputStream buffer = new ObjectOutputStream();
        DataOutputStream data = new DataOutputStream(buffer);
        try {
            // Fields are written in a fixed order, and deserialize reads them back in that same
            // order. Each addField call records whether the next field is present, so adding,
            // removing or reordering a field here must be mirrored there.
            buffer.startObject((byte) 3);
            buffer.addField(); //type
            data.writeByte(type);
            
            buffer.addField(); //timestamp
            // This is written unconditionally, so gpsFixData must be non-null even when the
            // position is BAD_FIX.
            data.writeInt(Serialization.serializeTime(gpsFixData.getSystemTimestamp()));
            
            // only write these fields if we have valid position
             buffer.addField(hasPositionData()); //latitude
             // The four position fields share one presence condition. For BAD_FIX they are marked
             // absent, and deserialize falls back to latitude 0, longitude 0, altitude 0 and speed
             // -1.
             if (hasPositionData()) {
                 data.writeInt(Serialization.serializeCoordinate(gpsFixData.getLatitude()));
             }
             buffer.addField(hasPositionData()); //longitude
             if (hasPositionData()) {
                 data.writeInt(Serialization.serializeCoordinate(gpsFixData.getLongitude()));
             }
             buffer.addField(hasPositionData()); //altitude
             if (hasPositionData()) {
                 data.writeInt(Serialization.serializeDistance(gpsFixData.getAltitude()));
             }
             buffer.addField(hasPositionData()); //speed
             if (hasPositionData()) {
                 data.writeInt(Serialization.serializeSpeed(gpsFixData.getSpeed()));
             }
             
             // Navigation points
             buffer.addField(isNavPoint()); //navAction
             // Action and label share the same condition, except that a null label is marked
             // absent and read back as null.
             if (isNavPoint()) {
                 data.writeUTF(navAction);
             }

             buffer.addField(isNavPoint() && navLabel != null); //navLabel
             if (isNavPoint() && navLabel != null) {
                 data.writeUTF(navLabel);
             }

             // Save the current map zoom level for local storage only.
             if (local) {
                 buffer.addField(); // zoomLevel
                 data.writeInt(zoomLevel);
             }

             buffer.endObject();

        } finally {
            // data wraps buffer and is closed first. A failure while closing is only logged, and
            // the bytes are still returned.
            try {
                data.close();
                buffer.close();
            } catch (IOException ioe) {
                Debug.debugWrite("GP::S Error closing output stream: " + ioe);
            }
        }

        return buffer.toByteArray();
    }

    /**
     * Implementation of com.welvavex.mobile.network.Serializable Interface. The data argument must point to an index
     * which identifies the kind of object to deserialize. It is the responsibility of the receiving object to validate
     * this index.
     * 
     * {@inheritDoc}
     */
    public static GpsPosition deserialize(ObjectInputStream buffer, boolean local) throws IOException {
        // These are the defaults for absent fields. Speed -1 marks an unknown speed;
        // Recorder.getSpeed reports negative speeds as 0.
        int type = GpsPosition.TYPE_ACTIVE;
        long timeStamp = 0;
        double latitude = 0.0;
        double longitude = 0.0;
        int altitude = 0;
        double speed = -1.0;
        int zoomLevel = 0;
        GpsFixData gpsFixData = null;
        String navAction = NAV_ACTION_NONE;
        String navLabel = null;

        buffer.startReadingObject();

        if(buffer.nextFieldPresent()) {
            type = buffer.readByte();
        }

        if (buffer.nextFieldPresent()) {
            timeStamp = Serialization.deserializeTime(buffer.readInt());
        }

        if (buffer.nextFieldPresent()) {
            latitude = Serialization.deserializeCoordinate(buffer.readInt());
        }
        if (buffer.nextFieldPresent()) {
            longitude = Serialization.deserializeCoordinate(buffer.readInt());
        }
        if (buffer.nextFieldPresent()) {
            // Altitude is truncated to whole units.
            altitude = (int)Serialization.deserializeDistance(buffer.readInt());
        }
        if (buffer.nextFieldPresent()) {
            speed = Serialization.deserializeSpeed(buffer.readInt());
        }

        // The fix is built after the position fields and before the nav fields, matching the write
        // order.
        gpsFixData = GpsFixData.create(latitude, longitude, altitude, speed, timeStamp);

        if (buffer.nextFieldPresent()) {
            navAction = buffer.readUTF();
        }

        if (buffer.nextFieldPresent()) {
            navLabel = buffer.readUTF();
        }

        // Load the current map zoom level for local storage only.
        if (local && buffer.nextFieldPresent()) {
            zoomLevel = buffer.readInt();
        }
        buffer.doneReadingObject();

        // Skip any unknown objects until a known type follows.
        boolean endFound = false;
        // Every following object whose type Serialization does not recognise is skipped, leaving
        // the stream at the next known object.
        while (!endFound) {
            int nextType = buffer.peek();
            
            if (!Serialization.isKnownType(nextType)) {
                buffer.skipObject();
            } else {
                endFound = true;
            }
        }

        // The type byte is used as read and is not checked against the TYPE_ constants.
        GpsPosition po = new GpsPosition(gpsFixData, type);
        po.setNavAction(navAction);
        po.setNavLabel(navLabel);
        po.setZoomLevel(zoomLevel);
        return po;
    }
}
