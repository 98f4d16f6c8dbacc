package com.welvavex.outdoors.gpsapp.tracking;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.Vector;

/**
 * Follows a trip by location: the opponent position is the next navigation point of the followed
 * track, and reaching it (within the arrival radius) moves on to the one after, across the trip's
 * tracks when merging. Backwards, the points are taken in reverse. In a race, each point reached
 * compares the time it took with the followed trip's time at that point: positive when ahead.
 */
public class TripLocationFollower extends Follower {

    protected Trip trip;
    private Track followedTrack;
    private Vector points = new Vector();
    private int pointIndex;
    /** whether to go on into the next track when the followed one ends */
    private boolean merge = true;
    private int raceResult;

    public TripLocationFollower(Trip trip, ActivityRecorder recorder) {
        this(trip, trip, recorder);
    }

    /**
     * @param followee the followed object
     * @param trip the trip whose tracks are followed, or null to follow only one track
     */
    protected TripLocationFollower(Object followee, Trip trip, ActivityRecorder recorder) {
        super(followee, recorder);
        this.trip = trip;
        if (trip != null && trip.getTracks().size() > 0) {
            setTrack((Track) trip.getTracks().elementAt(0));
        }
    }

    /**
     * Follows the given track.
     *
     * @param track the track to follow
     * @param nearest true to start at the nav point nearest to the current position
     * @param mergeTrips true to go on into the trip's other tracks when this one ends
     * @param startPoint the nav point to go to first, or null
     */
    public void followTrack(Track track, boolean nearest, boolean mergeTrips, GpsPosition startPoint) {
        merge = mergeTrips && trip != null;
        isRaceOver = false;
        if (track != null) {
            setTrack(track);
        }
        if (startPoint != null && points.contains(startPoint)) {
            pointIndex = points.indexOf(startPoint);
        } else if (nearest) {
            followNearestInTrack();
        } else {
            pointIndex = followBackwards ? points.size() - 1 : 0;
        }
        updateOpponent();
    }

    public Track getFollowedTrack() {
        return followedTrack;
    }

    public Object getFollower() {
        return recorder.getCurrentPosition();
    }

    public GpsPosition getOpponentPosition() {
        return opponentPosition;
    }

    public boolean isRaceOver() {
        return isRaceOver;
    }

    public int getRaceResult() {
        return raceResult;
    }

    /**
     * Starts at the nav point nearest to the current position (searching every track of the trip
     * when merging), or at the first point in the direction followed.
     */
    public void followNearest(boolean follow) {
        isRaceOver = false;
        GpsFixData fix = currentFix();
        if (follow && fix != null && merge && trip != null) {
            long best = Long.MAX_VALUE;
            Vector tracks = trip.getTracks();
            for (int i = 0; i < tracks.size(); i++) {
                Track track = (Track) tracks.elementAt(i);
                int index = getClosestPosition(track, fix, true);
                if (index >= 0) {
                    GpsPosition candidate = (GpsPosition) track.getAvailableNavPoints().elementAt(index);
                    long distance = GeodeticUtil.getDistance(fix, candidate.getGpsFixData());
                    if (distance < best) {
                        best = distance;
                        setTrack(track);
                        pointIndex = index;
                    }
                }
            }
        } else if (follow && fix != null) {
            followNearestInTrack();
        } else {
            if (merge && trip != null && trip.getTracks().size() > 0) {
                setTrack((Track) (followBackwards ? trip.getTracks().lastElement() : trip.getTracks().firstElement()));
            }
            pointIndex = followBackwards ? points.size() - 1 : 0;
        }
        updateOpponent();
    }

    /**
     * Moves on when the current position has reached the next point.
     */
    public void newPosition() {
        GpsFixData fix = currentFix();
        if (fix == null || opponentPosition == null || isRaceOver) {
            return;
        }
        if (GeodeticUtil.getDistance(fix, opponentPosition.getGpsFixData()) < ConfigurationManager.arrivalRadius.get()) {
            if (recorder.isRacing()) {
                raceResult = getElapsedTime(opponentPosition) - recorder.getCurrentTrip().getTotalTime();
            }
            advance();
        }
    }

    /**
     * Sets the trip fields of distance, direction and bearing to the next point and distance to
     * the end.
     */
    public void updateFields() {
        GpsFixData fix = currentFix();
        if (fix == null || opponentPosition == null) {
            return;
        }
        UnitFormatter formatter = new UnitFormatter();
        GpsFixData target = opponentPosition.getGpsFixData();
        TripFieldManager.getFieldById(TripFieldManager.DIST_NEXT_POINT_ID).setValue(
                formatter.getDisplayDistanceValue(getDistToNextPoint()));
        TripFieldManager.getFieldById(TripFieldManager.DIR_NEXT_POINT_ID).setValue(
                GeodeticUtil.findDirectionString(fix, target));
        // relative to the current heading, -179..180
        int bearing = (((int) GeodeticUtil.findTC(fix, target)) - fix.getHeading() + 720) % 360;
        if (bearing > 180) {
            bearing -= 360;
        }
        TripFieldManager.getFieldById(TripFieldManager.BEAR_NEXT_POINT_ID).setValue(String.valueOf(bearing), "\u00b0");
        TripFieldManager.getFieldById(TripFieldManager.DIST_TO_END_ID).setValue(
                formatter.getDisplayDistanceValue(getDistToEnd()));
    }

    /**
     * @return the distance in meters from the current position to the next point, 0 if unknown
     */
    public long getDistToNextPoint() {
        GpsFixData fix = currentFix();
        if (fix == null || opponentPosition == null) {
            return 0;
        }
        return GeodeticUtil.getDistance(fix, opponentPosition.getGpsFixData());
    }

    /**
     * @return the distance in meters still to go: to the next point, then along the followed
     *         positions to the end
     */
    public long getDistToEnd() {
        if (opponentPosition == null) {
            return 0;
        }
        GpsPosition end = endPosition(!followBackwards);
        double along = (end == null) ? 0 : Math.abs(end.getDistance() - opponentPosition.getDistance());
        return (long) along + getDistToNextPoint();
    }

    /**
     * The first or last position with data that the follower can reach.
     */
    private GpsPosition endPosition(boolean last) {
        Vector tracks = new Vector();
        if (merge && trip != null) {
            tracks = trip.getTracks();
        } else if (followedTrack != null) {
            tracks.addElement(followedTrack);
        }
        for (int i = 0; i < tracks.size(); i++) {
            Vector positions = ((Track) tracks.elementAt(last ? tracks.size() - 1 - i : i)).getPositions();
            for (int j = 0; j < positions.size(); j++) {
                GpsPosition position = (GpsPosition) positions.elementAt(last ? positions.size() - 1 - j : j);
                if (position.hasPositionData()) {
                    return position;
                }
            }
        }
        return null;
    }

    /**
     * Seconds from the start of the followed positions to the given point, in the direction
     * followed.
     */
    private int getElapsedTime(GpsPosition point) {
        GpsPosition start = endPosition(followBackwards);
        return (start == null) ? point.getTime() : Math.abs(point.getTime() - start.getTime());
    }

    private void advance() {
        pointIndex += followBackwards ? -1 : 1;
        if (pointIndex < 0 || pointIndex >= points.size()) {
            Track next = null;
            if (merge && trip != null) {
                int trackIndex = trip.getTracks().indexOf(followedTrack) + (followBackwards ? -1 : 1);
                if (trackIndex >= 0 && trackIndex < trip.getTracks().size()) {
                    next = (Track) trip.getTracks().elementAt(trackIndex);
                }
            }
            if (next == null) {
                // the last point has been reached; it stays the opponent position
                pointIndex = followBackwards ? 0 : points.size() - 1;
                isRaceOver = true;
            } else {
                setTrack(next);
                pointIndex = followBackwards ? points.size() - 1 : 0;
            }
        }
        updateOpponent();
    }

    private void followNearestInTrack() {
        int index = getClosestPosition(followedTrack, currentFix(), true);
        pointIndex = (index >= 0) ? index : (followBackwards ? points.size() - 1 : 0);
    }

    private void setTrack(Track track) {
        followedTrack = track;
        points = track.getAvailableNavPoints();
    }

    private void updateOpponent() {
        opponentPosition = (pointIndex >= 0 && pointIndex < points.size())
                ? (GpsPosition) points.elementAt(pointIndex) : null;
    }

    private GpsFixData currentFix() {
        GpsPosition position = recorder.getCurrentPosition();
        if (position == null || !position.hasPositionData() || position.getGpsFixData() == null) {
            return null;
        }
        return position.getGpsFixData();
    }
}
