/*
 * Measures from the recorder's current position to one fixed target GpsPosition, giving
 * straight-line distance, a signed bearing relative to the user's heading, a compass direction
 * string and whether the target has been reached. The followee passed to the constructor becomes
 * the target, and setOpponentPosition can replace it later. Each measurement reads the recorder's
 * current position fresh on every call, so the results track the live fix without any cached state
 * except the latched raceOver flag.
 */
package com.welvavex.outdoors.gpsapp.tracking;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;

public class PositionFollower extends Follower {

    private GpsPosition followedPosition;
    private boolean raceOver;

    public PositionFollower(Object f, ActivityRecorder r) {
        super(f, r);
        // The followee must be a GpsPosition, or this cast throws ClassCastException.
        followedPosition = (GpsPosition) f;
    }

    /**
     * The moving party is the user, so the recorder's current position is returned rather than the
     * target.
     */
    public Object getFollower() {
        return recorder.getCurrentPosition();
    }

    public GpsPosition getOpponentPosition() {
        return followedPosition;
    }

    public void setOpponentPosition(GpsPosition gp) {
        followedPosition = gp;
    }

    public int getRaceResult() {
        return 0; // single position or location can not be used to determine race result.
    }

    public long getDistance() {
        long dist = 0;
        if ((recorder.getCurrentPosition() != null && recorder.getCurrentPosition().hasPositionData()) && followedPosition != null) {
            dist = GeodeticUtil.getDistance(recorder.getCurrentPosition().getGpsFixData(), followedPosition.getGpsFixData());
        }

        return dist;
    }

    public int getBearing() {
        // Bearing from current location to following point.
        int bearing = -1;
        if ((recorder.getCurrentPosition() != null && recorder.getCurrentPosition().hasPositionData()) && followedPosition != null) {
            GpsFixData currentFix = recorder.getCurrentPosition().getGpsFixData();
            double gcTC = GeodeticUtil.findTC(currentFix, followedPosition.getGpsFixData());
            // Adding 720 keeps the sum positive for angles in 0..360 before the modulo, e.g.
            // course 10 and heading 350 give (10-350+720)%360 = 20, meaning the target is 20
            // degrees to the right.
            bearing = (((int) gcTC) - currentFix.getHeading() + 720) % 360;
            // Folds 181..359 into -179..-1, e.g. course 350 and heading 10 give 340, which becomes
            // -20, meaning 20 degrees to the left.
            if (bearing > 180) {
                bearing -= 360;
            }
        }
        return bearing;
    }

    public boolean isRaceOver() {
        // Once the target has been reached, the flag stays true for the rest of this follower's
        // life, even if the user moves away again.
        if (raceOver) {
            return raceOver;
        }
        else if (recorder.getCurrentPosition() != null && followedPosition != null) {
            GpsFixData currentFix = recorder.getCurrentPosition().getGpsFixData();
            GpsFixData followingFix = followedPosition.getGpsFixData();

            if (currentFix != null && followingFix != null) {
                long dist = GeodeticUtil.getDistance(currentFix, followingFix);
                // Arrival means being strictly closer than the configured radius, so a distance
                // exactly equal to the radius does not count.
                raceOver = dist < ConfigurationManager.arrivalRadius.get();
            }
        }

        return raceOver;
    }

    public void newPosition() {
    }

    public void updateFields() {
    }

    public void followNearest(boolean update) {
    }

    public long getDistToNextPoint() {
        return getDistance();
    }

    public String getDirection() {
        String bearingStr = null;
        if ((recorder.getCurrentPosition() != null && recorder.getCurrentPosition().hasPositionData()) && followedPosition != null) {
            bearingStr = GeodeticUtil.findDirectionString(recorder.getCurrentPosition().getGpsFixData(), followedPosition.getGpsFixData());
        }

        return bearingStr;
    }

}
