package com.welvavex.outdoors.gpsapp.tracking;

import com.welvavex.outdoors.gpsapp.dao.Track;

/**
 * Follows a single track by location, from the navigation point nearest to the current position
 * (or its first point, its last when following backwards) to its end.
 */
public class TrackLocationFollower extends TripLocationFollower {

    public TrackLocationFollower(Track track, ActivityRecorder recorder) {
        super(track, null, recorder);
        followTrack(track, true, false, null);
    }

    /**
     * The direction is set after construction, so the start point is chosen again.
     */
    public void setFollowBackwards(boolean followBackwards) {
        super.setFollowBackwards(followBackwards);
        followTrack(getFollowedTrack(), true, false, null);
    }
}
