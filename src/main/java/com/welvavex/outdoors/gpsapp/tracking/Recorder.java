package com.welvavex.outdoors.gpsapp.tracking;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.Datum;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.geodetic.UTMCoordinate;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.Timer;

/**
 * Base for recorders. It holds the recording state, the current and followed trips, the positions
 * and the follower, and fills trip fields from the current fix. Subclasses implement start, pause
 * and resume.
 */
public abstract class Recorder {

    // - Recorder States
    public static final int STATE_STARTING                  = 1;
    public static final int STATE_RECORDING                 = 2;
    public static final int STATE_FOLLOWING                 = 3;
    public static final int STATE_RESTING                   = 4;
    public static final int STATE_UNACCOUNTED               = 5;
    public static final int STATE_PAUSED                    = 6;
    public static final int STATE_RESUMED                   = 7;
    public static final int STATE_STOPPED                   = 8;
    public static final int STATE_ERROR_CAUGHT              = 9;
    public static final int STATE_OUT_OF_MEM_ERROR_CAUGHT   = 10;
    public static final int STATE_LOW_MEM                   = 11;

    /** The current recording trip */
    protected Trip currentTrip;

    /** The currently followed trip, if any */
    protected Trip followedTrip;

    protected Follower follower;

    /** Timer used for notifying listeners */
    protected Timer notifyTimer;

    /** The positions being used */
    protected GpsPosition currentPosition, prevPosition, currentRedundantPosition, firstRedundantPosition;

    /** Position returned while the recording is stopped */
    public GpsPosition currentTempPosition;

    /** The associated application activity */
    protected Activity activity;

    /** Listener notified of recording updates */
    protected RecordingListener recordingListener;

    /** Flag to indicate whether we're resting */
    protected boolean isResting;

    /** Flag to indicate whether we ignoring any incoming GPS data */
    protected boolean isIgnoringPosition;

    /** Flag to indicate whether we've paused the recording */
    protected boolean isPaused;

    /** Flag to indicate whether we're following a trip or in a race */
    protected boolean isFollowingTrip;

    /** Flag to indicate whether the racing option has been turned on */
    protected boolean racing;

    /** The current state of the recording */
    protected int state = STATE_STOPPED;

    /** Measurement units for outputting data */
    protected UnitFormatter unitFormatter;

    /** Flag to indicate whether a program is running */
    protected boolean isProgram;

    /** Flag to indicate whether a GPS OK status has been obtained */
    protected boolean notifiedGpsOkStatus;

    /** Store the result between ourselves and the leading person */
    protected int raceResultTime;

    /** Our current program instance */
    protected ProgramWorkout programWorkout;

    /** The gps status */
    protected int gpsStatus = 0;

    /** Flag to indicate that the GPS is off. */
    protected boolean isGpsOut;

    /** Start time of the phone's GPS being without reception */
    protected int gpsOutStartTime;


    /**
     * Reset the recording state.
     */
    protected void reset() {
        // Clears only per-recording position and flag state; state, trips, follower and listener
        // are kept.
        currentPosition = null;
        gpsOutStartTime = 0;
        isResting = false;
        isGpsOut = false;
        isPaused = false;
    }

    /**
     * Indicates if we have calculated a result against the leader.
     * @return result: +ve ourself is faster; -ve, our competitor is faster.
     */
    public int getRaceResult() {
        return raceResultTime;
    }

    /**
     * Indicates whether we're recording or not
     * @return True if Recording is running
     */
    public boolean isRecording() {
        // Every state other than STATE_STOPPED counts as recording, including paused, resting and
        // the error states.
        return state != STATE_STOPPED;
    }

    /**
    * Returns whether recording is currently paused.
    * @return True if recording is paused, false otherwise.
    */
    public boolean isPaused() {
        // This reads state, not the isPaused field.
        return state == STATE_PAUSED;
    }

    /**
     * Returns whether you are stopped or not. 
     * @return True if stopped.
     */
    public boolean isResting() {
        return isResting;
    }

    /**
     * Indicates whether we are racing or following a trip.
     * @return indicates whether we are racing or following a trip.
     */
    public boolean isRacingOrFollowing() {
        return isFollowingTrip;
    }

    /**
     * Indicates whether we are racing, independent of following a trip.
     * @return indicates whether we are racing.
     */
    public boolean isRacing() {
        return racing;
    }

    /**
     * Calculates the race result from the follower.
     */
    protected void calculateRaceResult() {
        if (follower != null) {
            raceResultTime = follower.getRaceResult();
        }
    }

    /**
     * Indicates if the race opponent has finished.
     * @return true if the opponent has finished the race.
     */
    public boolean isRaceOver() {
        boolean raceOver;

        if (follower == null) {
            raceOver = false;
        } else {
            raceOver = follower.isRaceOver();
            if (raceOver) {
                // Side effect: once the race is over, isRacingOrFollowing returns false until
                // isFollowingTrip is set again.
                isFollowingTrip = false;
            }
        }

        return raceOver;
    }

    /**
     * Indicates if a program is currently running.
     * @return true if a program is running.
     */
    public boolean isRunningProgram() {
        return isProgram;
    }

    /**
     * Gets the current program name.
     * @return name of the current program workout, or an empty string if none.
     */

    public String getProgramName() {
        return (programWorkout != null ? programWorkout.getName() : "");
    }

    /**
     * Returns the opponent for racing or following.
     * @return GpsPosition of the opponent.
     */
    public GpsPosition getOpponentPosition() {
        return (follower != null ? follower.getOpponentPosition() : null);
    }

    /**
     * Updates the current location of the race opponent. Allowing remote source to provide location updates.
     * @param o GpsPosition of the opponent.
     */
    public void setOpponentPosition(GpsPosition o) {
        if (follower != null) {
            follower.setOpponentPosition(o);
        }
    }

    public Trip getCurrentTrip() {
        return currentTrip;
    }

    public Trip getFollowedTrip() {
        return followedTrip;
    }

    public int getStatus() {
        return state;
    }

    public int getGpsStatus() {
        return gpsStatus;
    }

    /**
    * Gets the current speed in metres per second.
    * @return The current speed, in metres per second.
    */
    public double getSpeed() {
        double currentSpeed = 0;

        if (currentPosition != null) {
            // This assumes the current position always carries a fix.
            currentSpeed = currentPosition.getGpsFixData().getSpeed();
        }

        // A negative speed is invalid.
        if (currentSpeed < 0) {
            currentSpeed = 0;
        }

        return currentSpeed;
    }

    /**
    * Gets the last altitude recorded.
    * @return The current altitude.
    */
    public int getElevation() {
        return (currentPosition != null ? currentPosition.getGpsFixData().getAltitude() : 0);
    }

    public int getHeading() {
        return (currentPosition != null ? currentPosition.getGpsFixData().getHeading() : 0);
    }

    /**
    * Gets the last recorded pace.
    * The pace is 1/speed scaled by 3600.
    * @return The current pace.
    */

    public double getPace() {
        double pace = 0;

        if (getSpeed() <= 0) {
            pace = 0;
        } else {
            try {
                // Speed is positive here, so the result is finite. For example, speed 2 gives 1 /
                // 2 * 3600 = 1800.
                pace = 1 / getSpeed() * 3600;
            } catch (Exception ex) {

                // Catch any division by zero, just in case.
            }
        }

        return pace;
    }

    /**
    * Sets the listener to be notified when the recording has updated.
    * @param rl The recording listener to be added.
    */
    public void setRecordingListener(RecordingListener rl) {
        recordingListener = rl;
    }

    /**
     * Return the recorder's current position object with details such as the location, time, speed, etc.
     * @return the current position.
     */
    public GpsPosition getCurrentPosition() {
        // While stopped, callers get currentTempPosition, so followers still see a position
        // between recordings.
        return (state == STATE_STOPPED ? currentTempPosition : currentPosition);
    }

    public abstract void start();

    public abstract void resume();

    public abstract void pause();

    /**
    * This method updates the calculated fields as well as all
    * trip fields
    */
    public void updateMetrics () {
        // Trip calculations and follower updates are guarded separately, so a failure in one does
        // not skip the other. The listener is always notified.
        try {
            currentTrip.calculateTotalTime();
            currentTrip.getCurrentTrack().calculateTotalTime();
            // Populate the calories in each track and update the totals in the trip.
            currentTrip.getCurrentTrack().calculateCalories(true);
            currentTrip.calculateCalories();

            Trip.updateFields(currentTrip);
            updateRealtimeFields();
        } catch (Exception ex) {
            Debug.debugWrite("AR::ex: " + ex);
        }

        try {
            if (follower != null) {
                follower.updateFields();
            }
        } catch (Exception ex) {
            Debug.debugWrite("AR::ex: " + ex);
        }

        updateListener();
    }

    /**
     * Updates the trips fields containing real time readings such as speed or elevation.
     */
    protected void updateRealtimeFields() {

        unitFormatter = new UnitFormatter();

        // Field ids: 5 speed, 6 pace, 21 elevation, 25 direction
        TripFieldManager.getFieldById(TripFieldManager.SPEED_ID).setValue(unitFormatter.getSpeedValueWithoutUnit(getSpeed()), unitFormatter.getSpeedUnits());
        TripFieldManager.getFieldById(TripFieldManager.PACE_ID).setValue(unitFormatter.getPaceValueWithoutUnit(getPace()), unitFormatter.getPaceUnits());
        TripFieldManager.getFieldById(TripFieldManager.ELEVATION_ID).setValue(unitFormatter.getElevationValueWithoutUnit(getElevation()), unitFormatter.getElevationUnits());
        TripFieldManager.getFieldById(TripFieldManager.DIRECTION_ID).setValue(unitFormatter.getDirectionValue(getHeading()));
        updateLocationTripField();
    }

    protected void updateLocationTripField() {
        String dataStr;
        // currentPosition must be non-null; otherwise the exception is caught in updateMetrics.
        GeodeticCoordinate gpsFixData = currentPosition.getGpsFixData();
        Datum userDatum = Datum.fromName(ConfigurationManager.datum.get());

        // Location format 3 is UTM
        if (ConfigurationManager.locationFormat.get() == 3L) {
            // Like the other formats, the fix is shifted from WGS84 to the user datum before the
            // UTM conversion.
            GeodeticCoordinate shifted = Datum.shiftDatums(Datum.WGS84, userDatum, gpsFixData);
            UTMCoordinate utm = GeodeticUtil.geodeticToUTM(shifted.getLatitude(), shifted.getLongitude(), userDatum);
            dataStr = utm.formatUTMCoordinate();
        } else {
            GeodeticCoordinate location = Datum.shiftDatums(Datum.WGS84, userDatum, gpsFixData);
            // Multi-line location formats are split with a newline.
            dataStr = location.formatLocation((int) ConfigurationManager.locationFormat.get(), "\n");
        }
        TripFieldManager.getFieldById(TripFieldManager.LOCATION_ID).setValue(dataStr);
    }

    /**
    * Updates the listener that something has changed.
    */
    protected void updateListener() {
        if (recordingListener != null) {
            recordingListener.recordingUpdate();
        }
    }

    /**
     * Returns the distance to the next navigation point in metres.
     * @return the distance to the next navigation point in metres.
     */
    public long getDistToNextPoint() {
        long dist = 0;
        if (follower != null) {
            dist = follower.getDistToNextPoint();
        }

        return dist;
    }

    /**
     * Returns the total distance to the finish or end point for the trip being follow.
     * @return The total distance to the finish or end point for the trip being follow.
     */
    public long getDistToEnd() {
        long dist = 0;

        if (followedTrip != null && getOpponentPosition() != null) {
            // Backwards, the opponent's distance is what remains; forwards, it is subtracted from
            // the total. For example, with a total of 5000 m and the opponent at 1200 m, this
            // gives 3800 m forwards and 1200 m backwards, plus the distance to the next point
            // either way.
            if (getFollowBackwards()) {
                dist = (long)getOpponentPosition().getDistance();
            } else {
                dist = (long)(followedTrip.getTotalDistance() - getOpponentPosition().getDistance());
            }
            dist +=  getDistToNextPoint();
        }

        return dist;
    }

    /**
     * Gets the current Track being followed.
     * @return Current track being followed. Null if no track or no follower.
     */

    public Track getFollowedTrack() {
        Track currentTrack = null;
        if (follower != null) {
            // Other follower types, such as PositionFollower, give no track.
            if (follower instanceof TripLocationFollower) {
                currentTrack = ((TripLocationFollower) follower).getFollowedTrack();
            } else if (follower instanceof TrackLocationFollower) {
                currentTrack = (Track) ((TrackLocationFollower) follower).getFollowee();
            }
        }

        return currentTrack;
    }

    public boolean getFollowBackwards() {
        // This is false when there is no follower.
        return (follower != null ? follower.followBackwards : false);
    }

    /**
    * Indicates whether a GPS OK status has been obtained at least once.
    * @return true when a GPS OK status has been obtained
    */
    public boolean isGpsObtainedAtleastOnce() {
        return notifiedGpsOkStatus;
    }

}
