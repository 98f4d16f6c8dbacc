/*
 * Models one recorded GPS trip: its laps (tracks), points of interest, running statistics and sync
 * state, and its binary form for local storage and server upload. While recording, a caller drives
 * start, pause, resume, newLap, continueRecording and stop, feeds fixes through addCurrentPosition
 * and ticks updateTripTime; each fix updates distance, elevation and time buckets on both the trip
 * and its current track, then pushes formatted values to the trip fields. Two Flags objects are
 * shared state: flags holds per-trip status bits, and dirtyFieldFlags marks fields edited locally,
 * so serialize sends only those once uploaded and merge keeps them over server values. serialize
 * and deserialize must list fields in the same order, and save writes the data record before the
 * index record because the index entry embeds the record id.
 */
package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.file.RecordStore;
import com.welvavex.mobile.file.RecordStoreException;
import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.legacy.GeoFunctions;
import com.welvavex.mobile.network.Serializable;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.AdvancedVector;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.Flags;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.NavigationActivity;
import com.welvavex.outdoors.gpsapp.RMSTripManager;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.TripSaveListener;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Stores its fields through serialize and rebuilds them through the static deserialize methods,
 * which read the same field sequence back.
 */
public class Trip implements Serializable, NameDesc {
	/**
	 * Bit indexes into flags, the per-trip status set; the FLAG_DIRTY_* indexes further down
	 * address dirtyFieldFlags instead, so a number used in both sets, such as 12, means different
	 * things in each.
	 */
	public static final int FLAG_RACE_TRIP = 8;
	public static final int FLAG_RACE_WON = 9;
	
	/**
	 * Set by onMetadataDownloaded and cleared by onFullTripDownloaded, so it marks a trip held
	 * without its tracks and points.
	 */
	public static final int FLAG_NO_GPS_DATA_PERSISTED = 10;
    public static final int FLAG_UPLOAD_SKIPPED = 11;
    /**
     * Kept in step with serverOwnerId by setServerOwnerId, which sets it exactly when the owner id
     * is -1.
     */
    public static final int FLAG_OWNED_BY_ANONYMOUS = 12;
	public static final int FLAG_TO_DELETE = 14;
	public static final int FLAG_PRO_TRIP = 15;
	
	public static final int FLAG_MEDIA_UPLOADED = 1;
	public static final int FLAG_MEDIA_POINT_UPLOADED = 2;
	
	public static final int FLAG_SHARED_TWITTER = 3;
	public static final int FLAG_SHARED_FB = 13;
	
	public static final int FLAG_SHARE_TWITTER = 4;
	public static final int FLAG_SHARE_NET = 5;
	public static final int FLAG_SHARE_FB = 6;
	
	public static final int FLAG_SHARE_TRIP = 7;
	/**
	 * Cleared by continueRecording and set by the upload and download callbacks; while it is
	 * clear, serialize includes every field rather than only the dirty ones.
	 */
	public static final int FLAG_UPLOADED = 0;
	public static Long aTimestamp;
    public static int anId;
    public static int anIndexId;
    
	/**
	 * Marker for ids the record store or server has not assigned yet; it is -1, the same value
	 * setServerOwnerId treats as an anonymous owner.
	 */
	public static final int UNINITIALIZED = -1;
	
	/**
	 * saveIfNecessary saves whenever the current track's position count is a multiple of this
	 * value, so every tenth position starts an asynchronous save.
	 */
	private static final int POINTS_BEFORE_SAVE = 10;
	
	/**
	 * Status bits, read and written by index through getFlag and setFlag and stored whole as an
	 * int by serialize.
	 */
	private Flags flags;
    /**
     * Per-field edit marks set by the two-argument setters; an empty set means nothing has changed
     * locally since the last upload or download.
     */
    private Flags dirtyFieldFlags;
    
    public void setToDelete(boolean delete){
    	flags.setFlag(FLAG_TO_DELETE, delete);
    }
    
    public boolean isToDelete(){
    	return getFlag(FLAG_TO_DELETE);
    }
    
    /**
     * Held only in memory; serialize does not write it, so it does not survive a save and reload.
     */
    private boolean deletedOnWeb = false;
    
    public boolean isDeletedOnWeb() {
		return deletedOnWeb;
	}

	public void setDeletedOnWeb(boolean deletedOnWeb) {
		this.deletedOnWeb = deletedOnWeb;
	}

	/**
	 * Creates a trip for live recording, owned by the configured user, timestamped now, named from
	 * the activity plus day of month and month, and marked FLAG_UPLOAD_SKIPPED. currentTrack is
	 * created here but not appended to tracks; addTrack or newLap does that.
	 */
	public Trip(Activity activity) {
		flags = new Flags();
		// Seeded from the int Integer.MAX_VALUE, the same way setDirtyFlags builds the set from an
		// int, whereas the no-argument constructor keeps the Flags default.
		dirtyFieldFlags = new Flags(Integer.MAX_VALUE);
        id = UNINITIALIZED;
        indexId = UNINITIALIZED;
        serverId = UNINITIALIZED;
        revisionNumber = 0;
        // Goes through setServerOwnerId so FLAG_OWNED_BY_ANONYMOUS is set or cleared to match the
        // configured user id.
        setServerOwnerId((int)ConfigurationManager.userId.get());
        tracks = new AdvancedVector();
        points = new AdvancedVector();
        setTimeStamp(DateTime.getCurrentTimeInLocalTimeZone());
        
        currentTrack = new Track(activity);
        DateTime dt = new DateTime();
        // Passing true marks the generated name dirty, so merge keeps it instead of taking the
        // server's name.
        setName(activity.getName() + " " +  dt.getDayOfMonth() +
				" " + dt.getMonth(false, true), true);
        setActivity(activity);
        
        setFlag(Trip.FLAG_UPLOAD_SKIPPED, true);
    }
	
    /**
     * Bare trip that deserialize fills field by field; the owner of -1 marks it anonymous until a
     * stored owner id, if present, replaces it.
     */
    public Trip()
    {
    	flags = new Flags();
    	dirtyFieldFlags = new Flags();
        id = UNINITIALIZED;
        indexId = UNINITIALIZED;
        serverId = UNINITIALIZED;
        revisionNumber = 0;
        setServerOwnerId(UNINITIALIZED);
        tracks = new AdvancedVector();
        points = new AdvancedVector();
        
        currentTrack = new Track();
    }
    
    private long timestamp;
    private long pausedStartTime;
    /**
     * Wall-clock milliseconds at start; stop resets it to 0, and calculateTotalTime only updates
     * totalTime while it is positive.
     */
    public long tripStartTime;
    /**
     * Whole seconds since tripStartTime, refreshed by updateTripTime; getCurrentTime turns it back
     * into a millisecond clock.
     */
    public int tripTimer;
    /**
     * Set by resume so the next addPosition drops currentPosition and no distance is measured
     * across the pause.
     */
    private boolean wasResumed;
    /**
     * Status-only positions waiting for a real location; addCurrentPosition drains it.
     */
    private Vector statusQueue = new Vector();
    /**
     * With currentPausedTime, lets updateTripTime add only the growth of the running pause to
     * totalPausedTime on each tick instead of the whole pause again.
     */
    private int previousPausedTime;
    private int currentPausedTime;
    private int totalPausedTime;
    private GpsPosition currentPosition;
    private int id;
    private int indexId;
    private int serverId;
    private int serverOwnerId;
    private int revisionNumber;
    private String name;
    private String description;
    private String summary;
    /**
     * When true, the next addCurrentPosition drops a Start or Continue point at that position;
     * addPoi clears it again.
     */
    protected boolean addPOI;
    private Track currentTrack;
    private AdvancedVector tracks;
    private AdvancedVector points;
    private Activity activity;
    private String trailHead;
    private double trailHeadLatitude;
    private double trailHeadLongitude;
    
    private boolean isPaused;
    
    public long getTimeStamp()
    {
    	return timestamp;
    }
    
    public void setTimeStamp(long timestamp)
    {
    	this.timestamp = timestamp;
    }
    
    
    public int getId()
    {
    	return id;
    }
    
    public void setId(int id) {
      this.id = id;
  }
    
    public int getIndexId() {	
    	return indexId;	
    }	
    public void setIndexId(int id) {	
    	indexId = id;	
    }
    
    public int getServerId()    {
    	 return serverId;
    }
    
    public void setServerId(int serverId) {
    	this.serverId = serverId;
    }
    
    
    /*the server id of the owner of the trip*/
    public int getServerOwnerId()
    {
    	return serverOwnerId;
    }
    
  
    
    public void setRevisionNumber(int revisionNumber){
    	this.revisionNumber = revisionNumber;
    }
    
    public void incrementRevisionNumByOne(){
    	this.revisionNumber += 1;
    	
    }
    
    public int getRevisionNumber(){
    	return this.revisionNumber;
    }
    
    /**
     * An owner id of -1 (UNINITIALIZED) means anonymous; deriving the flag here means every path
     * that sets the owner, deserialize included, also updates FLAG_OWNED_BY_ANONYMOUS.
     */
    public void setServerOwnerId(int serverOwnerId) {
    	this.serverOwnerId = serverOwnerId;
    	if(this.serverOwnerId == -1)
    		setFlag(Trip.FLAG_OWNED_BY_ANONYMOUS, true);
    	else
    		setFlag(Trip.FLAG_OWNED_BY_ANONYMOUS, false);
    }

    public boolean getFlag(int flag) {
        return flags.getFlag(flag);
    }

    public void setFlag(int flag, boolean value) {
        flags.setFlag(flag, value);
    }

    /**
     * Replaces the whole Flags object from its int form, the form getFlags returns; deserialize
     * uses it to restore stored status bits.
     */
    public void setFlags(int flags) {
        this.flags = new Flags(flags);
    }

    public int getFlags() {
        return flags.getIntegerValue();
    }

    /**
     * setDirtyFlags(0) is how the upload and download callbacks clear every dirty mark at once.
     */
    public void setDirtyFlags(int dirtyFlags) {
        dirtyFieldFlags = new Flags(dirtyFlags);
    }

    public int getDirtyFlags() {
        return dirtyFieldFlags.getIntegerValue();
    }
    
    public String getName()
    {
    	return name;
    }
    
    public void setName(String name)
    {
    	this.name = name;
    }

    /**
     * The two-argument setters also record whether the field was edited locally; merge and
     * serialize consult that mark.
     */
    public void setName(String name, boolean isDirty)
    {
        setName(name);
        dirtyFieldFlags.setFlag(FLAG_DIRTY_NAME, isDirty);
    }

    public String getSummary()
    {
    	return summary;
    }
    
    public void setSummary(String summary)
    {
    	this.summary = summary;
    }

    public void setSummary(String summary, boolean isDirty)
    {
        setSummary(summary);
        dirtyFieldFlags.setFlag(FLAG_DIRTY_SUMMARY, isDirty);
    }
    
    public Activity getActivity()
    {
    	return activity;
    }
    
    public void setActivity(Activity activity)
    {
    	this.activity = activity;
    }
    
    
    public AdvancedVector getTracks()
    {
    	return tracks;
    }
    
    public Track getCurrentTrack()
    {
    	return currentTrack;
    }
    
    public void setCurrentTrack(final Track track) {
    	this.currentTrack = track;
    }
    
    public GpsPosition getCurrentPosition()
    {
    	return currentPosition;
    }
    
    public void setCurrentPosition(GpsPosition currentPosition)
    {
    	this.currentPosition = currentPosition;
    }
    
    public boolean isUploaded()
    {
    	return getFlag(FLAG_UPLOADED);
    }
    
 
    public boolean isPartiallyUploaded()
    {
    	boolean partiallyUploaded = false;
    	
    	// A server id of zero or below means the trip record itself has not reached the server, so
    	// the answer is false regardless of its points.
    	if(serverId <= 0)
    	{
    		// the trip itself hasn't been uploaded yet
    		return partiallyUploaded;
    		
    	}
    	else
    	{
    		// check the points
    		Vector pointVector = getPoints();
    		
    		// A point with media counts as not uploaded when either the point or its media has no
    		// positive server id; one such point is enough to stop the scan.
    		for(int i = 0; i < pointVector.size(); i++) {
				PointOfInterest poi = (PointOfInterest)pointVector.elementAt(i);
				
				Media media = poi.getMedia();
				
				// if the point has media then both the point and  the media
				// must have a server id to be considered fully uploaded
				if(media != null)
				{
					// if the poi or media have no server ids
					if(poi.getServerId() <= 0 ||
					   media.getServerId() <= 0)
					{
						// We have a partially uploaded state
						partiallyUploaded = true;
						break;
					}
				}
			}
    		
    		// if we didn't find anything not uploaded then check the share flag
    		if(!partiallyUploaded)
    		{
    			if(!getFlag(FLAG_SHARE_NET))
    			{
    				return true;
    			}
    			else
    			{
    				partiallyUploaded = false;
    			}
    		}   
    	}
    	
    	return partiallyUploaded;

    }
    
    /**
     * Returns the union of every track's extents with the bounding box of all non-null points, or
     * null when there are no tracks and no non-null points.
     */
    public GeoRegion getExtents()
    {
    	
    	GeoRegion extents = null;
    	
    	// loop through each track adding the extents
    	for(int i = 0; i < tracks.size(); i++)
    	{
    		// if the initial extents wasn't init yet then initilize them
    		if(extents == null)
    			extents = ((Track)tracks.elementAt(i)).getExtents();
    		else
    			extents.expand(((Track)tracks.elementAt(i)).getExtents());

    	}
    	
    	// now loop through each point
    	boolean firstPointFound = true;
    	// we start assuming there are no points because we want to skip invalid points
    	// but we need to know if there were any points at all 
    	// to know whether to increase the extents
    	boolean pointsFound = false;
   
    	double extMinLat = 0;
    	double extMaxLat = 0;
    	double extMinLon = 0;
    	double extMaxLon = 0;
    	
    	// Points are folded into one min/max box and merged once afterwards. Example: points at
    	// latitude/longitude (10, 20) and (12, 18) give a box from 10 to 12 latitude and 18 to 20
    	// longitude.
    	for(int i = 0; i < points.size(); i++)
    	{
    		PointOfInterest poi = (PointOfInterest) points.elementAt(i);
    		if(poi != null) {
    		if(firstPointFound)
    		{		
    			
    			extMinLat = poi.getLatitude();
    	    	extMaxLat = poi.getLatitude();
    	    	extMinLon = poi.getLongitude();
    	    	extMaxLon = poi.getLongitude();
    	    	
    	    	firstPointFound = false;
    			
    		}
    		else
    		{				
    			// check for extents 
    			if(poi.getLatitude() < extMinLat) extMinLat = poi.getLatitude();
    			if(poi.getLatitude() > extMaxLat) extMaxLat = poi.getLatitude();
    			if(poi.getLongitude() < extMinLon) extMinLon = poi.getLongitude();
    			if(poi.getLongitude() > extMaxLon) extMaxLon = poi.getLongitude();
    			
    		}
    		
    		pointsFound = true;
    		}
    	}
    	
    	// increase the extents 
    	if(pointsFound){
    		// GeoRegion is built here with max latitude, min latitude, max longitude, min
    		// longitude, in that order.
    		if(extents == null)
    			extents = new GeoRegion(extMaxLat, extMinLat, extMaxLon, extMinLon);
    		else
    			extents.expand(new GeoRegion(extMaxLat, extMinLat, extMaxLon, extMinLon));
    	
    	}
    	
    	
    	return extents;
    }
    
    
    /**
     * Creates a named point at the fix's location and time, appends it to points and clears
     * addPOI, so one point is added per start or continue.
     */
    public void addPoi(GpsPosition position) {
    	String name = "Start";
    	String description = "Start of " + activity.getName();
        // totalTimeBeforeContinue is set by continueRecording and zeroed by stop, so a positive
        // value means recording was continued; with two tracks the name becomes "Continue in Lap
        // 2".
        if (totalTimeBeforeContinue > 0) {
            name = "Continue in Lap " + getTracks().size();
            description = "Continue " + activity.getName();
        }
        GpsFixData fix = position.getGpsFixData();
        PointOfInterest poi = new PointOfInterest(fix.getLatitude(), fix.getLongitude(), fix.getAltitude());
        poi.setTimestamp(fix.getSystemTimestamp());
        poi.setName(name);
        poi.setDescription(description);
        // The order is the count before appending, so points are numbered 0, 1, 2 in the order
        // they are added.
        poi.setOrderInTrip(points.size());
        addPOI = false;
        points.addElement(poi);
    }

    /**
     * Adds the queued status positions at the location of the given position, then the position itself.
     * @param position
     */
    public void addCurrentPosition(GpsPosition position) {
    	// Each queued status entry becomes a position at the new fix's location that keeps its own
    	// type and timestamp. Example: a status queued at 100000 ms and a fix at 130000 ms give a
    	// status position at the fix's place stamped 100000, added before the fix itself.
    	for(int i = 0;i<statusQueue.size();i++){
    		GpsPosition gpsp = (GpsPosition) statusQueue.elementAt(i);
    		// Cloning gives each queued copy its own fix data, so setting its timestamp leaves the
    		// incoming position untouched.
    		GpsPosition toAdd = new GpsPosition(GpsFixData.clone(position.getGpsFixData()));
    		toAdd.setType(gpsp.getType());
    		toAdd.getGpsFixData().setSystemTimestamp(gpsp.getGpsFixData().getSystemTimestamp());
    		addPosition(toAdd);
    	}
    	// Emptied after the loop so each status entry is recorded only once.
    	statusQueue.removeAllElements();
        addPosition(position);
        if (addPOI) 
        	addPoi(position);
    }

    private double activeDistance;
    private int activeTime;
    private double totalDistance;
    private int totalTime;
    private int restingTime;
    private int currentRestingTime;
    private int unaccountedTime;
    private int elevationGain;
    private int elevationLoss;
    private int prevElevation;
    private double maxSpeed;
    private int calories;
    private int difficulty;
    
    /**
     * Records one position on the current track, updating distance, elevation, max speed and the
     * time buckets from the gap to the track's previous position, then refreshing the trip fields.
     */
    private void addPosition(GpsPosition newPosition) {
    
    	//this means if this is a resume, throw away the first position from cache
    	
    	if(wasResumed)
    	{
    		// After a resume the stale currentPosition is dropped, so the first post-pause
    		// position adds no distance and only becomes the anchor for the next one.
    		wasResumed = false;
    		currentPosition = null;
    	}
    	
    	
    	// Update the distances for active, resting or unaccounted positions
        if (currentPosition != null && currentPosition.getGpsFixData() != GpsFixData.BAD_FIX &&
        		(newPosition.getType() == GpsPosition.TYPE_ACTIVE ||
        		 newPosition.getType() == GpsPosition.TYPE_RESTING ||
        		 newPosition.getType() == GpsPosition.TYPE_UNACCOUNTED)) {
            
        	// Distance and elevation accumulate only when a previous position exists with a real
        	// fix (compared by reference with the shared BAD_FIX) and the new position is active,
        	// resting or unaccounted.
        	updateDistance(newPosition);
      
        	try {
        		// Elevation compares against the track's last stored position; an empty track
        		// throws NoSuchElementException, which is swallowed so the position is still
        		// recorded.
        		updateElevation(newPosition, (GpsPosition)currentTrack.getPositions().lastElement() );
        	}catch (NoSuchElementException nsee) {
			}catch (Throwable t) {
			}
        }
        if (newPosition.getGpsFixData().getSpeed() > maxSpeed)
        {
            maxSpeed = newPosition.getGpsFixData().getSpeed();
        }

        // Each stored position carries the cumulative trip distance and total time at the moment
        // it was added.
        newPosition.setDistance(totalDistance);
        newPosition.setTime(getTotalTime());
        
        if(currentTrack.getPositions().size() > 0){
        	GpsPosition prevPosition = null;
        	try{
        		 prevPosition = 
        			(GpsPosition)currentTrack.getPositions().lastElement();
        		}catch (NoSuchElementException nsee) {
		}catch (Throwable t) {
		}
        	if (prevPosition != null) {
               
                // The whole seconds between the previous and the new system timestamps go into the
                // bucket for the new position's type, on the trip and on the track. Example:
                // previous at 10000 ms, new at 14500 ms and active gives 4 seconds (integer
                // division) to activeTime.
                updateTripTimeValues(
                		   newPosition.getType(),
                		   (int) ((newPosition.getGpsFixData().getSystemTimestamp() -  prevPosition.getGpsFixData().getSystemTimestamp()) / 1000));
                                        
                
                // update the current trip segment and current trip
                currentTrack.updateTrackTimeValues(
                		newPosition.getType(), 
                		(int) ((newPosition.getGpsFixData().getSystemTimestamp() -
                				prevPosition.getGpsFixData().getSystemTimestamp()) / 1000));
                        
                // Refreshed only when a time gap was counted, so the very first position of a
                // track does not update the fields.
                updateFields(this);                               

            }
        }
        // Appended only after the calculations, so lastElement above still referred to the
        // previous position.
        currentTrack.addPosition(newPosition, true);
        currentPosition = newPosition;
        
        // Holds only for the first position of the first track, so the trip is persisted as soon
        // as recording yields data; the listener ignores the outcome.
        if (tracks.size() == 1 && currentTrack.getPositions().size() == 1) {
        	Debug.debugWrite("addPosition saving as tracks.size=" +tracks.size() +
        			" and currentTrack.getPositions().size()=  " +currentTrack.getPositions().size() );
            saveAsync(new TripSaveListener() {
                public void saveFailed() {
                }

                public void saveComplete() {
                }
            });
        }

    }

    /**
     * Queues a status position; it is added with the location of the next position passed to addCurrentPosition.
     */
    public void addToStatusQueue(int status,long time){
    	// BAD_FIX is cloned so setting this entry's timestamp does not alter the shared constant;
    	// the location is filled in later by addCurrentPosition.
    	GpsPosition gp = new GpsPosition(GpsFixData.clone(GpsFixData.BAD_FIX));
    	gp.setType(status);
    	gp.getGpsFixData().setSystemTimestamp(time);
    
    	statusQueue.addElement(gp);
    }
    
    
    /**
     * Requires a non-null currentPosition, which addPosition checks first; every leg counts toward
     * total distance and only active legs toward active distance.
     */
    private void updateDistance(GpsPosition newPosition) {
    	
    	double distanceDelta = GeodeticUtil.getAccurateDistance(
                currentPosition.getGpsFixData(),
                newPosition.getGpsFixData());
    	
        totalDistance += distanceDelta;
        currentTrack.updateDistance(distanceDelta);
        if(newPosition.getType()==GpsPosition.TYPE_ACTIVE){
        	activeDistance += distanceDelta;
            currentTrack.updateActiveDistance(distanceDelta);
        }
    }
    
    /**
     * Adds elevation only once the change from the last counted elevation reaches 10 either way.
     * Example: counted 100, then 105 adds nothing, then 112 adds 12 to gain and 112 becomes the
     * new base; 101 next adds 11 to loss.
     */
    private void updateElevation(GpsPosition newPosition, GpsPosition prevPosition) {
		int newElevation = newPosition.getGpsFixData().getAltitude();
		int ELEVATIONTHRESHOLD = 10;
		
		// An elevation of 0 is treated as not yet set, so the base is taken from the previous
		// position whenever it is 0.
		if (prevElevation == 0) prevElevation = prevPosition.getGpsFixData().getAltitude();
		
		int modification = newPosition.getGpsFixData().getAltitude() - prevElevation;
		
		if (modification >= ELEVATIONTHRESHOLD){
			elevationGain += modification;
			prevElevation = newElevation;
		}
		else if (modification <= ELEVATIONTHRESHOLD * -1){
			elevationLoss += modification * -1;
			prevElevation = newElevation;
		}
	}
    
    /**
     * Appends a position without advancing totalDistance or any time bucket; its stored distance
     * is what totalDistance would be with this leg. currentPosition must be non-null and stays
     * unchanged, so later legs are still measured from the last counted position.
     */
    public void addRedundantPosition(GpsPosition newPosition){
    	double distanceDelta = GeodeticUtil.getAccurateDistance(
                currentPosition.getGpsFixData(),
                newPosition.getGpsFixData());
    	
    	newPosition.setDistance(totalDistance + distanceDelta);
        newPosition.setTime(getTotalTime());
        currentTrack.addPosition(newPosition, true);
    }
    
    /**
     * Replaces the track's redundant point with newPosition and, depending on the two flags,
     * either commits the elapsed time to the trip and track or keeps it as a pending resting
     * stretch.
     */
    public void updateRedundantPoint(GpsPosition newPosition,
    		boolean shouldUpdatePrevPoint, boolean restingUpdated) {
    	
    	long prevPositionSystemTimeStamp=(long)-1;
    	
    	if(currentTrack != null) {
    		
    		//for distance and time calculation
	    	double distanceDelta = GeodeticUtil.getAccurateDistance(
	                currentPosition.getGpsFixData(),
	                newPosition.getGpsFixData());
	    	
	    	newPosition.setDistance(totalDistance + distanceDelta);
	        newPosition.setTime(getTotalTime());
	        int redundantPointTimeDiff = -1;
	        // The track returns the previous position's system timestamp, or -1 when it did not
	        // update, in which case nothing else changes.
	        prevPositionSystemTimeStamp = currentTrack.updateRedundantPoint(newPosition);
	        
	        if(prevPositionSystemTimeStamp!=-1){
	        	
	        	redundantPointTimeDiff = 
	        		(int)(((newPosition.getGpsFixData().getSystemTimestamp() - prevPositionSystemTimeStamp) / 1000));
	        				
	          
	           // Committing adds the seconds since the previous point to the bucket for
	           // newPosition's type on both trip and track, as addPosition does.
	           if(shouldUpdatePrevPoint) {
	        	// update the trip
                updateTripTimeValues(newPosition.getType(),
                                (int)((newPosition.getGpsFixData().getSystemTimestamp() - prevPositionSystemTimeStamp ) / 1000));

                // update the current trip segment and current trip
                   currentTrack.updateTrackTimeValues(
                		   newPosition.getType(),
                		   (int)((newPosition.getGpsFixData().getSystemTimestamp() - prevPositionSystemTimeStamp ) / 1000));
                
                updateFields(this);
            }
            else if (restingUpdated) {
                // The uncommitted resting stretch replaces, not adds to, currentRestingTime, which
                // getRestingTime adds on top. Example: resting updates 20 s then 35 s after the
                // anchor give 20 then 35, not 55.
                currentRestingTime = redundantPointTimeDiff;
            }
         }
        
    	} //end if(currentTrack != null)
        
    }
    
   
    /**
     * Adds seconds to the bucket for the given type; other types are ignored. Committing resting
     * time zeroes currentRestingTime, since that stretch is now inside restingTime.
     */
    private void updateTripTimeValues(int type, long reduntantPointTimeDiff){     

        // update the trip
    	
    	switch(type)
    	{
        case GpsPosition.TYPE_ACTIVE:  activeTime += reduntantPointTimeDiff;
                                                break;
        
        case GpsPosition.TYPE_RESTING: restingTime += reduntantPointTimeDiff;
                                                currentRestingTime = 0;
                                                break;
                
        case GpsPosition.TYPE_UNACCOUNTED:    unaccountedTime += reduntantPointTimeDiff;
                                                break;
    	}
    	
    	
    }
    
    
    public int getLapCount() {
        return tracks.size();
    }

    public void addTrack(Track track)
    {
    	currentTrack = track;
        tracks.addElement(currentTrack);
    }
    
    /**
     * Besides appending and making the track current, folds its distance into totalDistance; a
     * track with zero distance leaves the total untouched.
     */
    public void addTrackAndUpdateStats(Track track)
    {
    	addTrack(track);
    	
    	if(track.getDistance() != 0) setTotalDistance(totalDistance + track.getDistance());
    }
    
    public void newLap() {
        // The finished track is stopped and given zoom levels and the point-reduction mark before
        // a fresh track takes its place.
        currentTrack.stop();
        currentTrack.setZoomLevels();
        currentTrack.setPointReductionApplied(true);
        currentTrack = new Track(activity);
        // The new track is started only while the trip runs unpaused; otherwise resume starts it,
        // because it is not yet started.
        if (isStarted() && !isPaused)
            currentTrack.start(getCurrentTime());
        tracks.addElement(currentTrack);
		// The lap number is the track count after appending; app type 1 names it as a lap, 2 as a
		// track, and any other type leaves it unnamed.
		if (ConfigurationManager.appType.get() == 1L) {
			currentTrack.setName(ResourceManager.getString("lap") + " " + tracks.size());
		} else if (ConfigurationManager.appType.get() == 2L) {
			currentTrack.setName(ResourceManager.getString("track") + " " + tracks.size());
		}
    	
    }

    /**
     * Returns the summed total time of the given track and every track before it, or 0 when the
     * track is not in the trip. Example: tracks timed 300, 250 and 400 give 550 for the second.
     */
    public int getSplitTime(Track track) {
        int result = 0;
        int index = tracks.indexOf(track);
        if (index != -1) {
            for (int i = index ; i >= 0; i--) {
                final Track t = (Track)tracks.elementAt(i);
                result += t.getTotalTime();
            }
        }
        return result;
    }
    
    private boolean isTripStarted;
    
    public boolean isStarted()
    {
    	return isTripStarted;
    }
    
    public void start()
    {
        // For a fresh trip tripTimer is still 0, so getCurrentTime equals tripStartTime and the
        // track starts at the same instant.
        tripStartTime = System.currentTimeMillis();
    	isTripStarted = true; 
        currentTrack.start(getCurrentTime());
    	
    	// Navigation activities get a Start point dropped at the next position added.
    	if(activity instanceof NavigationActivity)
    	{
    		addPOI = true;
    	}
    }
    

    private int totalTimeBeforeContinue;
    
    public void continueRecording(boolean addContinuePOI) {
        isTripStarted = true;
        // The snapshot marks later points as continue points in addPoi; recording resumes on the
        // same current track.
        totalTimeBeforeContinue = getTotalTime();
        currentTrack.continueRecording(getCurrentTime());
        
        if (activity instanceof NavigationActivity && addContinuePOI) {
            addPOI = true;
        }  
                
        // mark the trip as not uploaded
        setFlag(Trip.FLAG_UPLOADED, false);
    }
    public void pause()
    {
    	// we are paused
        isPaused = true;
        // fake that all pauses so far were already paid for
        currentPausedTime = 0;

        // save the pause time
        pausedStartTime = getCurrentTime();
        wasResumed = false;
        currentTrack.pause();
    }

    public void resume()    
    {
    	// we are not paused anymore
    	isPaused = false; 
    	// the next position will not be connected to the one before the pause
    	wasResumed = true;
    	// Reset so the next pause's growth is measured from zero; the start-or-resume branch
    	// covers a track created by newLap during the pause.
    	previousPausedTime = 0;
    	if(!currentTrack.isStarted())
    	{ 
    		currentTrack.start(getCurrentTime());
    	}
    	else
    	{
    		currentTrack.resume();
    	}
    }

    public void stop()
    {
       try
       {
    	    // Any failure from the track is swallowed, and then none of the resets below run.
    	    currentTrack.stop();
            // Zeroing the start time freezes totalTime in calculateTotalTime, and stop also
            // cancels a pending Start or Continue point.
            tripStartTime = 0;
            totalTimeBeforeContinue = 0;
            addPOI = false;
            tripTimer = 0;
       } catch (Throwable ex)
       {
       }
    }
    
    
    
    
    public int getCurrentLapTime() {
    	
        return currentTrack.getTotalTime();
    }
    
    public int getPrevLapTime() {
        // The previous lap is the second-to-last track; with one track or none these getters
        // return 0.
        if(tracks.size() <= 1) return 0;
        Track trip = (Track)tracks.elementAt(tracks.size()-2);
        return trip.getTotalTime();
    }
    
    public double getCurrentLapDistance() {
    	
        return currentTrack.trackDistance;
    }
    
    public double getPrevLapDistance() {
        if(tracks.size() <= 1) return 0.0f;
        Track trip = (Track)tracks.elementAt(tracks.size()-2);
        return trip.trackDistance;
    }
    
    public double getCurrentLapAvgSpeed() {
    	
        return currentTrack.getAverageSpeed();
    }
    
    public double getPrevLapAvgSpeed() {
        if(tracks.size() <= 1) return 0.0f;
        Track trip = (Track)tracks.elementAt(tracks.size()-2);
        return trip.getAverageSpeed();
    }
    
    public int getCalories() {
        return calories;
    }

    public void setCalories(int calories) {
        this.calories = calories;
    }

    public int getDifficulty()
    {
    	return difficulty;
    }
    
    public void setDifficulty(int difficulty)
    {
    	this.difficulty = difficulty;
    }
    
    private String animalName;
    public void setAnimalName(String animalName){
    	this.animalName = animalName;
    }
    
    public String getAnimalName()
    {
    	return animalName;
    }
    
    /**
     * Recomputes the trip total from scratch as the sum of each track's calories, overwriting any
     * stored value.
     */
    public void calculateCalories() {
        int totalCalories = 0;
        for(int i = 0; i < tracks.size(); i++) {
            final Track track = (Track)tracks.elementAt(i);
            totalCalories += track.getCalories();
        }
        setCalories(totalCalories);
    }
    
    public double getActiveDistance() {
        return activeDistance;
    }
    
    public void setActiveDistance(double activeDistance) {
        this.activeDistance = activeDistance;
    }

    public double getTotalDistance() {
        return totalDistance;
    }

    public void setTotalDistance(double totalDistance) {
        this.totalDistance = totalDistance;
    }

    /**
     * Divides active distance by 1000 and active time by 3600. Example: 5000 and 1800 give 5 / 0.5
     * = 10. The result is capped at maxSpeed when that is positive; a zero distance or time gives
     * 0.
     */
    public double getAverageSpeed() {
        double avgSpeed = 0.0f;
        if (getActiveDistance() != 0 && getActiveTime() != 0) {
        	try{
        		double distInKm = getActiveDistance()/((double)1000);
        		double timeInHr = (double)getActiveTime()/(double)3600;
        		avgSpeed = distInKm / timeInHr;
        		if(maxSpeed>0 && avgSpeed>maxSpeed){
        			avgSpeed = maxSpeed;
        		}
        	}catch (Throwable e) {
        		Debug.debugWrite("TP::ex: "+e.toString());
			}
        } else {
            avgSpeed = 0.0f;
        }
        return avgSpeed;
    }  
        
    /**
     * Pace is 3600 divided by average speed. Example: an average of 10 gives 360; an average of 0
     * gives 0 instead of dividing by zero.
     */
    public double getAveragePace() {
        double tempAveragePace;
        double avgSpeed = getAverageSpeed();

        if (avgSpeed == 0.0f) {
            tempAveragePace = 0.0f;
        } else {
            tempAveragePace = 1.0f / avgSpeed;
            tempAveragePace = tempAveragePace * 3600;
        }

        return tempAveragePace;
    }
    
    /**
     * One tick of the trip clock: stores whole elapsed seconds, forwards the time to the current
     * track and, while paused, adds the pause's growth since the last tick.
     */
    public void updateTripTime()
    {
    	long time = System.currentTimeMillis();
    	tripTimer = (int)((time - tripStartTime) / 1000);
    	currentTrack.updateTrackTime(time);
    	
        if (isPaused)
        {
            // Example: paused at P, ticks at P+3 s and P+5 s add 3 and then 2 to totalPausedTime,
            // never the full 5 twice.
            currentPausedTime = (int)((time - pausedStartTime) / 1000);
            totalPausedTime = totalPausedTime + (currentPausedTime - previousPausedTime);
            previousPausedTime = currentPausedTime;
        }
    }

    /**
     * Adds the given number of seconds to the total paused time.
     * @param time
     */
    public void addPausedTime(int time) {
        totalPausedTime += time;
    }
    
    public long getCurrentPausedTime()
    {
    	// Pause start plus the counted pause seconds, in milliseconds, so it also advances only in
    	// whole-second steps.
    	return pausedStartTime + ((long)(currentPausedTime * 1000));
    }
    
    
    public long getCurrentTime()
    {
    	// Trip start plus whole elapsed seconds; this is the clock that pause, start and newLap
    	// hand to tracks.
    	return tripStartTime + ((long)(tripTimer * 1000));
    }
    
    
    public int getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }
    
    /**
     * Updates only while a start time is set and not paused, so the value holds still during a
     * pause. Example: tripTimer 600 and totalPausedTime 120 give 480; negatives clamp to 0.
     */
    public void calculateTotalTime() {
        if (tripStartTime > 0 && !isPaused) {
            totalTime = tripTimer - totalPausedTime;
            if (totalTime < 0) totalTime = 0;
        }
    }

    public int getActiveTime() {
        return activeTime;
    }

    public void setActiveTime(int activeTime) {
        this.activeTime = activeTime;
    }
    
    private int mediaCount;
    public int getMediaCount() {
        return mediaCount;
    }

    public void incrementMediaCount() {
        mediaCount += 1;
    }
    public void calculateActiveTime() {
        // Raises activeTime to total minus resting minus unaccounted when that is larger, and
        // never lowers it. Example: 480 - 60 - 20 = 400 replaces 380 but leaves 420 in place.
        int calc = (getTotalTime()-getRestingTime()-getUnaccountedTime());
        activeTime = (calc>activeTime)?calc:activeTime;
    }
    
    /**
     * Adds the active distance and active time of all tracks to the trip's
     * active distance and active time.
     */
    public void deriveActiveDistanceAndTimeFromTracks(){
        Vector tracks = getTracks();
        Track track;
        // Adds onto the current totals rather than resetting them, so each call counts the tracks
        // again; it stops at the first element that cannot be read.
        for(int i = 0,size = tracks.size();i<size;i++){
            try{
                track = (Track)tracks.elementAt(i);
                activeTime += track.getActiveTime();
                activeDistance += track.getActiveDistance();
            }catch (Throwable e) {
                break;
            } 
        }
    }

    public int getRestingTime() {
        // Includes the pending resting stretch from updateRedundantPoint, so serialize and the
        // fields see it before it is committed.
        return restingTime+currentRestingTime;
    }

    public void setRestingTime(int restingTime) {
        this.restingTime = restingTime;
    }

    public int getUnaccountedTime() {
        return unaccountedTime;
    }

    public void setUnaccountedTime(int unaccountedTime) {
        this.unaccountedTime = unaccountedTime;
    }
    
    public int getElevationGain() {
        return elevationGain;
    }

    public void setElevationGain(int elevationGain) {
        this.elevationGain = elevationGain;
    }

    public int getElevationLoss() {
        return elevationLoss;
    }

    public void setElevationLoss(int elevationLoss) {
        this.elevationLoss = elevationLoss;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }
    

    
    public void setBasis()
    {
    	// Needs at least one track or non-null point, since getExtents returns null otherwise.
    	GeoFunctions.getGeoFunctions().updateBasis(getExtents().getCenterPoint());
    }
    
    /**
     * Pushes the current values of the trip into the trip fields.
     * @param trip
     */
    public static void updateFields(Trip trip)
    {
        // Rewrites every trip field on each call from the trip's getters, formatting times,
        // speeds, distances and elevations with the current units.
        UnitFormatter formatter = new UnitFormatter();
        TripFieldManager.getFieldById(TripFieldManager.TOTAL_TIME_ID).setValue(formatter.getTimeValue(trip.getTotalTime()));
        TripFieldManager.getFieldById(TripFieldManager.RESTING_TIME_ID).setValue(formatter.getTimeValue(trip.getRestingTime()));
        TripFieldManager.getFieldById(TripFieldManager.ACTIVE_TIME_ID).setValue(formatter.getTimeValue(trip.getActiveTime()));
        TripFieldManager.getFieldById(TripFieldManager.UNACCOUNTED_TIME_ID).setValue(formatter.getTimeValue(trip.getUnaccountedTime()));
        TripFieldManager.getFieldById(TripFieldManager.AVG_SPEED_ID).setValue(formatter.getSpeedValueWithoutUnit(trip.getAverageSpeed()),
                formatter.getSpeedUnits());
        TripFieldManager.getFieldById(TripFieldManager.AVG_PACE_ID).setValue(formatter.getPaceValueWithoutUnit(trip.getAveragePace()),
                formatter.getPaceUnits());
        TripFieldManager.getFieldById(TripFieldManager.MAX_SPEED_ID).setValue(formatter.getSpeedValueWithoutUnit(trip.getMaxSpeed()),
                formatter.getSpeedUnits());
        TripFieldManager.getFieldById(TripFieldManager.CALORIES_ID).setValue(String.valueOf(trip.getCalories()));
        TripFieldManager.getFieldById(TripFieldManager.DISTANCE_ID).setValue(formatter.getDistanceValueWithoutUnit(trip.getTotalDistance()),
                formatter.getDistanceUnits());
        TripFieldManager.getFieldById(TripFieldManager.ACTIVE_DISTANCE_ID).setValue(formatter.getDistanceValueWithoutUnit(trip.getActiveDistance()),
                formatter.getDistanceUnits());
        TripFieldManager.getFieldById(TripFieldManager.LAP_TIME_ID).setValue(formatter.getTimeValue(trip.getCurrentLapTime()));
        TripFieldManager.getFieldById(TripFieldManager.LAP_DISTANCE_ID).setValue(formatter.getDistanceValueWithoutUnit(trip.getCurrentLapDistance()),
                formatter.getDistanceUnits());
        TripFieldManager.getFieldById(TripFieldManager.ACTIVE_LAP_DISTANCE_ID).setValue(
                formatter.getDistanceValueWithoutUnit(trip.getCurrentTrack().getActiveDistance()),
                formatter.getDistanceUnits());
        TripFieldManager.getFieldById(TripFieldManager.LAP_AVG_SPEED_ID).setValue(formatter.getSpeedValueWithoutUnit(trip.getCurrentLapAvgSpeed()),
                formatter.getSpeedUnits());
        TripFieldManager.getFieldById(TripFieldManager.PREV_LAP_TIME_ID).setValue(formatter.getTimeValue(trip.getPrevLapTime()));
        TripFieldManager.getFieldById(TripFieldManager.PREV_LAP_DISTANCE_ID).setValue(formatter.getDistanceValueWithoutUnit(trip.getPrevLapDistance()),
                formatter.getDistanceUnits());
        TripFieldManager.getFieldById(TripFieldManager.PREV_LAP_AVG_SPEED_ID).setValue(formatter.getSpeedValueWithoutUnit(trip.getPrevLapAvgSpeed()),
                formatter.getSpeedUnits());
        TripFieldManager.getFieldById(TripFieldManager.LAP_COUNT_ID).setValue(String.valueOf(trip.getLapCount()));
        TripFieldManager.getFieldById(TripFieldManager.ELEVATION_GAIN_ID).setValue(formatter.getElevationValueWithoutUnit(trip.getElevationGain()),
                formatter.getElevationUnits());
        TripFieldManager.getFieldById(TripFieldManager.ELEVATION_LOSS_ID).setValue(formatter.getElevationValueWithoutUnit(trip.getElevationLoss()),
                formatter.getElevationUnits());
        // The change is gain minus loss. Example: gain 120 and loss 45 show 75.
        TripFieldManager.getFieldById(TripFieldManager.ELEVATION_CHANGE_ID).setValue(
                formatter.getElevationValueWithoutUnit(trip.getElevationGain() - trip.getElevationLoss()),
                formatter.getElevationUnits());
        TripFieldManager.getFieldById(TripFieldManager.TIME_OF_DAY_ID).setValue(DateTime.getTimeOfDay(false));
        // Shows the current track's position count, not the trip's total.
        TripFieldManager.getFieldById(TripFieldManager.TRACK_POINTS_ID).setValue(String.valueOf(trip.getCurrentTrack().getPositions().size()));
    }
    
    /// ******************************** DATABASE METHODS ******************************

    public Trip getFullTrip()
    {
    	Trip returnMe;
    	
    	// A metadata-only trip is reloaded by index id; if the loaded copy has no record id, this
    	// object is returned instead.
    	if(metadataOnly)
    	{
    		returnMe = TripManager.getInstance().getFullTrip(indexId);
    		
    		// if the full trip has no id then return the original object
    		if(returnMe.id == UNINITIALIZED) returnMe = this;
    	}
    	else
    	{
    		returnMe = this;
    	}
    	
    	return returnMe;
    }
    
    
    public void removeGpsData()
    {
    	// removeGpsData, removeTrack and removePOI delegate to the TripManager singleton, passing
    	// this trip.
    	TripManager.getInstance().removeGpsData(this);
    }
    
    public void removeTrack(Track track)
    {
    	TripManager.getInstance().removeTrackFromTrip(track, this);
    	
    }
    
    public void removePOI(PointOfInterest poi)
    {
    	TripManager.getInstance().removePOIFromTrip(poi, this);
    }
    
    /**
     * Recomputes each position's cumulative distance and elapsed seconds from fix data across all
     * tracks in order, overwriting the values set during recording, and sets the GeoFunctions
     * basis from the first fix if none exists.
     */
    public void calculateRelativeStats(){
		GpsFixData lastFix = null;
		Vector trackVec = null;
		Vector posVector = null;
		
		double dist = 0.0f;
		long startTime = -1;
		long position_time = -1;
		trackVec = getTracks();
		for(int i = 0;i<trackVec.size();i++){
			posVector = ((Track)trackVec.elementAt(i)).getPositions();
			for (int j = 0; j < posVector.size(); j++) {
				GpsPosition position = (GpsPosition) posVector.elementAt(j);
				GpsFixData gfd = position.getGpsFixData();
				if (gfd != null) {
					if (GeoFunctions.getGeoFunctions().getBasis() == null) {
						GeoFunctions
								.getGeoFunctions()
								.updateBasis(
										new GeodeticCoordinate(gfd.getLatitude(), gfd
												.getLongitude()));
					}
					if (lastFix != null) {
						double distNew = GeodeticUtil.getAccurateDistance(lastFix, gfd);

						dist += distNew;
					}
					position.setDistance(dist);
					// Times are measured from the first fix of the whole trip, using getTimestamp
					// rather than the system timestamp, so they keep counting across laps.
					// Example: first fix at 1000 ms and a later one at 61000 ms give 60 seconds.
					if (startTime == -1)
						startTime = position.getGpsFixData().getTimestamp();

					long currentTime = position.getGpsFixData().getTimestamp();

					position_time = (int) ((currentTime - startTime) / 1000);

					position.setTime((int) position_time);
					lastFix = gfd;
				}
			}
		}
    }
    
        
    
    public void saveAsync()
    {
    	saveAsync(null);
    }
    
    
    /**
     * Starts a new thread per call; the listener may be null.
     */
    public void saveAsync(TripSaveListener listener)
    {
        TripSaveThread tripSaveThread = new TripSaveThread(listener);

        Thread thread = new Thread(tripSaveThread);
        thread.start();
    	
    }
    
    
    /**
     * Save trip information to local database store.
     * 
     * @throws an exception if the trip was unable to be saved
     */
    public void save() throws Exception
    {
    	
    	// Both stores are opened, created if absent, and closed in finally whatever the outcome;
    	// close errors are ignored.
    	RecordStore tripIndex = null;
    	RecordStore tripStore = null;
    
    	try
    	{
    		// get the index stores
        	tripIndex = Application.getPlatformProvider().openRecordStore(RMSTripManager.TRIP_INDEX, true);
        	tripStore = Application.getPlatformProvider().openRecordStore(RMSTripManager.TRIP_STORE, true);
        	
        	// grab the byte arrays for the data and timestamp
        	tripData = serialize(true);
	    	byte[] timestampDataTemp = (new Long(getTimeStamp())).toString().getBytes();

        	// A record id means the trip exists, so both records are overwritten in place at their
        	// stored ids.
        	if(id != Trip.UNINITIALIZED)
        	{
        		// this is an existing trip, just update the data
        		byte[] tripIndexData = getIdAndTimeStamp();
        		tripIndex.setRecord(indexId, tripIndexData, 0, tripIndexData.length);
        		tripStore.setRecord(id, tripData, 0, tripData.length);
	    	}
    		else
    		{
    			// this is a new trip, create a new record
    		    
    			// update trip record first
    		    id = tripStore.addRecord(tripData, 0, tripData.length);
    		    
    		    // remember ONLY if the record is succesffuly saved
    		    try
    		    {
    		    	// The index entry is built only after the data record exists because it embeds
    		    	// the new record id; if adding it fails, the data record is deleted and id
    		    	// reset so no orphan record remains.
    		    	byte[] tripIndexData = getIdAndTimeStamp();
    		    	indexId = tripIndex.addRecord(tripIndexData, 0, tripIndexData.length);
    		    }
    		    catch(Throwable tex)
    		    {
    		    	// bad state, force a rollback
    		    	Debug.debugWrite("tripIndex save ex " + tex);
    		    	tripStore.deleteRecord(id);
    		    	// Resetting id lets a later save try the add path again from scratch.
    		    	id = Trip.UNINITIALIZED;
                
                    throw new Exception(tex.toString());
    		    	
    		    }
    		    
    		}

    	}
    	catch(RecordStoreException ex)
    	{
    		// there was a problem saving the trip
    		throw new Exception(ex.getMessage());
    	}
    	finally
    	{
    	    // Each close sits in its own try so a failure closing the index does not skip closing
    	    // the store.
    	    if(tripIndex != null)
    		try {
    			tripIndex.closeRecordStore();
    		}
    		
    		catch(Throwable eex) 
    		{
    		}
    		
    		if(tripStore != null)
    		try {
    			tripStore.closeRecordStore();
    		}
    		
    		catch(Throwable eex) 
    		{
    		}

    		

    		
    	}
    	
    	// clean up memory
    	tripData = null;

    }
    public void saveIfNecessary()
    {
 
       
        // A count of 0 also triggers a save, and with 10, 20, 30 and so on.
        if((currentTrack.getPositions().size() % POINTS_BEFORE_SAVE) == 0){
            saveAsync();
        }
    }
       
    
    
    /**
     * After upload the trip is marked uploaded and every dirty mark cleared, so the next serialize
     * sends only fields edited later.
     */
    public void onTripUploaded() 
    {
        setFlag(FLAG_UPLOADED, true);
       
        setDirtyFlags(0);
        
        for (int i = 0; i < points.size(); i++) {
            PointOfInterest pnt = (PointOfInterest)points.elementAt(i);
            // Points with media but no server id are left pending, matching serialize, which skips
            // them in uploads.
            if(pnt.getServerId() != Trip.UNINITIALIZED || pnt.getMedia() == null)
                pnt.onUploadComplete();
        }

        for (int i = 0; i < tracks.size(); i++) {
            ((Track)tracks.elementAt(i)).onUploadComplete();
        }
    }
    
    /**
     * When the entire trip is downloaded, all Points of Interest and tracks are updated.
     * This method must be called whenever a full trip is downloaded to update existing flags
     */
    public void onFullTripDownloaded() {
        // A full download carries tracks and points, so the no-GPS mark is cleared and every child
        // is told it is in sync.
        setFlag(FLAG_NO_GPS_DATA_PERSISTED, false);
        setFlag(FLAG_UPLOADED, true);

        setDirtyFlags(0);

        for (int i = 0; i < points.size(); i++) {
            PointOfInterest pnt = (PointOfInterest)points.elementAt(i);
            pnt.onDownloadComplete();
        }

        for (int i = 0; i < tracks.size(); i++) {
            ((Track)tracks.elementAt(i)).onDownloadComplete();
        }
    }

    /**
     * When only the metadata of the trip (trip fields only without points of interest, tracks or gps)
     * is downloaded then this method must be used
     */
    public void onMetadataDownloaded() {
        // Without tracks and points the trip is marked as holding no GPS data; it is still marked
        // uploaded so it is not sent back wholesale.
        setFlag(FLAG_NO_GPS_DATA_PERSISTED, true);
        setFlag(FLAG_UPLOADED, true);

        setDirtyFlags(0);
    }

    /**
     * Takes the trip fields from the server version, except the fields that were changed locally.
     * @param fromServer
     */
    public void merge (Trip fromServer) {
        // Fields with a local dirty mark keep the local value; timestamp, activity, statistics and
        // animal name are always taken from the server copy.
        Debug.debugWrite("Trip:: merging local version with server version sid " + serverId);
        
        setTimeStamp(fromServer.getTimeStamp());

        if (!dirtyFieldFlags.getFlag(Trip.FLAG_DIRTY_NAME)) {
            setName(fromServer.getName());
        }

        if (!dirtyFieldFlags.getFlag(Trip.FLAG_DIRTY_SUMMARY)) {
            setSummary(fromServer.getSummary());
        } 

        setActivity(fromServer.getActivity());
        setTotalDistance(fromServer.getTotalDistance());
        setMaxSpeed(fromServer.getMaxSpeed());
        setTotalTime(fromServer.getTotalTime());
        setRestingTime(fromServer.getRestingTime());
        setUnaccountedTime(fromServer.getUnaccountedTime());
        setActiveTime(fromServer.getActiveTime());
        setElevationGain(fromServer.getElevationGain());
        setElevationLoss(fromServer.getElevationLoss());
        setCalories(fromServer.getCalories());

        if (!dirtyFieldFlags.getFlag(Trip.FLAG_DIRTY_TO_TRAILHEAD)) {
            setTrailHead(fromServer.getTrailHead());
        }

        if (!dirtyFieldFlags.getFlag(Trip.FLAG_DIRTY_DESCRIPTION_TEXT)) {
            setDescription(fromServer.getDescription());
        }
        
        if (!dirtyFieldFlags.getFlag(Trip.FLAG_DIRTY_TRAILHEAD_LAT)) {
            setTrailHeadLatitude(fromServer.getTrailHeadLatitude());
        }

        if (!dirtyFieldFlags.getFlag(Trip.FLAG_DIRTY_TRAILHEAD_LONG)) {
            setTrailHeadLongitude(fromServer.getTrailHeadLongitude());
        }
        
        setAnimalName(fromServer.getAnimalName());

    }
 
	/**
	 * Bit indexes into dirtyFieldFlags; each gates whether serialize sends the matching field once
	 * the trip is uploaded.
	 */
	public static final int FLAG_DIRTY_NAME = 1;
	public static final int FLAG_DIRTY_SUMMARY = 2;
	/**
	 * Gates the group of timestamp, activity, statistics, suggested trail id and animal name,
	 * which are sent together.
	 */
	public static final int FLAG_DIRTY_OTHER_FIELDS = 17;
	public static final int FLAG_DIRTY_TO_TRAILHEAD = 12;
	public static final int FLAG_DIRTY_DESCRIPTION_TEXT = 14;
	public static final int FLAG_DIRTY_TRAILHEAD_LAT = 15;
	public static final int FLAG_DIRTY_TRAILHEAD_LONG = 16;
    /**
     * Holds the serialized bytes only while save runs; it is cleared after a successful save.
     */
    private byte[] tripData;
    private byte[] serializedTrack;

    /**
     * Writes the trip object (type 1), then each track, the points that qualify and a trip-source
     * object. toLocal writes every field; for upload, a trip without FLAG_UPLOADED sends all
     * fields and an uploaded one sends only fields with a dirty mark.
     */
    public byte[] serialize(boolean toLocal) throws IOException {
        byte[] ret;

        ObjectOutputStream dos = new ObjectOutputStream();
        DataOutputStream dos2 = new DataOutputStream(dos);

        boolean toInclude;
        // Example: an uploaded trip with only the name dirty, sent to the server, writes flags,
        // server id and name; the other fields carry only an absent marker.
        boolean uploadAll = !getFlag(FLAG_UPLOADED);

        Debug.debugWrite("Trip" + id + ".serialize > flags = " + getFlags());
        Debug.debugWrite("Trip" + id + ".serialize > dirtyflags = " + getDirtyFlags());

        try {
            // trip object
            dos.startObject((byte) 1); 
            // flags
            dos.addField();
            // The flags field is always present; the record id is not written because the store's
            // record number serves as id.
            dos2.writeInt(flags.getIntegerValue());
            // id - absent
            
            // serverID
            if (serverId > 0) {
                // A server id is written only when positive, so an unsent trip reads back with the
                // constructor's -1.
                Debug.debugWrite("Trip.serialize > serverid=" + serverId);
                dos.addField();
                dos2.writeInt(serverId);
            } else {
                dos.addField(false);
            }
            
            // timestamp
            toInclude = toLocal || uploadAll || dirtyFieldFlags.getFlag(Trip.FLAG_DIRTY_OTHER_FIELDS);
            // Each field writes a presence marker through addField and then its value only when
            // present; deserialize reads with nextFieldPresent in exactly this order, so adding,
            // removing or reordering a field needs the same change there.
            dos.addField(toInclude);
            if(toInclude) {
                Debug.debugWrite("Trip.serialize > timestamp=" + timestamp);
                dos2.writeInt(Serialization.serializeTime(timestamp));
            }
            
            // name
            toInclude = toLocal || uploadAll || dirtyFieldFlags.getFlag(Trip.FLAG_DIRTY_NAME);
            // Strings are also skipped when null, which deserialize reads back as an unset field.
            dos.addField(toInclude && name != null);
            if(toInclude && name != null) {
                Debug.debugWrite("Trip.serialize > name=" + name);
                dos2.writeUTF(name);
            }
            
            // summary
            toInclude = toLocal || uploadAll || dirtyFieldFlags.getFlag(Trip.FLAG_DIRTY_SUMMARY);
            dos.addField(summary != null && toInclude);
            if(summary != null && toInclude) {
                Debug.debugWrite("Trip.serialize > summary=" + summary);
                dos2.writeUTF(summary);
            }
            
            // activityID
            toInclude = toLocal || uploadAll || dirtyFieldFlags.getFlag(Trip.FLAG_DIRTY_OTHER_FIELDS);
            dos.addField(toInclude);
            if(toInclude) {
                // activity must be non-null whenever this field is included.
                Debug.debugWrite("Trip.serialize > activity=" + activity.getId());
                dos2.writeInt(activity.getId());
            }
                
            // totalDistance
            toInclude = toLocal || uploadAll || dirtyFieldFlags.getFlag(Trip.FLAG_DIRTY_OTHER_FIELDS);
            dos.addField(toInclude);
            if(toInclude) {
                Debug.debugWrite("Trip.serialize > totalDistance=" + totalDistance);
                dos2.writeInt(Serialization.serializeDistance(totalDistance));
            }
                
            // maxSpeed
            toInclude = toLocal || uploadAll || dirtyFieldFlags.getFlag(Trip.FLAG_DIRTY_OTHER_FIELDS);
            dos.addField(toInclude);
            if(toInclude) {
                Debug.debugWrite("Trip.serialize > maxSpeed=" + maxSpeed);
                dos2.writeInt(Serialization.serializeSpeed(maxSpeed));
            }
                
            // totalTime
            toInclude = toLocal || uploadAll || dirtyFieldFlags.getFlag(Trip.FLAG_DIRTY_OTHER_FIELDS);
            dos.addField(toInclude);
            if(toInclude) {
                Debug.debugWrite("Trip.serialize > totalTime=" + totalTime);
                dos2.writeInt(totalTime);
            }
                
            // restingTime
            toInclude = toLocal || uploadAll || dirtyFieldFlags.getFlag(Trip.FLAG_DIRTY_OTHER_FIELDS);
            dos.addField(toInclude);
            if(toInclude) {
                Debug.debugWrite("Trip.serialize > restingTime=" + getRestingTime());
                // Resting time includes any pending resting stretch, via getRestingTime.
                dos2.writeInt(getRestingTime());
            }
                
            // unaccountedTime
            toInclude = toLocal || uploadAll || dirtyFieldFlags.getFlag(Trip.FLAG_DIRTY_OTHER_FIELDS);
            dos.addField(toInclude);
            if(toInclude) {
                Debug.debugWrite("Trip.serialize > unccntTime=" + getUnaccountedTime());
                dos2.writeInt(getUnaccountedTime());
            }
                
            // elevationGain
            toInclude = toLocal || uploadAll || dirtyFieldFlags.getFlag(Trip.FLAG_DIRTY_OTHER_FIELDS);
            dos.addField(toInclude);
            if(toInclude) {
                Debug.debugWrite("Trip.serialize > elevationGain=" + elevationGain);
                // Elevations use the distance encoding, and deserialize casts the decoded value
                // back to int.
                dos2.writeInt(Serialization.serializeDistance(elevationGain));
            }
            
            // elevationLoss
            toInclude = toLocal || uploadAll || dirtyFieldFlags.getFlag(Trip.FLAG_DIRTY_OTHER_FIELDS);
            dos.addField(toInclude);
            if(toInclude) {
                Debug.debugWrite("Trip.serialize > elevationLoss=" + elevationLoss);
                dos2.writeInt(Serialization.serializeDistance(elevationLoss));
            }
            
            // calories
            toInclude = toLocal || uploadAll || dirtyFieldFlags.getFlag(Trip.FLAG_DIRTY_OTHER_FIELDS);
            dos.addField(toInclude);
            if(toInclude) {
                Debug.debugWrite("Trip.serialize > calories=" + calories);
                dos2.writeInt(calories);
            }
            
            // trailDesc
            toInclude = toLocal || uploadAll || dirtyFieldFlags.getFlag(Trip.FLAG_DIRTY_TO_TRAILHEAD);
            dos.addField(trailHead != null && toInclude);
            if (trailHead != null && toInclude) {
                Debug.debugWrite("Trip.serialize > trailHead=" + trailHead);
                dos2.writeUTF(trailHead);
            }

            // suggestedTrailId
            toInclude = toLocal || uploadAll || dirtyFieldFlags.getFlag(Trip.FLAG_DIRTY_OTHER_FIELDS);
            dos.addField(toInclude);
            if (toInclude) {
                // The suggested trail id is always written as -1; deserialize reads it and drops
                // it.
                dos2.writeInt(-1);
            }
            
            // description
            toInclude = toLocal || uploadAll || dirtyFieldFlags.getFlag(Trip.FLAG_DIRTY_DESCRIPTION_TEXT);
            dos.addField(description != null && toInclude);
            if (description != null && toInclude) {
                Debug.debugWrite("Trip.serialize > description=" + description);
                dos2.writeUTF(description);
            }
            
            // trailHeadLatitude
            toInclude = toLocal || uploadAll || dirtyFieldFlags.getFlag(Trip.FLAG_DIRTY_TRAILHEAD_LAT);
            // Trailhead coordinates are written only when both are non-zero, see
            // hasTrailheadPositionData.
            dos.addField(hasTrailheadPositionData() && toInclude);
            if (hasTrailheadPositionData() && toInclude) {
                Debug.debugWrite("Trip.serialize > trailHeadLatitude=" + trailHeadLatitude);
                dos2.writeInt(Serialization.serializeCoordinate(trailHeadLatitude));
            }
            
            // trailHeadLongitude
            toInclude = toLocal || uploadAll || dirtyFieldFlags.getFlag(Trip.FLAG_DIRTY_TRAILHEAD_LONG);
            dos.addField(hasTrailheadPositionData() && toInclude);
            if (hasTrailheadPositionData() && toInclude) {
                Debug.debugWrite("Trip.serialize > trailHeadLongitude=" + trailHeadLongitude);
                dos2.writeInt(Serialization.serializeCoordinate(trailHeadLongitude));
            }
            
            // serverOwnerId
            toInclude = toLocal || uploadAll;
            // The owner id is sent only when writing locally or uploading in full, and never when
            // it is -1.
            dos.addField(serverOwnerId != -1 && toInclude);
            if (serverOwnerId != -1 && toInclude) {
                Debug.debugWrite("Trip.serialize > serverOwnerId=" + serverOwnerId);
                dos2.writeInt(serverOwnerId);
            }
            
            // animalName
            toInclude = toLocal || uploadAll || dirtyFieldFlags.getFlag(Trip.FLAG_DIRTY_OTHER_FIELDS);
            dos.addField(animalName != null && toInclude);
            if (animalName != null && toInclude) {
                Debug.debugWrite("Trip.serialize > animalName=" + animalName);
                dos2.writeUTF(animalName);
            }

            // last field
            if (toLocal) {
                // A local-only trailing field; deserialize reads it only when isLocal is true, so
                // the two sides must agree on the flag.
                dos.addField();
                dos2.writeInt(Serialization.serializeDistance(activeDistance));
            }
            
            // end object
            dos.endObject();
            
            // Tracks follow the trip object, each as its own object; deserialize tells them from
            // points by their leading type byte.
            for(int i = 0; i < tracks.size(); i++) {
                Track currentTrack = (Track)tracks.elementAt(i);
                serializedTrack = currentTrack.serialize(toLocal);
                dos2.write(serializedTrack);
            }

            Debug.debugWrite("Trip:: pointsSize= " + points.size());
            for(int i = 0; i < points.size(); i++) {
                PointOfInterest poi = (PointOfInterest)points.elementAt(i);
                // Uploads skip points that have media but no server id yet; local saves keep every
                // point.
                if(poi.getServerId() != Trip.UNINITIALIZED || poi.getMedia() == null || toLocal) {
                    dos2.write(poi.serialize(toLocal));
                }
            }
            
            // trip source
            byte[] tripSourcebytes=serializeTripSource();
            // The trip-source object is written last, after all tracks and points.
            dos2.write(tripSourcebytes);
        }
        finally
        {
            try
            {
            	
            	dos2.close();
            	dos.close();
            }
            catch(IOException ioe)
            {
            	Debug.debugWrite("T::S Error closing output stream: " + ioe);
            }
        }

        // Released so the last track's bytes are not kept alive between calls.
        serializedTrack = null;
        ret = dos.toByteArray();
        return ret;
    }
    
	/**
	 * Builds a type 9 object with app name, carrier, device and manufacturer, each marked absent
	 * when the platform returns null.
	 */
	private byte[] serializeTripSource() throws IOException {
		ObjectOutputStream dos = new ObjectOutputStream();
        DataOutputStream dos2 = new DataOutputStream(dos);
        dos.startObject((byte) 9);

        // app name
        String appType = Application.getInstance().getName();
        
        Debug.debugWrite("Trip:: TYPE_TRIP_SOURCE=" + appType);
        
        dos.addField(appType != null);
        if(appType != null) dos2.writeUTF(appType);

        // carrier
        String carrier = Application.getPlatformProvider().getCarrier();
        Debug.debugWrite("Trip:: carrier=" + carrier);
        dos.addField(carrier != null);
        if(carrier != null) dos2.writeUTF(carrier);

        // device
        String device = Application.getPlatformProvider().getDeviceName();
        Debug.debugWrite("Trip:: device=" + device);
        dos.addField(device != null);
        if(device != null) dos2.writeUTF(device);

        // manufacturer
        String man = Application.getPlatformProvider().getManufacturerName();
        Debug.debugWrite("Trip:: man=" + man);
        dos.addField(man != null);
        if(man != null) dos2.writeUTF(man);
        
        dos.endObject();
        return dos.toByteArray();
	}

    /**
     * @return True if both latitude and longitude for trailhead are not 0, false otherwise
     */
    private boolean hasTrailheadPositionData() {
        // A coordinate of exactly 0 counts as missing, so a trailhead on the equator or prime
        // meridian is neither serialized nor restored.
        return trailHeadLatitude != 0 && trailHeadLongitude != 0;
    }

    /**
     * Reads a full trip, with tracks and points.
     */
    public static Trip deserialize(boolean isLocal, byte[] ba) throws IOException {
    	
        return deserialize(isLocal, ba, false);
    }
    
    public static Trip deserialize(boolean isLocal, byte[] ba, boolean metadataOnly) throws IOException {
    	new Trip();
        PositionalInputStream dis2 = new PositionalInputStream(ba);
        ObjectInputStream dis = new ObjectInputStream(dis2);
        Trip result = null;
        
        try {
			// The stream must open with a type 1 object; verifyType checks that before the fields
			// are read.
			Serialization.verifyType(dis, 1);
			result = deserialize(dis, metadataOnly, isLocal);	
        	
        } finally {
                try {
                        dis.close();
                        dis2.close();
                } catch (IOException ioe) {
                        Debug.debugWrite("T::DS Error closing input stream: " + ioe);
                }
        }
    	return result;
    }
    
    /**
     * Reads the trip fields in serialize's order, then, unless metadataOnly, tracks and points
     * until a known type other than track or point appears, then recomputes derived statistics.
     */
    public static Trip deserialize(ObjectInputStream dis, boolean metadataOnly, boolean isLocal) throws IOException, OutOfMemoryError {
    	Trip result = new Trip();
    	dis.startReadingObject();
		
		if(dis.nextFieldPresent()){
			// Flags are restored first; a stored owner id read later re-derives
			// FLAG_OWNED_BY_ANONYMOUS and overrides that stored bit.
			result.setFlags(dis.readInt());
		}
        if(dis.nextFieldPresent()){
			result.setServerId(dis.readInt());
		} 
        if(dis.nextFieldPresent()){
			result.setTimeStamp(Serialization.deserializeTime(dis.readInt()));
		} 
        if(dis.nextFieldPresent()){
			result.setName(dis.readUTF());
		}
        if(dis.nextFieldPresent()){
			result.setSummary(dis.readUTF());
		}
        // When no activity id was stored, the trip gets activity 26.
        int activityId = 26; // default activity id
        if(dis.nextFieldPresent()){
        	activityId = dis.readInt();
        	}
        	
        result.setActivity(ActivityManager.getActivityById(activityId));
        
        if(dis.nextFieldPresent()){
        	result.setTotalDistance(Serialization.deserializeDistance(dis.readInt()));
        }
        if(dis.nextFieldPresent()){
        	result.setMaxSpeed(Serialization.deserializeSpeed(dis.readInt()));
        }
        if(dis.nextFieldPresent()){
        	result.setTotalTime(dis.readInt());
        }
        if(dis.nextFieldPresent()){
        	result.setRestingTime(dis.readInt());
        }
        if(dis.nextFieldPresent()){
        	result.setUnaccountedTime(dis.readInt());
        }
        if(dis.nextFieldPresent()){
        	result.setElevationGain((int)Serialization.deserializeDistance(dis.readInt()));
        }
        if(dis.nextFieldPresent()){
        	result.setElevationLoss((int)Serialization.deserializeDistance(dis.readInt()));
        }
        if(dis.nextFieldPresent()){
        	result.setCalories(dis.readInt());
        }
        if(dis.nextFieldPresent()){
        	result.setTrailHead(dis.readUTF());
        }
        if(dis.nextFieldPresent()){
        	// The suggested trail id is read only to advance past it.
        	dis.readInt();
        }
        if(dis.nextFieldPresent()){
        	result.setDescription(dis.readUTF());
        }
        if(dis.nextFieldPresent()){
        	result.setTrailHeadLatitude(Serialization.deserializeCoordinate(dis.readInt()));
        }
        if(dis.nextFieldPresent()){
        	result.setTrailHeadLongitude(Serialization.deserializeCoordinate(dis.readInt()));
        }
        if(dis.nextFieldPresent()){ 
        	result.setServerOwnerId(dis.readInt());
        }
        if(dis.nextFieldPresent()){
        	result.setAnimalName(dis.readUTF());
        }
        // The trailing active-distance field exists only in local records, which serialize writes
        // with toLocal.
        if(isLocal && dis.nextFieldPresent()){
        	result.setActiveDistance(Serialization.deserializeDistance(dis.readInt()));
        }
        
        dis.doneReadingObject();
        if(!metadataOnly) {
        	boolean done = false;
	        // read tracks and points
	        while(!done) {
	            int nextType = dis.peek();
	            if(nextType == 2) {
	                // peek only looks at the type byte; read consumes it before the object itself
	                // is parsed.
	                dis.read();
	                Track track = Track.deserialize(dis, isLocal);
	                result.addTrack(track);
	                // Each track read becomes current, so the last track read ends up as
	                // currentTrack.
	                result.currentTrack = track;
	            } else if(nextType == 4) {
	                dis.read();
	                PointOfInterest poi = PointOfInterest.deserialize(dis, isLocal);
	                if ( poi.getMedia() != null )
	                	result.incrementMediaCount();
	                result.points.addElement(poi);
	            } else if( !Serialization.isKnownType(nextType) ) {
	                // Objects of unknown type are skipped, so records containing newer object
	                // types still load.
	                dis.skipObject();
	            } else {
	            	// Any known type that is not a track or point, such as the trip-source object,
	            	// ends the loop.
	            	done = true;
	            }
            Util.checkForLowMemory();
	        }
            Track.postDeserialization();
            // Relative stats overwrite stored per-position distances and times, and calories are
            // recomputed from the tracks.
            result.calculateRelativeStats();
            result.calculateCalories();
	       
        }
        // If deserialization occurs from server trip's active distance and active time
        // will be derived from its tracks. If occurs from local storage, active time
        // and distance would be obtained from db.
        if(!isLocal){
            // Server records carry no active distance, so it and active time are summed from the
            // tracks; local records keep their stored values.
            result.deriveActiveDistanceAndTimeFromTracks();
        }
        // Active time is then raised to total minus resting minus unaccounted if that is larger.
        result.calculateActiveTime();
        
        // Lets getFullTrip know the trip must be reloaded before its tracks and points are used.
        result.metadataOnly = metadataOnly;
  
        return result;
    
    }
    
    /**
     * Runs the garbage collector when the low memory workaround is enabled.
     */
    public static void postDeserialization(){
        if(ConfigurationManager.Bugs.lowMemory.get()){
            System.gc();
        }
        
    }
    
    /**
     * Set the local id and timestamp given a string in the format <local trip id>|<timestamp>
     * or, in the old format, only <timestamp>
     * this string is stored in RMS - see getIdAndTimeStamp for specifics
     * @param idString
     */
    
    public void setIdAndTimeStamp(String idString, int tripIndexId) {
       
        // New-format example: "42|5000" gives id 42 and timestamp 5000; the old format "5000"
        // takes the id from tripIndexId.
        int indx1=idString.indexOf('|');
        if(indx1!=-1){//We use the new format
            try{
                id=Integer.parseInt(idString.substring(0, indx1));
                long t=Long.parseLong(idString.substring(indx1+1));
                setTimeStamp(t);
            }
            catch(NumberFormatException nfe){
                // A bad number sets the timestamp to now; in the new format the id stays unchanged
                // if its part fails to parse.
                setTimeStamp(System.currentTimeMillis());
                Debug.debugWrite("Trip setIdAndTimeStamp new format nfex"+nfe.toString(), false);
                
            }
        }
        else{//We use the old format cause the index is only timestamp
            try{
                id=tripIndexId;
                long t=Long.parseLong(idString);
                setTimeStamp(t);
            }
            catch(NumberFormatException nfe){
                setTimeStamp(System.currentTimeMillis());
                Debug.debugWrite("Trip setIdAndTimeStamp old format nfex"+nfe.toString(), false);
            }
        }
   }
  /**
     * Gets a byte array representation used for RMS indexing <br>
     * The format of the string used for indexing is <local trip id>|<timestamp>
     * @return trip byte array 
     */
    public byte[] getIdAndTimeStamp(){
       // Example: id 7 and timestamp 5000 give the bytes of "7|5000", in the platform's default
       // encoding.
       String tripIndexStringId=(new Integer(id)).toString()+"|"+(new Long(timestamp)).toString();
       return tripIndexStringId.getBytes();
       
   }
    
    private boolean metadataOnly;
	public void setMetadataOnly(boolean metadataOnly) {
		this.metadataOnly = metadataOnly;
	}
	
	public boolean isMetaDataOnly() {
		return metadataOnly;
	}

	public AdvancedVector getPoints() {
		return points;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

    public void setDescription(String description, boolean isDirty) {
        setDescription(description);
        dirtyFieldFlags.setFlag(FLAG_DIRTY_DESCRIPTION_TEXT, isDirty);
    }

	public String getTrailHead() {
		return trailHead;
	}

	public void setTrailHead(String suggestedTrail) {
		this.trailHead = suggestedTrail;
	}

    public void setTrailHead(String suggestedTrail, boolean isDirty) {
        setTrailHead(suggestedTrail);
        dirtyFieldFlags.setFlag(FLAG_DIRTY_TO_TRAILHEAD, isDirty);
    }

	public double getTrailHeadLatitude() {
		return trailHeadLatitude;
	}

	public void setTrailHeadLatitude(double trailHeadLatitude) {
		this.trailHeadLatitude = trailHeadLatitude;
	}

    public void setTrailHeadLatitude(double trailHeadLatitude, boolean isDirty) {
        setTrailHeadLatitude(trailHeadLatitude);
        dirtyFieldFlags.setFlag(FLAG_DIRTY_TRAILHEAD_LAT, isDirty);
    }

	public double getTrailHeadLongitude() {
		return trailHeadLongitude;
	}

	public void setTrailHeadLongitude(double trailHeadLongitude) {
		this.trailHeadLongitude = trailHeadLongitude;
	}
	
    public void setTrailHeadLongitude(double trailHeadLongitude, boolean isDirty) {
        setTrailHeadLongitude(trailHeadLongitude);
        dirtyFieldFlags.setFlag(FLAG_DIRTY_TRAILHEAD_LONG, isDirty);
    }
	
	/**
	 * True when at least one track has nav points; the scan stops at the first hit.
	 */
	public boolean hasNavPoints()
	{
		Vector navPoints = null;
		boolean hasNavPoints = false;
		
		// check all the tracks to see if there are any nav points
		for(int i = 0; i < this.tracks.size(); i++)
		{
			Track track = (Track)this.tracks.elementAt(i);
			
			// if we already found a nav point we are good, otherwise keep looking
			if(!hasNavPoints)
			{
				navPoints = track.getNavPoints();
				if(navPoints.size() > 0) hasNavPoints = true;
				
			}
			else
			{
				break;
			}
		}
		
		return hasNavPoints;

	}
	
	/**
	 * Treats the available nav points of all tracks as one list. Example: tracks with 3 and 2
	 * points map index 4 to element 1 of the second track; an index past the end returns null.
	 */
	public GpsPosition getNavPointAtIndex(int navPointIndex){
		// loop through all the tracks and return the corresponding point
		GpsPosition navPoint = null;
		Vector navPointVector = null;
		int currentNavPointIndex = 0;
		// check all the tracks to see if there are any nav points
		for(int i = 0; i < this.tracks.size(); i++)
		{
			Track track = (Track)this.tracks.elementAt(i);
			navPointVector = track.getAvailableNavPoints();
			
			// does the current index fall within the scope of one of the np
			if(navPointIndex < navPointVector.size() + currentNavPointIndex)
			{
				navPoint = (GpsPosition)navPointVector.elementAt(navPointIndex - currentNavPointIndex);
				break;
			}
			
			// add to the current navPoint index
			currentNavPointIndex = currentNavPointIndex + navPointVector.size();
		}
		
		return navPoint;
	}
	
	/**
	 * Returns the first track whose available nav points contain this position, or null for a null
	 * or unmatched point.
	 */
	public Track getTrackOfNavPoint(GpsPosition navPoint)
	{
		Track validParentTrack = null;

		// if the nav point is null then return null
		if(navPoint != null)
		{
			for(int i = 0; i < tracks.size(); i++) {
				Track track = (Track)tracks.elementAt(i) ;
				Vector tempNavPoints = track.getAvailableNavPoints();
            
				if(tempNavPoints.contains(navPoint))
				{
					validParentTrack = track;
					break;
				}
			}
		}
    	
		return validParentTrack;
	}
	
	
	/**
	 * A trip is empty only when no track has a position and there are no points.
	 */
	public boolean isTripEmpty()
	{
		boolean isTripEmpty = true;
		Track track;

		// check the tracks, if we come away empty then check the pois
		
		for(int i = 0; i < tracks.size(); i++)
		{
			track = (Track)tracks.elementAt(i);
			Vector trackPositions = track.getPositions();
			
			if(trackPositions.size() > 0) {
				isTripEmpty = false;
				break;
			}
		}
		
		if(isTripEmpty && points.size() > 0) isTripEmpty = false;
		
		return isTripEmpty;
	}

	/**
	 * gets the next id that the point would have for uniqueness
	 * based on the other points as well
	 */
	public int getNextPointId()
	{
		// loop through each poi and check for poi without media
		int value = 0;
		
		for(int i = 0; i < points.size(); i++)
		{
			PointOfInterest poi = (PointOfInterest)points.elementAt(i);
			
			// if media is not null then skip over the value
			if(poi.getMedia() == null)
			{
				value++;
			}
		}
		
		// Example: three points without media, plus any number with media, give 4.
		return value + 1;
	}
	
	/**
	 * gets the next id that the point would have for uniqueness
	 * based on the other points of the same type
	 */
	public int getNextPointId(int pointType)
	{
		// loop through each poi and check for poi without media
		int value = 0;
		
		for(int i = 0; i < points.size(); i++)
		{
			PointOfInterest poi = (PointOfInterest)points.elementAt(i);
			
			// count all Points with no Media and the same PointType
			if(poi.getMedia() == null && poi.getType() == pointType)
			{
				value++;
			}
		}
		
		// Counts only media-free points of the given type. Example: two such waypoints give 3.
		int nextMediaId = value + 1; 
		Debug.debugWrite("Trip.getNextMediaId=" + nextMediaId);
		
		return nextMediaId;
	}
	
	/**
	 * get the next media id based on the number of media items
	 * of this type.  So for two pictures there are: one, two...
	 * @param mediaType
	 * @return the next media id
	 */
	public int getNextMediaId(String mediaType)
	{
		int value = 0;
		
		for(int i = 0; i < points.size(); i++)
		{
			PointOfInterest poi = (PointOfInterest)points.elementAt(i);
			
			// if this poi has media and the media type 
			// is the same then increment the counter
			if( poi.getMedia() != null &&
				 poi.getMedia().getType().equals(mediaType)
			 )
			{
				value++;
			}
		}
		
		// Example: two points with media of this type give 3, whatever other media exist.
		return value + 1;
	}
	
	public void setStartEndNavPoints()
	{
		for(int i = 0; i < tracks.size(); i++) {
			final Track track = (Track)tracks.elementAt(i);
			// Each track sets its own start and end nav points.
			track.setStartEndNavPoints();
		}
	}
	
	public long getTripStartTimeFromPositions()
	{
		// Falls back to now when there is no first track or the first track has no positions;
		// otherwise uses the first position's system timestamp.
		long tripStartTime = System.currentTimeMillis();
		
		GpsPosition firstPosition = null;
		
		if(tracks.size() > 0)
		{
			Track firstTrack = (Track)tracks.elementAt(0);
			
			if(firstTrack != null)
			{
				if(firstTrack.getPositions().size() > 0)
				{
					firstPosition = (GpsPosition)firstTrack.getPositions().elementAt(0);
					
					if(firstPosition != null)
					{
						tripStartTime = firstPosition.getGpsFixData().getSystemTimestamp();
					}				
				}
			}
		}

		return tripStartTime;
	}

    /**
     * Runnable that saves the enclosing trip through TripManager and reports the outcome to an
     * optional listener.
     */
    class TripSaveThread implements Runnable {

        /**
         * Captures the enclosing trip so the save runs against the same object the caller used.
         */
        private final Trip trip = Trip.this;
        private TripSaveListener listener;

        public TripSaveThread(TripSaveListener listener) {
            this.listener = listener;
        }
        public void run() {
            try {
                TripManager.getInstance().saveTrip(trip);
            }
            catch (Exception e) {
                // Only Exceptions are reported as failures; an Error thrown by the save ends the
                // thread without calling the listener.
                if(listener != null)
                    listener.saveFailed();
                return;
            }
            if(listener != null) listener.saveComplete();
        }
    }
	
	/**
	 * Lists name, description, record id, total time, total distance and max speed, one per line.
	 */
	public String toString(){
    	StringBuffer b = new StringBuffer();
    	b.append("Name:");
    	b.append(getName());
    	b.append("\n");
    	b.append("Desc:");
    	b.append(getDescription());
    	b.append("\n");
    	b.append("ID:");
    	b.append(getId());
    	b.append("\n");    	
    	b.append("Total Time:");
    	b.append(getTotalTime());
    	b.append("\n");
    	b.append("Total Distance:");
    	b.append(getTotalDistance());
    	b.append("\n");
    	b.append("Speed:");
    	b.append(getMaxSpeed());
    	b.append("\n");
    	return b.toString();
	}
}
