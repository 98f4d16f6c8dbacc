package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.network.Serializable;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.Flags;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.outdoors.gpsapp.util.ActivityFactors;
import com.welvavex.outdoors.gpsapp.util.DPPolylineReducer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Class for track data.
 */
public class Track implements Serializable, NameDesc {
	// last track built by deserialize
	private static Track track;

	private Activity activity;

	// identifies the track locally
	private int id = -1;

	// identifies the track on the server
	private int server_id = -1;
	
	private String name;
	private String description;
	private boolean isPaused;
	protected double trackDistance;
	private int pausedTime;
	private int trackTimer;
	protected int totalTime;
	private int activeTime;
	private int restingTime;
	private int currentRestingTime;
	private int unaccountedTime;
	private long trackStartTime;
	private int calories;
	private long pauseStartTime;
	private int lastSavedPositionIdx = -1;
	private double trackActiveDistance;
	private boolean toDelete = false; // set to true when we mark a server side track
								// for delete locally
	
	private boolean deletedOnWeb = false; // true when we detect that user deleted the track
								// (or when we accept the server delete)
	private boolean gpsdataChanged = false;
	
	private byte[] serializedPosition;
	private boolean trackStopped;
	private double maxSpeed;

	private Vector positions = new Vector();
	private Vector navPoints = new Vector();
	private Vector pseudoNavPoints = new Vector();

	private boolean pointReductionApplied;

	public static final int UNINITIALIZED = -1;
	
	public static final int FLAG_DIRTY_NAME = 0;
	public static final int FLAG_DIRTY_DESCRIPTION = 1;
	public static final int FLAG_DIRTY_DISTANCE = 2;
	public static final int FLAG_DIRTY_TOTAL_TIME = 3;
	public static final int FLAG_DIRTY_CALS = 4;
	public static final int FLAG_DIRTY_POINTS = 5;

	private static final int PSEUDO_NAV_POINTS_ZOOM_LEVEL = 11;

	private Flags dirty_flags = new Flags();

	/**
	 * Default constructor.
	 */
	public Track() {
	}

	/**
	 * Initializes the track with the current activity and sets all the
	 * dirty flags.
	 *
	 * @param activity current
	 */
	public Track(final Activity activity) {
		this();
		this.activity = activity;
		// All flags are set, so every field and the points of a new track count as dirty.
		dirty_flags = new Flags(Integer.MAX_VALUE);
	}

	/**
	 * Sets the track known for deletion.
	 *
	 * @param toDelete if set to true the track should be deleted
	 */
	public void setToDelete(final boolean toDelete) {
		this.toDelete = toDelete;
		// A track with no server id has nothing on the server, so it counts as already deleted
		// there.
		if (toDelete && server_id == UNINITIALIZED) {
			deletedOnWeb = true;
		}
	}

	/**
	 * Returns flag that indicates this track should be deleted.
	 *
	 * @return boolean toDelete
	 */
	public boolean isToDelete() {
		return toDelete;
	}

	/**
	 * Returns whether or not this track has been deleted on the server.
	 *
	 * @return true if deleted on the server
	 */
	public boolean isDeletedOnWeb() {
		return deletedOnWeb;
	}
	
	public boolean isGpsDataChanged() {
		return gpsdataChanged;
	}
	
	public void setGpsDataChanged(boolean gpsdataChanged) {
		this.gpsdataChanged = gpsdataChanged;
	}

	/**
	 * Add one position to track.
	 * @param position
	 * @param isNewPosition
	 */
	public void addPosition(final GpsPosition position, final boolean isNewPosition) {

		addPosition(position, true, isNewPosition);
	}

	/**
	 * Add one position to track.
	 * @param position
	 * @param updateZoomLevels
	 * @param isNewPosition
	 */
	public void addPosition(
			final GpsPosition position,
			final boolean updateZoomLevels,
			final boolean isNewPosition) {

		positions.addElement(position);
		if (isNewPosition) {
			dirty_flags.setFlag(FLAG_DIRTY_POINTS, true);
		}

		if (position.isNavPoint()) {
			navPoints.addElement(position);
		}
		
		if (position.getGpsFixData().getSpeed() > maxSpeed) {
			maxSpeed = position.getGpsFixData().getSpeed();
		}

		// Zoom levels are refreshed at every 100th position, counted on the full list size.
		if (updateZoomLevels && positions.size() % 100 == 0) {
			setZoomLevels();
		}
	}

	/**
	 * Update the zoom levels in a new thread so the main thread doesn't get
	 * interrupted while running the Douglas Peucker algorithm (heavy CPU use)
	 */
	public void setZoomLevels() {
		// The thread works on a copy of the list, so positions added later do not change the
		// vector it walks. The position objects themselves are shared. Each call starts a new
		// thread.
		final Vector dpPoints = new Vector();
		for (int i = 0; i < positions.size(); i++) {
			dpPoints.addElement(positions.elementAt(i));
		}
		new Thread() {
			public void run(){
				if (dpPoints.size() > 0) {
					DPPolylineReducer encoder = new DPPolylineReducer();
			        encoder.setZoomLevel(dpPoints);
				}
			}
		}.start();
	}

	/**
	 * Updates track distance.
	 *
	 * @param newDistance double in meters
	 */
	public void updateDistance(final double newDistance) {
		trackDistance += newDistance;
		// Zero or negative distance still changes the total but does not mark it dirty.
		if (newDistance > 0) {
			dirty_flags.setFlag(FLAG_DIRTY_DISTANCE, true);
		}
	}

	/**
	 * Updates active distance, to be used for calculations of calories/average speed
	 * @param newActiveDistance double in meters
	 */
	public void updateActiveDistance(final double newActiveDistance) {
		trackActiveDistance += newActiveDistance;
	}
	
	/**
	 * Replaces the redundant point among the last two positions with the
	 * passed in track position.
	 *
	 * @param redundantPosition position to put in place of the redundant one
	 * @return system timestamp of the position before the replaced one, or -1
	 */
	public long updateRedundantPoint(final GpsPosition redundantPosition) {
		GpsPosition prevPosition = null;
		GpsPosition position2 = null;

		// An empty list makes lastElement throw NoSuchElementException, and -1 is returned. A lone
		// type 5 position is still replaced, but the lookup of its predecessor throws, is caught,
		// and -1 is returned.
		try {
			// find redundant track position
			GpsPosition lastElement = (GpsPosition) positions.lastElement();
			if (positions.size() >= 2) {
				position2 = (GpsPosition) positions.elementAt(positions.size() - 2);
			}

			// Type 5 marks the position to replace. The last position is checked before the
			// second-to-last. The replacement is always appended at the end, not put into the
			// removed slot.
			if (lastElement != null && lastElement.getType() == GpsPosition.TYPE_REDUNDANT) {

				GpsPosition tempPosition = lastElement;
				positions.removeElement(tempPosition);

				positions.addElement(redundantPosition);

				// After removing the last position and appending, size-2 is the position that came
				// before the removed one.
				prevPosition = (GpsPosition) positions.elementAt(positions.size() - 2);
			} else if (position2 != null && position2.getType() == GpsPosition.TYPE_REDUNDANT) {
				GpsPosition tempPosition = position2;
				positions.removeElement(tempPosition);

				positions.addElement(redundantPosition);

				// After removing the second-to-last and appending, the old last sits at size-2.
				// The one before the removed position is therefore at size-3.
				prevPosition = (GpsPosition) positions.elementAt(positions.size() - 3);
			}
		} catch (NoSuchElementException nex) {
			// no positions yet
		} catch (Throwable t) {
			Debug.debugWrite("TRA::URP caught: " + t.toString());
		}
		return (prevPosition != null ? prevPosition.getGpsFixData().getSystemTimestamp() : -1);
	}

	/**
	 * Updates track times.
	 *
	 * @param positionType the type of position
	 * @param timeDifference the time difference
	 */
	public void updateTrackTimeValues(final int positionType,
			final long timeDifference) {
		// Type 1 adds to active time, 2 to resting and 4 to unaccounted; other types are ignored.
		// The compound assignment narrows the long difference into the int fields.
		switch (positionType) {
			case GpsPosition.TYPE_ACTIVE:
				activeTime += timeDifference;
				break;
			case GpsPosition.TYPE_RESTING:
				restingTime += timeDifference;
				// Clears currentRestingTime, which getRestingTime adds on top of restingTime.
				currentRestingTime = 0;
	            break;
			case GpsPosition.TYPE_UNACCOUNTED:
				unaccountedTime += timeDifference;
				break;
			default:
				//do nothing
        	}
	}

	/**
	 * Called on start up time tracking.
	 *
	 * @param time long system time
	 */
	public void start(final long time) {
		trackStartTime = time;
		// reset clears the totals and the stopped state. Positions, calories and pausedTime are
		// left as they are.
		reset();
	}

	/**
	 * Starts the track if it hasn't been started yet.
	 *
	 * @param time long system time
	 */
	public void continueRecording(long time) {
		if (!isStarted()) {
			start(time);
		}
	}

	/**
	 * @return whether or not the track's execution has been started
	 */
	public boolean isStarted() {
		// A start time of 0 or less counts as not started, so continueRecording will call start
		// again.
		return trackStartTime > 0;
	}
	
	/**
	 * Pause the track timer.
	 */
	public void pause(){
		isPaused = true;
		pauseStartTime = System.currentTimeMillis() - pausedTime * 1000L;
	}

	/**
	 * Resume from pause, only change totalTime in calculateTotalTime.
	 */
	public void resume(){
		isPaused = false;
		pauseStartTime = 0;
	}
	
	/**
	 * Updates track times.
	 *
	 * @param systemTime current system time
	 */
	public void updateTrackTime(final long systemTime) {
		// Milliseconds since start become whole seconds; 125,400 ms gives 125.
		trackTimer = (int) ((systemTime - trackStartTime) / 1000);

		if (isPaused) {
			// pausedTime covers all pauses so far, counted from pauseStartTime, which pause sets
			// back by the earlier paused time. Resume leaves its last value in place.
			pausedTime = (int) ((systemTime - pauseStartTime) / 1000);
		}
	}
	
	/**
	 * Stops the track.
	 */
	public void stop() {
		try {
			// Once stopped, calculateTotalTime no longer changes totalTime.
			trackStopped = true;
		} catch (Throwable e) {
			//ignore
		}
	}

	/**
     * Reset the track totals.
     */
    private void reset() {
    	activeTime = 0;
    	currentRestingTime = 0;
    	restingTime = 0;
    	trackStopped = false;
    	trackActiveDistance = 0.0;
    	trackDistance = 0.0;
    	dirty_flags.setFlag(FLAG_DIRTY_DISTANCE, true);
    	totalTime = 0;
    	dirty_flags.setFlag(FLAG_DIRTY_TOTAL_TIME, true);
    	unaccountedTime = 0;
	}

	/**
	 * Scan all positions to find the geographical extent of the
	 * track.
	 *
	 * @return the extents, or null if no position has position data
	 */
	public GeoRegion getExtents() {
		boolean unassignedPosition = true;
		boolean foundOnePosition = false;
		GeoRegion extents = null;
		double southLimit = 0.0;
		double northLimit = 0.0;
		double westLimit = 0.0;
		double eastLimit = 0.0;
		GpsPosition position = null;
		GpsFixData fix = null;

		for (int i = 0; i < positions.size(); i++) {
			position = (GpsPosition) positions.elementAt(i);
			// Positions without position data are skipped. The first valid one seeds all four
			// limits.
			if (position != null && position.hasPositionData()) {
				fix = position.getGpsFixData();

				if (unassignedPosition) {
					southLimit = fix.getLatitude();
					northLimit = fix.getLatitude();
					westLimit = fix.getLongitude();
					eastLimit = fix.getLongitude();
					unassignedPosition = false;
				} else {
					if (fix.getLatitude() < southLimit) {
						southLimit = fix.getLatitude();
					}
					if (fix.getLatitude() > northLimit) {
						northLimit = fix.getLatitude();
					}
					if (fix.getLongitude() < westLimit) {
						westLimit = fix.getLongitude();
					}
					if (fix.getLongitude() > eastLimit) {
						eastLimit = fix.getLongitude();
					}
				}
				foundOnePosition = true;
			}
		}

		// if we found at least one position, return the extents.
		if (foundOnePosition) {
			extents = new GeoRegion(northLimit, southLimit, eastLimit, westLimit);
		}

		return extents;
	}

	/**
	 * Retrieves local track identifier.
	 *
	 * @return
	 */
	public final int getId() {
		return id;
	}

	/**
	 * Sets the local track identifier.
	 *
	 * @param id
	 */
	public final void setId(final int id) {
		this.id = id;
	}

	/**
	 * Returns a given dirty flag.
	 *
	 * @param flag
	 * @return true if the flag is set, false otherwise
	 */
	public boolean getDirtyFlag(final int flag) {
		return dirty_flags.getFlag(flag);
	}

	/**
	 * Sets a dirty flag.
	 *
	 * @param flag
	 * @param status
	 */
	public void setDirtyFlag(final int flag, final boolean status) {
		dirty_flags.setFlag(flag, status);
	}

	/**
	 * Sets all the dirty flags at once from the given value.
	 *
	 * @param flags
	 */
	public void setDirtyFlags(final int flags) {
		dirty_flags = new Flags(flags);
	}

	/**
	 * Returns value of all flags.
	 *
	 * @return
	 */
	public int getDirtyFlags() {
		return dirty_flags.getIntegerValue();
	}

	/**
	 * @return the server ID of the track (the ID the server assigned
	 * to the track for keeping the local and remote tracks in sync)
	 */
	public int getServerId() {
		return server_id;
	}

	/**
	 * @param server_id the server ID of the track (the ID the server assigned
     * to the track for keeping the local and remote tracks in sync)
	 */
	public void setServerId(final int server_id) {
		this.server_id = server_id;
	}

	/**
	 * Retrieves the track name.
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * Sets the track name.
	 *
	 * @param name
	 */
	@Override
	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * Sets the track name.
	 *
	 * @param name
	 * @param dirty
	 */
	public void setName(final String name, final boolean dirty) {
		setName(name);
		dirty_flags.setFlag(FLAG_DIRTY_NAME, dirty);
	}

	/**
	 * Returns the description.
	 * @return String
	 */
	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the description for this track.
	 * @param description String
	 */
	@Override
	public void setDescription(final String description) {
		this.description = description;
	}

	/**
	 * Sets the description.
	 *
	 * @param description
	 * @param dirty
	 */
	public void setDescription(final String description, final boolean dirty) {
		setDescription(description);
		dirty_flags.setFlag(FLAG_DIRTY_DESCRIPTION, dirty);
	}

	/**
	 * Retrieves the total time.
	 * @return total time in seconds
	 */
	public int getTotalTime() {
		return totalTime;
	}

	/**
	 * Sets the total track time.
	 *
	 * @param time
	 */
	public void setTotalTime(final int time) {
		totalTime = time;
	}

	/**
	 * Calculates total positive time between start time and end time
	 * minus the paused time.
	 */
	public void calculateTotalTime() {
		int newTotalTime;
		// While paused, stopped or not started, totalTime stays frozen. Otherwise it is elapsed
		// seconds minus pausedTime.
		if (trackStartTime > 0 && !trackStopped && !isPaused) {
			newTotalTime = trackTimer - pausedTime;
			if (totalTime != newTotalTime) {
				dirty_flags.setFlag(FLAG_DIRTY_TOTAL_TIME, true);
			}
			totalTime = newTotalTime;
		}
	}

	/**
	 * Retrieves the active time.
	 *
	 * @return active time in seconds
	 */
	public int getActiveTime() {
		return activeTime;
	}

	public void setActiveTime(final int time) {
		activeTime = time;
	}

	/**
	 * Calculates active time with a quick check to make sure it
	 * doesn't go down in value.
	 */
	public void calculateActiveTime() {
		int newActiveTime = getTotalTime() - getRestingTime() - getUnaccountedTime();
		// Active time never decreases here, even when resting or unaccounted time grows.
		activeTime = (newActiveTime > activeTime ? newActiveTime : activeTime);
	}

	/**
	 * Retrieves the resting time.
	 *
	 * @return resting time in seconds
	 */
	public int getRestingTime() {
		return restingTime + currentRestingTime;
	}

	/**
	 * Sets the resting time.
	 *
	 * @param time
	 */
	public void setRestingTime(final int time) {
		restingTime = time;
	}

	/**
	 * Retrieves the unaccounted for time.
	 *
	 * @return time in seconds
	 */
	public int getUnaccountedTime() {
		return unaccountedTime;
	}

	/**
	 * Sets the unaccounted time.
	 *
	 * @param time
	 */
	public void setUnaccountedTime(final int time) {
		unaccountedTime = time;
	}

	/**
	 * Retrieves the total distance track travelled.
	 * @return track distance in meters
	 */
	public double getDistance() {
		return trackDistance;
	}

	/**
	 * Sets the track distance.
	 * @param distance
	 */
	public void setDistance(final double distance) {
		trackDistance = distance;
	}

	/**
	 * Retrieves the active distance.
	 * @return
	 */
	public double getActiveDistance() {
		return trackActiveDistance;
	}

	/**
	 * Sets the active distance.
	 * @param trackActiveDistance
	 */
	public void setActiveDistance(final double trackActiveDistance) {
		this.trackActiveDistance = trackActiveDistance;
	}

	/**
	 * Retrieves the number of calories burnt on the track.
	 *
	 * @return number of calories
	 */
	public int getCalories() {
		return calories;
	}

	/**
	 * Sets the track calories.
	 * @param calories
	 */
	public void setCalories(final int calories) {
		this.calories = calories;
	}

	/**
	 * Sets the number of calories and the dirty flag.
	 *
	 * @param calories
	 * @param dirty
	 */
	public void setCalories(final int calories, final boolean dirty) {
		setCalories(calories);
		dirty_flags.setFlag(FLAG_DIRTY_CALS, dirty);
	}

	/**
	 * Calculates the number of calories based on the track distance and the
	 * activity. If checkDirty is true then the dirty flag is set when the
	 * calculated value is different than the stored one.
	 *
	 * @param checkDirty
	 */
	public void calculateCalories(final boolean checkDirty) {
		int newCalories;
		// With no activity or no distance, calories keep their previous value.
		if (activity != null && trackDistance > 0) {
		    // Distance is scaled by 1000 into a long before multiplying, then divided by 10^11 and
		    // truncated to int. Example: 5000 m gives 5,000,000; with a factor of 40,000,000 the
		    // product is 2 x 10^14 and the result is 2000.
		    long v = (long)(trackDistance*1000)
                    * ActivityFactors.getCaloriePerDistance(activity.getId());
		    // divide by 10^11
		    newCalories = (int) (v / 100000000000L);

		    // mark calories dirty only when checking and the value changed
			if (checkDirty && calories != newCalories) {
				dirty_flags.setFlag(FLAG_DIRTY_CALS, true);
			}
			calories = newCalories;
		}
    }

	/**
	 * Returns the average pace which is calculated in seconds/km.
	 *
	 * @return double pace
	 */
	public double getAveragePace() {
		double pace;

		double averageSpeed = getAverageSpeed();
		if (averageSpeed == 0) {
			pace = 0.0;
		} else {
			// 3600 divided by km/h gives seconds per km; 10 km/h gives 360.
			pace = 1.0 / averageSpeed * 60 * 60;
		}

		return pace;
	}
	
	/**
	 * Returns the average speed which is calculated in km/hr.
	 * 
	 * @return double speed
	 */
	public double getAverageSpeed() {
		double speed = 0;

		if (getActiveDistance() != 0 && getActiveTime() != 0) {
			// Meters to km and seconds to hours. For example, 10,000 m in 3,600 s gives 10 km/h.
			double activeDist = getActiveDistance() / 1000;
			double activeTime = (double)getActiveTime() / 3600;

			speed = activeDist / activeTime;

			// Capped by the highest GPS speed seen in addPosition, when one above zero was
			// recorded.
			if (maxSpeed > 0 && speed > maxSpeed) {
				speed = maxSpeed;
			}
		}

		return speed;
	}


	// remove all dirty flags
	// clear the toDelete flag
	// deletedOnWeb takes the previous toDelete value
	public void onUploadComplete() {
		setDirtyFlags(0);
		deletedOnWeb = toDelete;
        toDelete = false;
	}

	// removes all dirty flags.
	public void onDownloadComplete() {
		setDirtyFlags(0);
	}

	// fromServer is track from the server
	public void merge(Track fromServer) {
		Debug.debugWrite("Track:: merging local version with server version sid " + server_id);
		try {
			// keep our name and desc if they are dirty, otherwise take the
			// server's version
			if (!dirty_flags.getNextFlag()) { // name
				setName(fromServer.getName());
			}
			if (!dirty_flags.getNextFlag()) { // desc
				setDescription(fromServer.getDescription());
			}
			// Steps past the distance, total time and calorie flags so the next call reaches the
			// points flag. Those three values follow the points decision below.
			dirty_flags.getNextFlag();
			dirty_flags.getNextFlag();
			dirty_flags.getNextFlag();
			// This is the sixth getNextFlag call, so it reads FLAG_DIRTY_POINTS. Each call moves
			// the flag index forward by one, so the calls must stay in FLAG_ constant order.
			if(!dirty_flags.getNextFlag()) { // if our points are not dirty, take the server's points and recalculate the times
				setDistance(fromServer.getDistance());
				setTotalTime(fromServer.getTotalTime());
				setCalories(fromServer.getCalories());
				// The server track's own Vector is taken over, not copied, so both tracks now
				// share one position list.
				positions = fromServer.getPositions();

				activeTime = 0;
		    	unaccountedTime = 0;
                restingTime = 0;

                GpsPosition prev = null;
                GpsPosition current = null;
                // Rebuilds active, resting and unaccounted times from the server points. Each gap
                // between consecutive timestamps, in whole seconds, is credited to the later
                // position's type.
                for (int i = 0; i < positions.size(); i++) {
                		if (prev == null) {
                			prev = (GpsPosition) positions.elementAt(i);
                		} else {
                			current = (GpsPosition) positions.elementAt(i);
                			updateTrackTimeValues(current.getType(), //
                					(int) ((current.getGpsFixData().getSystemTimestamp()
                					- prev.getGpsFixData().getSystemTimestamp()) / 1000));
                			prev = current;
                		}
                }
                gpsdataChanged = true;
			}
		} finally {
			// Rewinds the flag index so the next getNextFlag sequence, in serialize or another
			// merge, starts again at the name flag.
			dirty_flags.resetFlagIndex();
		}
	}


	/**
	 * Serialize the object into a byte array.
	 *
	 * @param toLocal 'true' if serializing onto local storage or 'false' if
	 *                serializing to the outside (e.g. onto network)
     *
	 * @return the serialized object into an array of bytes
	 * @throws IOException
	 */
	@Override
	public byte[] serialize(final boolean toLocal) throws IOException {
		ObjectOutputStream oos;
		DataOutputStream dos;
		byte[] bytes;
		boolean toInclude;


		Debug.debugWrite("Track" + id + "-" + server_id + ".serialize > dirtyflags = " + getDirtyFlags());
		Debug.debugWrite("Track" + id + "-" + server_id + ".serialize > toDelete = " + toDelete);

		// if specified todelete... then we
		// only serialize the server_id
		// if not todelete ... then we serialize only the dirty fields
		// This all only happens when not serializing to local "disk".
		if (getDirtyFlags() == 0
          && !toLocal
          && !toDelete) {
			toInclude = false;
		} else {
			toInclude = true;
		}

		if (!toInclude) {
			// Nothing dirty, outbound and not deleting gives an empty array with no header.
			bytes = new byte[0];
		} else {
			oos = new ObjectOutputStream();
			dos = new DataOutputStream(oos);
			// header
			try {
				// Write order is name, description, distance, total time, calories, server id,
				// local id, then the local-only fields. It must match the read order in
				// deserialize. Every slot gets a marker through addField or addField(false), so an
				// absent field still keeps its place. The five dirty checks consume flags 0 to 4
				// in turn.
				oos.startObject((byte) 2);
				// fields

                /****************************************
                 * List of dirty conditions:
                 * - When Serialization is made for local storage (case where
                 * 'toLocal' flag is true), we always serialize both
                 * dirty and non-dirty fields.
                 * - When Serialization is made over network/outside (case
                 * where 'toLocal' flag is false), we only serialize fields
                 * known as dirty fields, and none of them when the track
                 * is marked for deletion.
                 ****************************************/
 	            if (toLocal //
 	            		|| (dirty_flags.getNextFlag()
 	            				&& !toDelete)) {
	                toInclude = true;
                } else {
                    toInclude = false;
                }
				if (toInclude && name != null) {
					Debug.debugWrite("Track.serialize > name=" + name);
					oos.addField();
					dos.writeUTF(name);
				} else {
 					oos.addField(false);
 				}
                if (toLocal //
                		|| (dirty_flags.getNextFlag()
                				&& !toDelete)) {
                    toInclude = true;
                } else {
                    toInclude = false;
                }
				if (toInclude && description != null) {
					Debug.debugWrite("Track.serialize > description=" + description);
					oos.addField();
					dos.writeUTF(description);
				} else {
 					oos.addField(false);
 				}
                if (toLocal //
                		|| (dirty_flags.getNextFlag()
                				&& !toDelete)) {
                    toInclude = true;
                } else {
                    toInclude = false;
                }
                if (toInclude) {
                    Debug.debugWrite("Track.serialize > trackDistance=" + trackDistance);
                    oos.addField();
                    dos.writeInt(Serialization.serializeDistance(trackDistance));
				} else {
 					oos.addField(false);
 				}
                if (toLocal //
                		|| (dirty_flags.getNextFlag()
                				&& !toDelete)) {
                    toInclude = true;
                } else {
                    toInclude = false;
                }
                if (toInclude) {
                	Debug.debugWrite("Track.serialize > totalTime=" + totalTime);
					oos.addField();
					dos.writeInt(totalTime);
				} else {
 					oos.addField(false);
 				}
                if (toLocal //
                		|| (dirty_flags.getNextFlag()
                				&& !toDelete)) {
                    toInclude = true;
                } else {
                    toInclude = false;
                }
                if (toInclude) {
                	Debug.debugWrite("Track.serialize > calories=" + calories);
					oos.addField();
					dos.writeInt(calories);
				} else {
 					oos.addField(false);
 				}
                if (server_id > 0) {
                	// only send server_id as negative if we are not serializing
                	// to local AND delete is set.
                	int sentServerId = server_id;
                	if (toDelete && !toLocal) {
                		// The server id is sent negated to mark a delete. Only the written value is
                		// negated; server_id keeps the positive id.
                		sentServerId = -server_id;
                	}
                	Debug.debugWrite("Track.serialize > server_id=" + sentServerId);
                	oos.addField();
					dos.writeInt(sentServerId);
				} else {
 					oos.addField(false);
 				}
                // the local id is only sent outside, for dirty tracks not marked for deletion
                if (id != UNINITIALIZED
                		&& (!toDelete
                			&& !toLocal
                			&& getDirtyFlags() != 0)) {
                	Debug.debugWrite("Track.serialize > id=" + id);
					oos.addField();
					dos.writeInt(id);
				} else {
 					oos.addField(false);
 				}
				if (toLocal) {
					// In order to be able to resume on bad exit of app we need
					// to push all the field vals for active time, resting and
					// unaccounted to be pushed into local DB and re-inflated
					// on start.  To allow for safe startup with legacy DB we
					// need to account for the possibility that no values exist
					// in the legacy DB  Therefore we always ADD fields for
					// these values if they are being serialized to disk.  The
					// deserializer checks if they are present and if not
					// it skips them.
					// pointReductionApplied stored on phone only
					oos.addField();
					// getRestingTime adds currentRestingTime, so both are stored together and read
					// back into restingTime alone.
					dos.writeInt(getRestingTime());
					oos.addField();
					dos.writeInt(getUnaccountedTime());
					oos.addField();
					dos.writeInt(Serialization.serializeDistance(trackActiveDistance));
					oos.addField();
					dos.writeBoolean(pointReductionApplied);
				}
				// done writing fields to header
				oos.endObject();

				// write any serialized GpsPosition objects.
				// Points are serialized only when the points dirty flag is set
				// and the track is not being deleted
				if (!toDelete && dirty_flags.getFlag(FLAG_DIRTY_POINTS)) {
					GpsPosition position;
					for (int i = 0; i < positions.size(); i++) {
						position = (GpsPosition) positions.elementAt(i);
						serializedPosition = position.serialize(toLocal);
						dos.write(serializedPosition);
					}
					serializedPosition = null;
                }
			} finally {
				// Rewinding in finally keeps the flag index at the start even when a write throws.
				dirty_flags.resetFlagIndex();
				try {
					dos.close();
					oos.close();
				} catch (IOException ioe) {
					Debug.debugWrite("T::S Error closing output stream: " + ioe);
				}
			}
			bytes = oos.toByteArray();
		}
		return bytes;
	}

	/**
	 * Deserialize the object from the input stream.
	 *
	 * @param ois <code>ObjectInputStream</code> the object input stream
	 * @return <code>Track</code> the object
	 * @param fromLocal 'true' if deserializing from local storage or 'false' if
	 *                deserializing from the outside (e.g. from the network)
	 * @throws IOException
	 */
	public static Track deserialize(final ObjectInputStream ois,
			final boolean fromLocal)
		throws IOException, OutOfMemoryError {
		// The new track is also held in the static field until postDeserialization clears it on
		// low-memory devices.
		track = new Track();
		boolean doneReading = false;
		GpsPosition deserializedGpsPosition = null;
		GpsPosition previousDeserializedGpsPosition = null;
		int objectType;

		long timeDifference = 0;

		ois.startReadingObject();
		if(ois.nextFieldPresent()) {
			track.setName(ois.readUTF());
		}
		if(ois.nextFieldPresent()) {
			track.setDescription(ois.readUTF());
		}
		if(ois.nextFieldPresent()) {
			track.setDistance(Serialization.deserializeDistance(ois.readInt()));
		}
		if(ois.nextFieldPresent()) {
			track.setTotalTime(ois.readInt());
		}
		if(ois.nextFieldPresent()) {
			track.setCalories(ois.readInt());
		}
		if(ois.nextFieldPresent()) {
			track.setServerId(ois.readInt());
		}
		if(ois.nextFieldPresent()) {
			track.setId(ois.readInt());
		}
		// These reads must stay in the same order as the local-only writes in serialize.
		if (fromLocal) {
			// Fields stored only locally; a legacy DB may not contain
			// them, so each one is read only if present.
			if (ois.nextFieldPresent()) {
				track.setRestingTime(ois.readInt());
			}
			if (ois.nextFieldPresent()) {
				track.setUnaccountedTime(ois.readInt());
			}
			if (ois.nextFieldPresent()) {
				track.setActiveDistance(Serialization.deserializeDistance(ois.readInt()));
			}
			if (ois.nextFieldPresent()) {
				track.setPointReductionApplied(ois.readBoolean());
			}
		}
		ois.doneReadingObject();

		while (!doneReading) {
			// peek leaves the type byte in the stream. Only position objects (type 3) consume it
			// here, and unknown types are skipped whole. Any other known type ends the loop
			// unread.
			objectType = ois.peek();

			if (objectType == 3) {
                deserializedGpsPosition = null;
                ois.read(); // clear out the object type
                deserializedGpsPosition = GpsPosition.deserialize(ois, fromLocal);
                // Loading passes false for both updateZoomLevels and isNewPosition. Points are not
                // marked dirty and no zoom thread starts every 100 positions; one setZoomLevels
                // call follows the loop.
                track.addPosition(deserializedGpsPosition, false, false);

                if (deserializedGpsPosition != null
                		&& previousDeserializedGpsPosition != null) {

                	// Gap in whole seconds from the previous position, credited by this position's
                	// type. For example, timestamps 10,000 ms apart add 10 seconds.
                	timeDifference = (deserializedGpsPosition.getGpsFixData()
                			           .getSystemTimestamp()
                			         - previousDeserializedGpsPosition.getGpsFixData()
                					   .getSystemTimestamp()) / 1000;

                	switch (deserializedGpsPosition.getType()) {
	                	case GpsPosition.TYPE_ACTIVE:
	                		// Only active positions add to active distance, measured from the
	                		// previous position.
	                		track.trackActiveDistance +=
	                			GeodeticUtil.getAccurateDistance(previousDeserializedGpsPosition.getGpsFixData(),
	                							deserializedGpsPosition.getGpsFixData());
	                		track.activeTime += timeDifference;
	                		break;
	                	case GpsPosition.TYPE_RESTING:
	                		track.restingTime += timeDifference;
	                        break;
	                	case GpsPosition.TYPE_UNACCOUNTED:
	                		track.unaccountedTime += timeDifference;
	                		break;
	                	default:
	                		// do nothing
                	}
            		previousDeserializedGpsPosition = deserializedGpsPosition;
                } else {
                	// A null position is stored here too, so the next position gets no gap and
                	// starts a new pair.
                	previousDeserializedGpsPosition = deserializedGpsPosition;
                }
			} else if (!Serialization.isKnownType(objectType)) {
				// Unknown type, skip the whole object
				ois.skipObject();
			} else {
				doneReading = true;
			}
			
			if (20 <= 0) {
				Util.checkForLowMemory();
			}
		}

		// update the zoom levels for viewing
		track.setZoomLevels();

		// recalculate calories and active time from the loaded data
		track.calculateCalories(false);
		// Active time becomes the greater of the summed active gaps and total minus resting minus
		// unaccounted time.
		track.calculateActiveTime();

		return track;
	}

	public static void postDeserialization()
	{
		// Drops the static reference so the last deserialized track can be collected. System.gc is
		// only a request.
		if(ConfigurationManager.Bugs.lowMemory.get()) {
			// release the last deserialized track on low memory devices
			track = null;
			System.gc();
		}
	}

	/**
	 * Set the index of the last saved position in track.
	 * @param index
	 */
	public void setLastSavedPositionIdx(final int index) {
		lastSavedPositionIdx  = index;
	}

	/**
	 * Get index of first position need to save into DB.
	 * @return int
	 */
	public int getPositionIdxToSave() {
		// -1 means nothing has been saved yet, so saving starts at index 0.
		return (lastSavedPositionIdx == -1 ? 0 : lastSavedPositionIdx + 1);
	}

	/**
	 * Get the positions for this track.
	 */
	public Vector getPositions() {
		return positions;
	}

	/**
	 * Get the nav points in positions.
	 * @return
	 */
	public Vector getNavPoints() {
		return navPoints;
	}

	/**
	 * If we have no nav points create pseudo nav points and return those.
	 * @return Vector
	 */
	public Vector getAvailableNavPoints() {
		return (getNavPoints().size() > 0 ? getNavPoints() : createPseudoNavPoints());
	}

	/**
	 * When there are no "real" nav points, then we create pseudo nav points
	 * so we can navigate to our track's point of interests.
	 *
	 * @return Vector pseudoNavPoints
	 */
	public Vector createPseudoNavPoints() {
		// Built only once; later calls return the same list even if positions grow. With a single
		// position, element 0 is both first and last, so it is added twice and ends up with
		// counter 2 in its label.
		if (navPoints.size() == 0
				&& pseudoNavPoints.size() == 0
				&& positions.size() > 0) {
			int pointCounter = 1;

			//make first position a point of interest
			((GpsPosition) positions.elementAt(0)).setNavLabel(GpsPosition.AUTO_POINT + " " + pointCounter);
			pseudoNavPoints.addElement(positions.elementAt(0));
			pointCounter++;

			//make points interesting based on a certain zoom level
			for (int i = 1; i < positions.size()-1; i++) {
				GpsPosition position = (GpsPosition) positions.elementAt(i);
				// Interior positions with zoom level 11 or lower become points; the first and last
				// are added regardless.
				if (position.getZoomLevel() <= PSEUDO_NAV_POINTS_ZOOM_LEVEL) {
					position.setNavLabel(GpsPosition.AUTO_POINT + " " + pointCounter);
					pseudoNavPoints.addElement(position);
					pointCounter++;
				}
			}

			//make the last position a point of interest
			((GpsPosition) positions.elementAt(positions.size()-1)).setNavLabel(GpsPosition
					.AUTO_POINT + " " + pointCounter);
			pseudoNavPoints.addElement(positions.elementAt(positions.size()-1));

			Debug.debugWrite("Track:pseudoNavPoints: " + pseudoNavPoints.size()
					+ ",total:" + positions.size());
		}

		return pseudoNavPoints;
	}

	/**
	 * Check whether there is start and end points in our
	 * navPointsList and if not, add those points in.
	 */
	public void setStartEndNavPoints() {
		// Start and end points are added only when real nav points already exist.
		if (navPoints.size() != 0) {
			GpsPosition pos;

			if (positions.size() > 0) {
				pos = (GpsPosition) positions.elementAt(0);
				if (!pos.isNavPoint()) {
					pos.setNavAction(ResourceManager.getString("start"));
					pos.setNavLabel(ResourceManager.getString("trackBegins"));
					navPoints.insertElementAt(pos, 0);
				}
			}

			// Needs two positions so a single position is not added as both start and end.
			if (positions.size() > 1) {
				pos = (GpsPosition) positions.lastElement();
				if (!pos.isNavPoint()) {
					pos.setNavAction(ResourceManager.getString("stop"));
					pos.setNavLabel(ResourceManager.getString("trackEnds"));
					navPoints.insertElementAt(pos, navPoints.size());
				}
			}
		}
	}

	public void printPositions() {
		long posTime;
		long prevTime = trackStartTime;//we're assuming that the track start time is set prior to calling the method

		for (int i = 0; i < positions.size(); i++) {
			GpsPosition pos = (GpsPosition) positions.elementAt(i);
			Debug.debugWrite("posType:" + pos.getType());
			posTime = (pos.getGpsFixData().getSystemTimestamp() - prevTime);
			if (posTime != 0) {
				posTime = posTime / 1000;
			}
			Debug.debugWrite("posTime:" + posTime);
			prevTime = pos.getGpsFixData().getSystemTimestamp();
		}
	}

	public void setPointReductionApplied(boolean pointReductionApplied) {
		this.pointReductionApplied = pointReductionApplied;
	}

	public boolean isPointReductionApplied() {
		return pointReductionApplied;
	}

	/**
	 * Sets the track timer.
	 * 
	 * @param trackTimer
	 */
	public void setTrackTimer(int trackTimer) {
		this.trackTimer = trackTimer;
	}
}
