/*
 * Base for objects that track progress against something being followed (a trip, track or point)
 * for an ActivityRecorder, which calls newPosition for each fix. Subclasses supply the opponent
 * position, race result and race-over state. The base holds the shared followee, previous race
 * result and direction, and offers a static helper that finds the closest point of a track.
 */
package com.welvavex.outdoors.gpsapp.tracking;

import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.dao.Track;

import java.util.Vector;

public abstract class Follower {
    protected ActivityRecorder recorder;
    protected Object followee;
    protected GpsPosition opponentPosition;
    protected int prevRaceResult;
    protected boolean followBackwards;
    protected boolean isRaceOver;
    
    public Follower(Object followee, ActivityRecorder recorder) {
        this.followee = followee;
        this.recorder = recorder;
    }  
    
    public Object getFollowee() {
        return followee;
    }
    
    public abstract Object getFollower();
    
    public abstract void newPosition();    
    public abstract void updateFields();
    public abstract void followNearest(boolean follow);
    public abstract GpsPosition getOpponentPosition();
    public abstract boolean isRaceOver();
    public abstract int getRaceResult();
    
    /**
     * Default of -1 for followers that have no next-point distance; subclasses may override it.
     */
    public long getDistToNextPoint() {
        return -1;
    }
    
    /**
     * No-op by default; only subclasses that track an opponent store the position.
     */
    public void setOpponentPosition(GpsPosition pos) {

    }
    
    /**
     * Returns an index into the nav points when useNavPoints is set, otherwise into all positions,
     * as found by GeodeticUtil.findClosestPosition over their fixes. A null track or fix returns
     * -1.
     */
    public static int getClosestPosition(Track track, GpsFixData fixData, boolean useNavPoints) {
        int index = -1;      
        if (track != null && fixData != null) {
            Vector points;
            if (useNavPoints) {
                points = track.getAvailableNavPoints();
            } else {
                 points = track.getPositions();
            }          
            Vector candidatePoints = new Vector();
            for (int i=0; i< points.size(); i++) {
                candidatePoints.addElement(((GpsPosition)points.elementAt(i)).getGpsFixData());
            }
            index = GeodeticUtil.findClosestPosition(candidatePoints, fixData);
        } 
        return index;
    }
    
    public void setFollowBackwards(boolean followBackwards) {
        this.followBackwards = followBackwards;        
    }
        
}
