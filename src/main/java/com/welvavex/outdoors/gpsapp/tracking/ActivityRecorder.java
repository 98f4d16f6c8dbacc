/*
 * Records an outdoor activity by listening for GPS fixes and storing them as typed positions in
 * the current Trip, while keeping a recording state machine that uses the state constants of
 * Recorder. positionChanged is the main path: each good fix updates GPS-lost and resting flags,
 * feeds the follower and the metrics, and is then stored unless it lies within the update distance
 * of the last stored fix. A once-per-second NotifyTask on a Timer thread advances trip time and,
 * while not paused, updates totals, race results and program laps. Pause, resume, stop, lap and
 * GPS-loss transitions insert duplicate marker positions so the stored track reflects each change.
 * currentPosition, prevPosition, state and the redundant-position fields are shared by the
 * listener callbacks and the timer thread.
 */
package com.welvavex.outdoors.gpsapp.tracking;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationListener;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.NavigationActivity;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.util.ActivityFactors;
import com.welvavex.outdoors.gpsapp.util.SoundGenerator;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class ActivityRecorder extends Recorder
                              implements LocationListener { 
    
    /**
     * Set once free memory drops to the threshold and never cleared here, so the low-memory state
     * is raised at most once per recorder.
     */
    private boolean lowMemNotified = false;
    /**
     * Counts stored (non-ignored) positions starting at 1, so the memory check runs on the 2nd,
     * 4th, 6th stored position and so on.
     */
    private int memCheckCounter = 1; 
    /**
     * Seconds between NotifyTask runs; it is multiplied by 1000 to give the Timer period in
     * milliseconds.
     */
    private static final int TIMER_INCREMENT = 1;
    
    /**
     * A partial trip passed in is reused as the current trip, otherwise a new Trip is created for
     * the activity. The recorder registers as a listener before switching tracking on; gpsStatus
     * is read only when tracking was off, so an already tracking manager leaves gpsStatus at its
     * earlier value.
     */
    public ActivityRecorder(Activity activity, Trip partialTrip) {
        this.activity = activity;
        if (partialTrip == null) {
            this.currentTrip = new Trip(activity);
        } else {
            this.currentTrip = partialTrip;
        } 
        unitFormatter = new UnitFormatter();
        LocationManager.addListener(this);
        LocationManager lm = LocationManager.getActiveLocationManager();
        if ((lm != null) && (lm.isTracking() == false)) {
            lm.setTracking(true);
            gpsStatus = lm.getGpsStatus();
        }
    }

    public ActivityRecorder(Activity activity) {
        this(activity, null);        
    }    

    /**
     * Persists the trip and publishes its id as the currently recording trip without opening a
     * lap, setting a state or starting the timer.
     */
    public void setup() {
        reset();                
        TripManager.getInstance().saveTrip(this.currentTrip);
        ConfigurationManager.currentlyRecordingTripId.set(this.currentTrip.getId());                                                       
    }    
    
    /**
     * Opens a lap before starting the trip, so the listener's lapUpdate sees the new lap. The
     * state is left at STATE_STARTING; the first good fix moves it to recording or following
     * through resetGpsLostStatus.
     */
    @Override
    public void start() {  
        currentTrip.newLap();  
        currentTrip.start();
        if (this.recordingListener != null) {
            this.recordingListener.lapUpdate();
        }
        reset();    
        state = STATE_STARTING;
        initNotifyTimer();
        TripManager.getInstance().saveTrip(this.currentTrip);
        ConfigurationManager.currentlyRecordingTripId.set(this.currentTrip.getId());                
    }
    
    /**
     * Stopped starts with a tone and paused resumes. Every other state, including starting,
     * recording, resting and unaccounted, pauses.
     */
    public void toggleRecordingState() {
        if (state == STATE_STOPPED) {
            start();
            SoundGenerator.playStartTone();
        } else if (state == STATE_PAUSED) {
            resume();
        } else {       
            pause();
        }        
    }   
           
    /**
     * A NavigationActivity gets a location-based follower and every other activity a
     * distance-based one. isRace only sets the racing flag, which decides whether NotifyTask
     * computes race results.
     */
    public void startRace(Trip followedTrip, boolean isRace) {
        if (activity instanceof NavigationActivity) {
            this.follower = new TripLocationFollower(followedTrip, this);
        } else {
            this.follower = new TripDistanceFollower(followedTrip, this);
        }
        this.followedTrip = followedTrip;
        follower.followNearest(true);
        isFollowingTrip = true;  
        this.racing = isRace;
    }

    public void startProgram(int programType) {
        startProgram(ProgramWorkout.getProgramName(programType),
                     ProgramWorkout.getPredefinedTriggers(programType));
    }
    
    public void startProgram(String name, Vector triggers) {
        this.programWorkout = new ProgramWorkout(name, triggers);
        this.isProgram = true;
    }
    
    public void startProgram(ProgramWorkout programWorkout) {
        this.programWorkout = programWorkout;
        this.isProgram = true;        
    }    
 
    public void stopProgram() {
        this.isProgram = false;
    }      
    
    public void stopRace() {
        this.follower = null;
        this.isFollowingTrip = false;
        this.racing = false;
    }       
    
    /**
     * The current direction is read before the follower is replaced, so the new follower keeps it.
     * With a followed trip the track is followed inside that trip; otherwise a standalone track
     * follower is used.
     */
    public void navigateTrack(Track track) {     
        boolean backwards = this.getFollowBackwards();
        if (this.followedTrip != null) {
            this.follower = new TripLocationFollower(followedTrip, this);
            follower.setFollowBackwards(backwards);
            ((TripLocationFollower)follower).followTrack(track, true, true, null);
        } else {
            this.follower = new TrackLocationFollower(track, this);
            follower.setFollowBackwards(backwards);
        }
        isFollowingTrip = true; 
        this.racing = false;
    }
    
    /**
     * A PointOfInterest passes its name on as the navigation label. mergeTrips is false here, so
     * this path always builds a plain PositionFollower.
     */
    public void navigateToPoint(GeodeticCoordinate point) {        
        GpsPosition  destinationPosition = new GpsPosition(GpsFixData.FromGeodeticCoordinate(point));
        if (point instanceof PointOfInterest) {
            PointOfInterest poi = (PointOfInterest)point;
            destinationPosition.setNavLabel(poi.getName());
        }
        navigateToPoint(destinationPosition, false);
    }

    /**
     * Only when merging is asked for and a trip is followed does the recorder follow the track
     * that holds this position within that trip. In every other case it builds a direct
     * PositionFollower.
     */
    public void navigateToPoint(GpsPosition position, boolean mergeTrips) {        
  
        if ((!mergeTrips) || (this.followedTrip == null)) {
            this.follower = new PositionFollower(position, this);
        } else {
            boolean backwards = this.getFollowBackwards();
            this.follower = new TripLocationFollower(followedTrip, this);
            follower.setFollowBackwards(backwards);
            ((TripLocationFollower)follower).followTrack(followedTrip.getTrackOfNavPoint(position),
                                                         false, mergeTrips, position);
        }

        isFollowingTrip = true;
        this.racing = false;
    }
    
    /**
     * Rebuilds the follower for followedTrip through startRace, then sets the direction and clears
     * racing, so a change of direction always ends a race.
     */
    public void setFollowBackwards(boolean backwards) {
        startRace(followedTrip, false);
        follower.setFollowBackwards(backwards);
        follower.followNearest(true);
        isFollowingTrip = true;  
        this.racing = false;
    }
    
    public void setFollowForwards() {
        setFollowBackwards(false);
    }   
     
    public void continueRecording() {
        continueRecording(true, 1);
    }      
   
    /**
     * Unlike start, the caller picks the next state and a start tone is played. newLap false
     * continues the current lap, which is how resumeRecording reuses the restored track.
     */
    public void continueRecording(boolean newLap, int nextState) {
        if (newLap) {
            currentTrip.newLap();
        }
        currentTrip.continueRecording(newLap);
        reset();
        state = nextState;        
        SoundGenerator.playStartTone();
        initNotifyTimer();                
    }
        
    /**
     * Pending redundant points are committed first with the resting or active type they were
     * collected under. If no position was ever stored, a type 1 marker is written at trip start
     * and prevPosition is given a BAD_FIX placeholder so it is no longer null. The pause marker is
     * type 4 while GPS is out, otherwise the current position's type, or 1 without one.
     */
    @Override
    public void pause() {
        isPaused = true;
        resetIgnorePosition();
        if (prevPosition == null) {
            addDuplicatePosition(1, currentTrip.tripStartTime);            
            prevPosition = new GpsPosition(GpsFixData.BAD_FIX);            
        } 
        if (isGpsOut) {
            addDuplicatePosition(4, currentTrip.getCurrentTime());
        } else {
            int type = (currentPosition != null) ? currentPosition.getType() : 1;
            addDuplicatePosition(type, currentTrip.getCurrentTime());                  
        }
        // Both flags are cleared so that after resume, GPS loss and resting are detected again
        // from scratch.
        isGpsOut = false;
        isResting = false;        
        state = STATE_PAUSED;
        currentTrip.pause();                
        SoundGenerator.playPauseTone();
        ConfigurationManager.currentlyRecordingTripPaused.set(true);
    }
    
    /**
     * STATE_STARTING means no lap has been opened yet, so start is needed; any other state is
     * resumed.
     */
    public void startTracking() {
        if (state == STATE_STARTING) {            
            start();
        } else {
            resume();
        }
    }
    
    /**
     * The type 3 marker is stamped with the paused time. STATE_RESUMED lasts only until the next
     * stored fix, which switches to recording or following.
     */
    @Override
    public void resume() {
        isPaused = false;
        state = STATE_RESUMED;
        currentTrip.resume();
        addDuplicatePosition(3, currentTrip.getCurrentPausedTime());
        SoundGenerator.playResumeTone();
        ConfigurationManager.currentlyRecordingTripPaused.set(false);
     }

    /**
     * Stopping from pause tags the current position TYPE_PAUSED so that the final marker records
     * the paused state.
     */
    public void stop() {
        if (state == STATE_PAUSED) {
            if (currentPosition != null) {
                currentPosition.setType(GpsPosition.TYPE_PAUSED);
            }
        }
        state = STATE_STOPPED;
        resetIgnorePosition();
        stopNotifyTimer(); 
        // prevPosition is used as a fallback so that a closing marker can still be written when
        // currentPosition was never set.
        if ((currentPosition == null) && (prevPosition != null)) {
            currentPosition = prevPosition;
        }
        if (currentPosition != null) {
            addDuplicatePosition(currentPosition.getType(), currentTrip.getCurrentTime()); 
        }
        // A failure in Trip.stop is logged and swallowed so the rest of the stop still runs:
        // timer, flags, tone and the -1 recording id.
        try {
            currentTrip.stop();
        } catch (Throwable t) {
            Debug.debugWrite("AR::stop caught: " + t.toString());
        }
        if (currentTrip.isStarted() && currentPosition != null) {
            updateMetrics();            
        }       
        reset();
        this.isProgram = false;
        this.isFollowingTrip = false;
        SoundGenerator.playStopTone();              
        ConfigurationManager.currentlyRecordingTripId.set(-1L);                
    }    
    
    /**
     * Unregisters and turns tracking off. Any exception, including one from a missing location
     * manager, is logged instead of thrown.
     */
    public void close() {
        try {
            LocationManager.removeListener(this);
            if (LocationManager.getActiveLocationManager() != null) {
                LocationManager.getActiveLocationManager().resetGPS(false);
            }
            LocationManager.getActiveLocationManager().setTracking(false);            
        } catch (Throwable t) {
            Debug.debugWrite("AR::stop:lm caught: " + t.toString());   
        }
    }
   
    /**
     * Ignored while stopped, starting or paused. With a current position, one duplicate at
     * newLapTime closes the old lap and a second one at the same time opens the new lap. Without
     * one, only the second call runs, and it queues a type 1 status entry. Synchronized because
     * NotifyTask calls it from the timer thread when a program trigger fires.
     */
    public synchronized void newLap() {
        if (state != STATE_STOPPED &&
            state != STATE_STARTING &&
            state != STATE_PAUSED ) {
            resetIgnorePosition();
            long newLapTime = currentTrip.getCurrentTime();
            int pointType = 1;
            if (currentPosition != null) {
                pointType = currentPosition.getType();
                addDuplicatePosition(pointType, newLapTime);        
            }
            currentTrip.newLap();
            addDuplicatePosition(pointType, newLapTime);
            if (this.recordingListener != null) {
                this.recordingListener.lapUpdate();
            }
        }
    }
    

    /**
     * Status 1 counts as GPS OK. While stopped, the first OK status notifies gpsFound once through
     * notifiedGpsOkStatus; while paused nothing is notified. While recording, a 1 to non-1 change
     * reports loss and a non-1 to 1 change reports found.
     */
    @Override
    public void gpsStatusChange(int status, long timeEstimated_ms) {
        if (state == STATE_STOPPED ||
            state == STATE_PAUSED ) {
            if ((state != STATE_PAUSED) &&
                notifiedGpsOkStatus == false &&
                status == 1) {
                notifiedGpsOkStatus = true;
                if (this.recordingListener != null) {
                    this.recordingListener.gpsFoundUpdate();
                }
            }
        } else {
            if (status != 1 && currentTrip.isStarted()) { 
                checkForStatusChanges(false);
            }
            if (this.gpsStatus == 1 &&
                status != 1 ) {
                if (this.recordingListener != null) {
                    this.recordingListener.gpsLostUpdate();
                }
            } else if (this.gpsStatus != 1 &&
                status == 1 ) {
                notifiedGpsOkStatus = true;
                if (this.recordingListener != null) {
                    this.recordingListener.gpsFoundUpdate();
                }
            }
        }
        // Stored only after the comparisons above, which need the previous status.
        this.gpsStatus = status;
        updateListener();
    }
    
    
    @Override
    public synchronized void positionChanged(GpsFixData gpsFixData) {
        try { 
            // Updated on every callback, including bad fixes and fixes while paused or stopped.
            currentTempPosition = new GpsPosition(gpsFixData);    
            if (gpsFixData != null && !gpsFixData.equals(GpsFixData.BAD_FIX) && 
                    (state != STATE_STOPPED && state != STATE_PAUSED)) {            
            
                currentPosition = new GpsPosition(gpsFixData); 
                                
                // Status checks run before updateMetrics so the metrics see the current resting
                // and GPS-out flags.
                checkForStatusChanges(true);
                            
                if (follower != null) {
                    follower.newPosition();
                }
    
                updateMetrics();
                
                if (!ignorePosition(gpsFixData)) {                    
                    long currentTime = currentTrip.getCurrentTime();                    
                    // The first stored fix is stamped with the trip start time so the track begins
                    // at the start of the trip.
                    if (prevPosition == null) {
                        currentTime = currentTrip.tripStartTime;
                    }
                    
                    // A clone is kept before the type and timestamp below are changed, so later
                    // distance checks compare against the raw fix.
                    prevPosition = new GpsPosition(GpsFixData.clone(currentPosition.getGpsFixData()));
                     
                    // RESUMED always goes back to recording or following. RESTING holds until
                    // isResting is cleared, and UNACCOUNTED until isGpsOut is cleared. For
                    // example, when GPS returns, resetGpsLostStatus clears isGpsOut and sets
                    // UNACCOUNTED, so this fix is stored as TYPE_UNACCOUNTED and the state moves
                    // on to RECORDING.
                    if (state == STATE_RECORDING ||
                        state == STATE_FOLLOWING) {
                        currentPosition.setType(GpsPosition.TYPE_ACTIVE);                                             
                    } else if (state == STATE_RESTING) {                
                        currentPosition.setType(GpsPosition.TYPE_RESTING);
                        if (!isResting) {
                            state = (isFollowingTrip) ? STATE_FOLLOWING : STATE_RECORDING;   
                        }
                    } else if (state == STATE_RESUMED) {    
                        currentPosition.setType(GpsPosition.TYPE_ACTIVE);     
                        state = (isFollowingTrip) ? STATE_FOLLOWING : STATE_RECORDING;     
                    } else if (state == STATE_UNACCOUNTED) {
                        currentPosition.setType(GpsPosition.TYPE_UNACCOUNTED);
                        if (!isGpsOut) {
                            state = (isFollowingTrip) ? STATE_FOLLOWING : STATE_RECORDING;                                            
                        }                      
                    } else {
                        currentPosition.setType(GpsPosition.TYPE_ACTIVE); 
                    }                    
                    // The stored timestamp is the trip clock, not the time carried by the fix.
                    currentPosition.getGpsFixData().setSystemTimestamp(currentTime);                    
                    currentTrip.addCurrentPosition(currentPosition);  
                    currentTrip.saveIfNecessary();                    
                    // on devices with the low memory workaround, check free memory every other stored position
                    if (ConfigurationManager.Bugs.lowMemory.get() && !lowMemNotified && memCheckCounter%2 == 0) {
                        System.gc();
                        // The threshold is 200000 bytes of free heap, measured after a garbage
                        // collection request.
                        if (Runtime.getRuntime().freeMemory() <= 200000) {
                            lowMemNotified = true;
                            state = STATE_LOW_MEM;
                            updateListener();
                        }
                    }
                    memCheckCounter++;                    
                }
            } else {
                // this takes care of resetting resting and gps lost status for bad signals
                if (state != STATE_STOPPED && state != STATE_PAUSED &&
                        currentTrip.isStarted()) {
                    checkForStatusChanges(false);
                    updateMetrics();
                } else if (state == STATE_STOPPED) {
                    updateListener();
                } else if (state == STATE_PAUSED) {
                    // While paused, good fixes refresh the live fields and listener but are never
                    // stored.
                    if (gpsFixData != null && !gpsFixData.equals(GpsFixData.BAD_FIX)) {
                        currentPosition = new GpsPosition(gpsFixData);
                        updateRealtimeFields();                        
                        updateListener();
                    }                    
                }
                if (follower != null) {
                    follower.newPosition();
                }
            }
        } catch (OutOfMemoryError oome) {
            state = STATE_OUT_OF_MEM_ERROR_CAUGHT;
            updateListener();            
        } catch (Throwable t) {
            state = STATE_ERROR_CAUGHT;
            updateListener();
            Debug.debugWrite("AR:: Error updating position: " + t, true);
        }
    }
        
    /**
     * Ends a run of redundant points by retyping the held first and latest points as resting or
     * active and committing them with updateRedundantPoint(..., true, ...). It is called before
     * each state change so that the run keeps the type it was collected under, and then it clears
     * the run.
     */
    private void resetIgnorePosition() {
        if (currentRedundantPosition != null) {
            if (isResting) {
                currentRedundantPosition.setType(GpsPosition.TYPE_RESTING);
            } else {
                currentRedundantPosition.setType(GpsPosition.TYPE_ACTIVE);
            }
            currentTrip.updateRedundantPoint(currentRedundantPosition, true, isResting);
        } 
        if (firstRedundantPosition != null) {
            if (isResting) {
                firstRedundantPosition.setType(GpsPosition.TYPE_RESTING);            
            } else {
                firstRedundantPosition.setType(GpsPosition.TYPE_ACTIVE);
            }
            currentTrip.updateRedundantPoint(firstRedundantPosition, true, isResting);
        }
        currentRedundantPosition = null;
        firstRedundantPosition = null;
        isIgnoringPosition = false;
    }      
    
    // Fixes within the update distance of the previous position are kept only as redundant points.
    private boolean ignorePosition(GpsFixData gpsFixData) {        
        // Distances are measured from prevPosition, which moves only when a fix is stored. Example
        // with updateDistance 10: a fix 4 away is only held as firstRedundantPosition; a next fix
        // 6 away adds both as redundant; further close fixes replace the latest through
        // updateRedundantPoint(..., false, ...); a fix 15 away closes the run and is stored
        // normally.
        boolean ignorePosition = false;  
        try {
            // BAD_FIX is compared by reference. Without a usable previous fix no distance is
            // checked and the fix is stored.
            if (prevPosition != null && prevPosition.getGpsFixData() != GpsFixData.BAD_FIX &&
                    gpsFixData != GpsFixData.BAD_FIX) {
                GpsFixData prevFixData = prevPosition.getGpsFixData();
                long distance = GeodeticUtil.getDistance(prevFixData, gpsFixData);                           
                if (distance <= ConfigurationManager.updateDistance.getLong()) {            
                    if (isIgnoringPosition) {
                        if (currentRedundantPosition == null) {
                            currentRedundantPosition = new GpsPosition(gpsFixData);   
                            currentRedundantPosition.setType(GpsPosition.TYPE_REDUNDANT);
                            currentRedundantPosition.getGpsFixData().setSystemTimestamp(currentTrip.getCurrentTime());
                            currentTrip.addRedundantPosition(firstRedundantPosition);                     
                            currentTrip.addRedundantPosition(currentRedundantPosition);                            
                        } else {
                            currentRedundantPosition = new GpsPosition(gpsFixData);   
                            currentRedundantPosition.setType(GpsPosition.TYPE_REDUNDANT);  
                            currentRedundantPosition.getGpsFixData().setSystemTimestamp(currentTrip.getCurrentTime());
                            currentTrip.updateRedundantPoint(currentRedundantPosition, false, isResting);                            
                        } 
                    } else {
                        firstRedundantPosition = new GpsPosition(gpsFixData);
                        firstRedundantPosition.setType(GpsPosition.TYPE_REDUNDANT);
                        firstRedundantPosition.getGpsFixData().setSystemTimestamp(currentTrip.getCurrentTime());                        
                    } 
                    ignorePosition = true;
                } else { 
                    resetIgnorePosition();
                }
            }
            // If an exception is thrown, false is returned, so the fix is stored rather than lost.
            isIgnoringPosition = ignorePosition;                
        } catch (Throwable t) {
            Debug.debugWrite("Err:aRF caught" + t.toString());
        }
        return ignorePosition;
    }
        
    /**
     * A good fix clears GPS loss and then evaluates resting. A bad fix advances the loss timer,
     * and if GPS is out while resting, the rest is ended because speed can no longer be judged.
     */
    private void checkForStatusChanges(boolean goodPosition) {        
        if (goodPosition) {
            resetGpsLostStatus();
        } else {
            // if we don't have a good position, see if gps was lost
            setGpsLostStatus();
        }        
        if (goodPosition == false) {
            if (isGpsOut == true && isResting == true) {
                resetIgnorePosition();
                isResting = false;                
            }
        } else {    
            checkRestingStatus();
        }        
    }
        
    /**
     * gpsOutStartTime 0 means no bad run is in progress. The first bad sample records tripTimer.
     * Once more than 15 tripTimer units have passed, for example from 100 to 116, GPS is marked
     * out, the redundant run is committed, a type 1 marker (type 2 if resting) is written and the
     * state becomes UNACCOUNTED.
     */
    private void setGpsLostStatus() {
        if (gpsOutStartTime == 0) {
            gpsOutStartTime = currentTrip.tripTimer;
        }
        if (isGpsOut == false && (currentTrip.tripTimer - gpsOutStartTime) > 15) {
            isGpsOut = true;                      
            resetIgnorePosition();
            if (currentPosition != null && currentPosition.getGpsFixData() != GpsFixData.BAD_FIX) {
                int type = 1;
                if (isResting) type = 2;             
                addDuplicatePosition(type, currentTrip.getCurrentTime());                   
            }
            state = STATE_UNACCOUNTED;
        }
    }    

    /**
     * The first good fix ever writes a type 1 marker at trip start and makes prevPosition
     * non-null. After a real loss, the state is set to UNACCOUNTED so that the next stored fix
     * marks the gap. A short bad run that never reached the loss limit only clears its timer and
     * leaves the state as it is for this fix.
     */
    private void resetGpsLostStatus() {
        if (prevPosition == null) {
            addDuplicatePosition(1, currentTrip.tripStartTime);            
            prevPosition = currentPosition;
        }
        if (isGpsOut) {
            resetIgnorePosition();
            gpsOutStartTime = 0;
            isGpsOut = false;
            state = STATE_UNACCOUNTED;  
        } else if (gpsOutStartTime > 0) {
            gpsOutStartTime = 0;
        } else {
            state = (isFollowingTrip) ? STATE_FOLLOWING : STATE_RECORDING; 
        } 
    }   
             
    /**
     * Disabled rest detection forces not resting. While resting, the state is held at RESTING
     * until speed rises above the activity's threshold or the recorder pauses. Entering rest sets
     * only the flag; the state becomes RESTING on the next good fix. A speed equal to the
     * threshold neither starts nor ends a rest.
     */
    private void checkRestingStatus() {        
        if (!ConfigurationManager.enableRestDetection.get()) {
            isResting = false;
        } else if (isResting) {
            state = STATE_RESTING;
            if (currentPosition.getGpsFixData().getSpeed() > ActivityFactors.getRestSpeedThreshold(activity.getId()) ||
                    isPaused == true) {
                resetIgnorePosition();
                isResting = false;
            }            
        } else if ((currentPosition != null) &&
                (currentPosition.getGpsFixData().getSpeed() < ActivityFactors.getRestSpeedThreshold(activity.getId())) &&
                (isPaused == false)) {
            isResting = true;
            resetIgnorePosition();
        }
    }    

    /**
     * Stores a copy of the current fix with the given type and timestamp. Without a usable current
     * position, only the type and time go to the trip's status queue.
     */
    private void addDuplicatePosition(int type, long timestamp) {
        if (currentPosition != null && currentPosition.getGpsFixData() != GpsFixData.BAD_FIX) {
            GpsPosition position = new GpsPosition(GpsFixData.clone(currentPosition.getGpsFixData()));            
            position.setType(type); 
            position.getGpsFixData().setSystemTimestamp(timestamp); 
            currentTrip.addCurrentPosition(position);
        } else {
            currentTrip.addToStatusQueue(type, timestamp);
        }
    }
    
    /**
     * Any earlier timer is cancelled so that only one NotifyTask runs. A delay of 0 makes the
     * first tick run at once.
     */
    private void initNotifyTimer() {
        if (notifyTimer != null) {
            notifyTimer.cancel();
        }
        notifyTimer = new Timer();                
        notifyTimer.scheduleAtFixedRate(new NotifyTask(), 0, TIMER_INCREMENT*1000);
    }
    
    private void stopNotifyTimer() {
        if (notifyTimer != null) {
            notifyTimer.cancel();
        }
    }

    /**
     * Rebuilds a recording from a partial trip. close runs first so the listener is not registered
     * twice after reRegisterForLocation. The last track and its last position are restored and the
     * start time is recomputed. gpsLossInSeconds is the time since the last stored position, for
     * example 90 when it was stored 90 s ago, and it is added as paused time when the trip was
     * paused.
     */
    public void resumeRecording(Vector positions) {
        close();
        try {
            Debug.debugWrite("resumeRecording " + ((Track)currentTrip.getTracks().lastElement()).getId());
            currentTrip.setCurrentTrack((Track)currentTrip.getTracks().lastElement());
        } catch (Throwable t) {}
        try {
            currentPosition = (GpsPosition)currentTrip.getCurrentTrack().getPositions().lastElement();
        } catch (Throwable t) {}
        currentTrip.setCurrentPosition(currentPosition);   
        currentTrip.tripStartTime = currentTrip.getTripStartTimeFromPositions();
        int gpsLossInSeconds = 0;
        if (currentPosition != null) {
            gpsLossInSeconds = (int)((System.currentTimeMillis() -
                    currentPosition.getGpsFixData().getSystemTimestamp())/1000);
        }
        // With no collected fixes and no pause, a type 5 marker covers the gap at the current
        // time.
        if (positions.size() == 0) {
            if (!ConfigurationManager.currentlyRecordingTripPaused.get()) {
                addDuplicatePosition(5, System.currentTimeMillis());
            }
        } else {            
            prevPosition = currentPosition;
            // The state is set to UNACCOUNTED with GPS out so that positionChanged accepts the
            // replayed fixes. The first of them is then stored as TYPE_UNACCOUNTED before
            // recording resumes.
            if (!ConfigurationManager.currentlyRecordingTripPaused.get()) {
                state = STATE_UNACCOUNTED; 
                isGpsOut = true;  
                for (int i = 0; i < positions.size(); i++) { 
                    GpsPosition pos = (GpsPosition)positions.elementAt(i);
                    positionChanged(pos.getGpsFixData());                    
                }
            }            
        }
        
        if (ConfigurationManager.currentlyRecordingTripPaused.get()) {
            currentTrip.addPausedTime(gpsLossInSeconds);              
        }
        
        // Resumes paused or in STATE_STARTING, then continues in the same lap.
        state = (ConfigurationManager.currentlyRecordingTripPaused.get()) ? STATE_PAUSED : STATE_STARTING;
        reRegisterForLocation();
        continueRecording(false, state);        
    }     
    
    public void reRegisterForLocation() {
        try {
            LocationManager.addListener(this);
            if (LocationManager.getActiveLocationManager() != null) {
                LocationManager.getActiveLocationManager().setTracking(true);
                gpsStatus = LocationManager.getActiveLocationManager().getGpsStatus();
            }
        } catch (Throwable t) {
            Debug.debugWrite("AR::re-register:lm caught: " + t.toString());   
        }        
    }
    
    /**
     * Runs on the Timer thread each second. Trip time advances whenever the trip is started and
     * not stopped, even while paused. Totals, the TOTAL_TIME field, race results, program checks
     * and listener updates run only when not paused.
     */
    class NotifyTask extends TimerTask {    
        
        @Override
        public void run() {
            try {
                if (state != STATE_STOPPED && currentTrip.isStarted()) {
                    if(currentTrip != null) {
                        currentTrip.updateTripTime();                        
                    }
                    if (state != STATE_PAUSED) {
                        currentTrip.calculateTotalTime();
                        
                        currentTrip.getCurrentTrack().calculateTotalTime();
                        TripFieldManager.getFieldById(TripFieldManager.TOTAL_TIME_ID).setValue(unitFormatter.getTimeValue(currentTrip.getTotalTime()));
                        if (isRacing()) {
                            calculateRaceResult();
                        }
            
                        if (isProgram) {
                           // When a program trigger fires, a lap is started through the
                           // synchronized newLap.
                           boolean action = programWorkout.checkProgramStatus(currentTrip);
                           if (action) {
                               newLap();
                           }
                        }
                        updateListener();
                    }
                }
            } catch (OutOfMemoryError oome) {
                state = STATE_OUT_OF_MEM_ERROR_CAUGHT;
                updateListener();   
                Debug.debugWrite("AR:: Out of mem error caught in NotifyTask");
            } catch (Throwable t) {
                state = STATE_ERROR_CAUGHT;
                updateListener();
                Debug.debugWrite("AR:: Error in NotifyTask: " + t);
            }
        }     
    }

   
}
