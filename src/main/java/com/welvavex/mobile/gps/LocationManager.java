package com.welvavex.mobile.gps;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.debug.DebugExtras;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.filters.GpsFixFilter;
import com.welvavex.mobile.gps.legacy.GeoFunctions;
import com.welvavex.mobile.ui.GpsFrameWidget;
import com.welvavex.mobile.util.MagneticVariation;

import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * Responsible for managing all active {@link LocationManager} implementations.
 * Provides the interface for accessing location information. Provides a
 * wrapper / facade around the available Location Manager implementations.
 */
public abstract class LocationManager {
	public static final String PARAMETER_KEY_FILTERS = "filter_list";
	
	public final static int GPS_UNINITIALIZED = 0;
	public final static int GPS_OK = 1;
	public final static int GPS_BAD_UNKNOWN = -2;
	public final static int GPS_BAD_LOW_POWER = -3;
	public final static int GPS_BAD_OLD_ALMANAC = -4;
	public final static int GPS_BAD_FIX_UNATAINABLE = -5;
	
	public final static String GPS_MODE_DEMO = "demo";
	public final static String GPS_MODE_SERIAL = "serial";
	public final static String GPS_MODE_ASSIST = "true";
	public final static String GPS_MODE_AUTONOMOUS = "false";
	public final static String GPS_MODE_NMEA = "nmea";
	

	/** GPS chipset malfunction. */
	public final static int GPS_BAD_CHIPSET_MALFUNCTION = -6;
	
	/**
	 * Reason for indicating that GPS is unavailable due to handset being not
	 * being properly configured.
	 */
	public final static int GPS_BAD_NOT_CONFIGURED = -7;
	
	public final static int GPS_BAD_BLUETOOTH_FAILURE = -8;
	
	public final static int GPS_BAD_LOCATION_PRIVACY_DENIED = -9;
	
	public final static int GPS_BAD_WAITING = -10;
	
	public final static int GPS_BAD_OTHER_ERROR = -11;

	/**
	 * Reason for indicating the GPS is still resetting. This is a transient
	 * state.
	 */
	public final static int GPS_DATA_HANDLING_RESET = 2;

	/**
	 * Reason for indicating GPS is unavailable due to hardware reset in
	 * progress. This is a transient state.
	 */
	public final static int GPS_DATA_HANDLING_RESETTING = 3;

	/**
	 * Reason for indicating GPS is unavailable due to error resetting hardware.
	 * This is a transient state.
	 */
	public final static int GPS_DATA_HANDLING_RESET_ERROR = 4;
	
	/**
	 * This lock guards only singleShotListeners. listeners is guarded by the class monitor.
	 */
	private static Object singleShotListenerLock = new Object();
	private static Vector implementations = new Vector();

	private static LocationManager activeLocationManager = null;
	private static boolean suppressDispatching = false;
	private static Vector listeners;
	private static Vector singleShotListeners;

	static {
		implementations = new Vector();
		listeners = new Vector();
		singleShotListeners = new Vector();
		activeLocationManager = null;
	}
	/**
	 * Current GPS status see #GPS_UNINITIALIZED etc.
	 */
	protected int gpsStatus;

	/**
	 * The absolute time when GPS module will no longer be waiting.
	 * This value should be set by concrete implementation. It's only valid when
	 * the gps state is #GPS_BAD_WAITING.
	 */
	protected long waitingUntil;

	/**
	 * Holds the current position.
	 */
	private GpsFixData position = null;
	
	private GpsFixData lastGoodPosition = null;
	private GpsFixData lastMovingPostion = null;

	private GeoFunctions geoFncs = null; // Holds all the geo-functions.

	private Vector gpsFilters;

	/**
	 * Default constructor. Should only be used by extending classes. This
	 * constructor configures the GPS as uninitialized/off.
	 */
	public LocationManager() {
		gpsStatus = GPS_UNINITIALIZED;
		gpsFilters = new Vector();
	}
	/**
	 * Cleans up weakreferenced listeners when they have gone null
	 */
	private static void cleanupListeners() {
		
		synchronized(singleShotListenerLock) {
			for(int i = 0; i < singleShotListeners.size(); i++) {
				WeakReference ref = (WeakReference) singleShotListeners.elementAt(i);
				if(ref.get() == null) {
					singleShotListeners.removeElementAt(i);
					//decrement i so we don't lose track of our place
					i--;
				}
			}
		}
		
		synchronized(LocationManager.class) {
			for(int i = 0; i < listeners.size(); i++) {
				WeakReference ref = (WeakReference) listeners.elementAt(i);
				if(ref.get() == null) {
					listeners.removeElementAt(i);
					//decrement i so we don't lose track of our place
					i--;
				}
			}
		}
	}
	/**
	 * Add a single-shot {@link LocationListener}. Single-shot listeners are
	 * removed after the next good position is dispatched.
	 *
	 * @param listener the single-shot listener to add.
	 */
	public static void addSingleShotListener(LocationListener listener) {
		synchronized(singleShotListenerLock) {
			// Listeners are held only through WeakReference. A caller that keeps no strong
			// reference of its own loses the listener once it is garbage collected.
			singleShotListeners.addElement(new WeakReference(listener));
		}
		cleanupListeners();
	}

	/**
	 * Remove a single-shot {@link LocationListener}.
	 *
	 * @param listener the single-shot listener to remove.
	 */
	public static void removeSingleShotListener(LocationListener listener) {
		synchronized(singleShotListenerLock) {
			for(int i=0; i < singleShotListeners.size(); i++) {
				LocationListener existing = (LocationListener) ((WeakReference) singleShotListeners.elementAt(i)).get();
				// Matching is by identity, so an equal but distinct listener object is not
				// removed.
				if(listener == existing) {
					singleShotListeners.removeElementAt(i);
					// decrement the index, once we remove during iteration we now have mixed the list
					i--;
				}
			}
		}
		cleanupListeners();
	}

	/**
	 * Is the listener in the main listeners list
	 *
	 * @param listener
	 *		   the listener to check
	 * @return true if the listener is found
	 */
	public static boolean containsListener(LocationListener listener) {
		for(int i = 0; i < listeners.size(); i++) {
			LocationListener out = (LocationListener) ((WeakReference) listeners.elementAt(i)).get();
			if(listener == out) {
				cleanupListeners();
				return true;
			}
		}
		cleanupListeners();
		return false;
	}

	/**
	 * Add a {@link LocationListener} to active LocationManager.
	 *
	 * @param listener
	 *            the listener to add
	 */
	public synchronized static void addListener(LocationListener listener) {
		// Identity check keeps the same listener object from being registered twice.
		if(!containsListener(listener)) {
			listeners.addElement(new WeakReference(listener));
		}
		cleanupListeners();
	}

	/**
	 * Remove a {@link LocationListener} to active LocationManager.
	 *
	 * @param listener
	 *            the listener to remove
	 */
	public synchronized static void removeListener(LocationListener listener) {
		for(int i=0; i < listeners.size(); i++) {
			LocationListener existing = (LocationListener) ((WeakReference) listeners.elementAt(i)).get();
			if(existing == listener) {
				listeners.removeElementAt(i);
				// decrement, the i indices may need to be shifted
				i--;
			}
		}
		cleanupListeners();
	}
	

	/**
	 * Returns the active LocationManager.
	 *
	 * @return the active Location Manager.
	 */
	public synchronized static LocationManager getActiveLocationManager() {
		return activeLocationManager;
	}

	/**
	 * Set the active LocationManager.
	 *
	 * @param activeLocationManager
	 *            the new locationManager
	 */
	public synchronized static void setInstance(LocationManager activeLocationManager) {
		LocationManager.activeLocationManager = activeLocationManager;
	}

	/**
	 * This method will initialize an instance of a LocationManager. The
	 * locationManager implementation should be placed in the active
	 * locationManager list and initialized
	 *
	 * @param className
	 *            the class name of the locationManager implementation.
	 */
	public synchronized static void initializeInstance(String className) {
		LocationManager locationMgr = null;
		try {
			// Needs a public no-argument constructor. Any failure is only logged, and the active
			// manager stays unchanged.
			locationMgr = (LocationManager) Class.forName(className).newInstance();
		} catch (InstantiationException e) {
			Debug.debugWrite("LM::II ex1: " + e.toString());
		} catch (IllegalAccessException e) {
			Debug.debugWrite("LM::II ex2: " + e.toString());
		} catch (ClassNotFoundException e) {
			Debug.debugWrite("LM::II ex3: " + e.toString());
		}

		if (locationMgr != null) {
			initializeInstance(locationMgr);
		}
	}
	/**
	 * This method will initialize an instance of a LocationManager. The
	 * locationManager implementation should be placed in the active
	 * locationManager list and initialized
	 *
	 * @param locationMgr
	 *            the locationManager implementation.
	 */
	public synchronized static void initializeInstance(LocationManager locationMgr) {
		if (locationMgr != null) {
			Debug.addProvider(new DebugExtras());
			// init runs before this instance is made active. Any status or position it dispatches
			// is dropped by the impl == activeLocationManager check.
			locationMgr.init();
			addLocationManager(locationMgr);
			setInstance(locationMgr);
		}
	}

	/**
	 * Is the location manager in the active locationManager list
	 *
	 * @param locationManager
	 *            the locationManager
	 * @return true if the locationManager is found
	 */
	public synchronized static boolean containsLocationManager(LocationManager locationManager) {
		return implementations.contains(locationManager);
	}

	/**
	 * Add a locationManager to the active locationManager list
	 *
	 * @param locationManager
	 *            the locationManager to add
	 */
	public synchronized static void addLocationManager(LocationManager locationManager) {
		if(!containsLocationManager(locationManager))
			implementations.addElement(locationManager);
	}

	/**
	 * Trigger listeners to receive new position.
	 *
	 * @param position
	 */
	private static void dispatchPositionChanged(GpsFixData position,
		LocationManager impl) {

		// Only the active manager's events reach listeners. Positions from other registered
		// implementations are ignored.
		if (impl == activeLocationManager) {
			// dispatch to all listeners
			Object[] refs;
			synchronized(LocationManager.class) {
				refs = new Object[listeners.size()];
				listeners.copyInto(refs);
			}
			for (int i = 0; i < refs.length; i++) {
				try {
					WeakReference ref = (WeakReference) refs[i];
					LocationListener existing = (LocationListener) ref.get();
					if(existing != null) {
						// While dispatching is suppressed, GpsFrameWidget listeners are skipped;
						// all others still get the position.
						if(!suppressDispatching ||
							!(existing instanceof GpsFrameWidget)) {
							existing.positionChanged(position);
						}
					}
					// referent is null once it has been garbage collected
					else {
						synchronized(LocationManager.class) {
							listeners.removeElement(ref);
						}
					}
				} catch (Exception ex) { }
			}

			// Single-shot listeners never see BAD_FIX. FIX_NOT_UPDATED never gets here because
			// positionChanged returns first.
			if (position != GpsFixData.BAD_FIX) {
				// single-shot listeners only get a good position
				Object[] shots;
				synchronized(singleShotListenerLock) {
					shots = new Object[singleShotListeners.size()];
					singleShotListeners.copyInto(shots);
					// After one good position, every single-shot entry is removed, including ones
					// whose listener threw or was already collected.
					singleShotListeners.removeAllElements();
				}
				// dispatch to all single-shot listeners
				for (int i=0; i < shots.length; i++) {
					try {
						WeakReference ref = (WeakReference) shots[i];
						LocationListener existing = (LocationListener) ref.get();
						if(existing != null)
							existing.positionChanged(position);
					}
					catch (Exception ex) { }
				}
			}
		}
	}

	/**
	 * dispatch the GPS Status change event
	 *
	 * @param gpsStatus
	 * @param impl
	 */
	public static void dispatchGpsStatus(int gpsStatus, LocationManager impl) {
		if (impl == activeLocationManager) {
			Object[] refs;
			synchronized(LocationManager.class) {
				refs = new Object[listeners.size()];
				listeners.copyInto(refs);
			}
			for (int i = 0; i < refs.length; i++) {
				try {
					WeakReference ref = (WeakReference) refs[i];
					LocationListener existing = (LocationListener) ref.get();
					if(existing != null)
						existing.gpsStatusChange(gpsStatus, impl.waitingUntil);
					else {
						synchronized(LocationManager.class) {
							listeners.removeElement(ref);
						}
					}

				} catch (Exception ex) { }
			}
		}
	}

	/**
	 * Initialize and start the GPS state. Platform should override this method
	 * when it needs a much different initialization process.
	 */
	public void init() { }

	/**
	 * Gets the current status. Will be one of #GPS_OK and GPS_BAD_*.
	 *
	 * @return the current status of the GPS in its native representation.
	 */
	public int getGpsStatus() {
		return gpsStatus;
	}

	/**
	 * Retrieves the time the GPS Location Engine will stop waiting.
	 *
	 * @return the absolute time when GPS module will stop waiting.
	 */
	public long getWaitingUntil() {
		return waitingUntil;
	}

	/**
	 * Gets the current position. Will return null if no position has been
	 * received yet.
	 *
	 * @return current position
	 */
	public GpsFixData getPosition() {
		return position;
	}
	/**
	 * Gets the last position that wasn't BAD_FIX
	 * @return the last good position
	 */
	public GpsFixData getLastGoodPosition() {
		return lastGoodPosition;
	}
	
	/**
	 * Gets the last position while moving (speed>0)
	 * @return the last position when moving
	 */
	public GpsFixData getLastMovingPostion() {
		return lastMovingPostion;
	}
	/**
	 * Gets the last position if it is < 10 minutes old
	 * @return a fast fix position or null
	 */
	public GpsFixData getFastFixPosition() {
		GpsFixData returnFix = null;
		if(lastGoodPosition != null) {
			long now = System.currentTimeMillis();
			// 10 * 60 * 1000 = 600000 ms, measured against the fix's system timestamp.
			if(now - lastGoodPosition.getSystemTimestamp() <= 10 /*MINUTES*/ * 60 /*SECONDS*/ * 1000l) {
				returnFix = lastGoodPosition;
			}
		}
		return returnFix;
	}
	
	
	/**
	 * Add the filter
	 * @param filter
	 */
	public void addFilter(GpsFixFilter filter) {
		gpsFilters.addElement(filter);
	}
	 
	/**
	 * Removes a filter.
	 * @param filter
	 */
	public void removeFilter(GpsFixFilter filter)
	{
		gpsFilters.removeElement(filter);
	}
	
	/**
	 * Remove all filters
	 *
	 */
	public void removeAllFilters() {
		gpsFilters.removeAllElements();
	}

	
	
	/**
	 * Set the current position and status. Will trigger the dispatch of status
	 * events if any of the parameters have changed.
	 *
	 * <p>Implementing GPS platform modules should call this when the have an
	 * update on the current position/status.
	 *
	 * @param rawPosition the new current position. <b>Note:</b> The interface
	 * contract disallows passing null.
	 * @param gpsStatus the status the GPS should be in.
	 */
	protected void positionChanged(GpsFixData rawPosition, int gpsStatus) {

		try {
			//invert altitude for buggy phones containing chipset that returns negative altitudes
			if(ConfigurationManager.Bugs.invertAltitude.get())
				rawPosition.setAltitude(rawPosition.getAltitude()*-1);
			position = rawPosition;
			if(position != GpsFixData.BAD_FIX) {
				if(!ConfigurationManager.disableGpsFilters.get()) {
					// Filters run in insertion order, each receiving the previous filter's output.
					// A sentinel result stops the chain.
					for(int i=0; i< gpsFilters.size(); i++) {
						GpsFixFilter filter = (GpsFixFilter) gpsFilters.elementAt(i);
						// Keep getting filtered position while we still pass in good values.	
						position = filter.getFilteredFix(position);
						if(position == GpsFixData.BAD_FIX || position == GpsFixData.FIX_NOT_UPDATED) {
							// If we get a bad fix, break out of loop and return bad fix.
							// If we get a 'fix not updated', break out of loop and return bad 'fix not updated'
							break;
						}
						// Otherwise keep looping and use whatever position we got from the last used filter.
					}
				}
				// If the position at the end of the filter loop is the BAD_FIX object, set the gps
				// status as bad and return.
				if(position == GpsFixData.BAD_FIX) {
					// Called BAD_UNKNOWN, since we don't
					// know what's causing the bad fix
					setGpsStatus(GPS_BAD_UNKNOWN);
					// A filter-produced BAD_FIX changes only the status. Listeners get no position
					// event and lastGoodPosition keeps its old value.
					return;
				}
				// Likewise, if the final position is the FIX_NOT_UPDATED object, don't set the gps
				// status to good and return before trying to set the gps status to the good status value.
				if(position == GpsFixData.FIX_NOT_UPDATED) {
					// FIX_NOT_UPDATED leaves the status alone and dispatches nothing. getPosition
					// still returns the sentinel until the next fix.
					return;
				}
				
				//if we got this far, then it is a good fix, set the gps status as good (report true gps fix status)
				setGpsStatus(gpsStatus);
				
				// update the geo functions when the distance from the basis > 32000 or the altitude difference > 600.
				if (geoFncs==null ||
						(GeodeticUtil.getDistance(geoFncs.getBasis(), position)>32000) ||
						(Math.abs(geoFncs.getBasis().getAltitude()-position.getAltitude()) > 600)) {
					geoFncs = GeoFunctions.getGeoFunctions();
					geoFncs.updateBasis(position);
					//only need to update the declination when we update the geoFuncs
					MagneticVariation magVar = new MagneticVariation();
					double year = magVar.computeYear(position.getTimestamp());
					double declination = magVar.getDeclination(position.getLatitude(),
																position.getLongitude(),
																year,
																position.getAltitude());
					// The long cast drops the fraction, e.g. 12.8 degrees is stored as 12.
					ConfigurationManager.magneticDeclination.set((long) declination);
				}
				lastGoodPosition = position;
				// Only positive speeds count as moving, so the -1 "no speed" value never updates
				// lastMovingPostion.
				if(position.getSpeed() > 0)
					lastMovingPostion = position;
			}
			else {
				// A raw BAD_FIX skips the filters and lastGoodPosition, but is still dispatched to
				// the normal listeners.
				setGpsStatus(gpsStatus);
			}
			
			// The dispatched fix points back to the unfiltered input. When no filter replaced it,
			// this is the same object.
			position.setRawPosition(rawPosition);
			// dispatch the event
			dispatchPositionChanged(position, this);
			
		}
		// Any failure here is swallowed so the calling platform code keeps running.
		catch (Throwable t) {}
	}

	/**
	 * Allows supression of position dispatch to all but certain listeners
	 *
	 * @param suppress true to suppress, false to allow all dispatches.
	 */
	public static void suppressDispatching(boolean suppress) {
		suppressDispatching = suppress;
	}

	/**
	 * Returns value set with suppressDispatching
	 *
	 * @returns value set with suppressDispatching
	 */
	public static boolean isDispatchingSuppressed() {
		return suppressDispatching;
	}

	protected void setGpsStatus(int gpsStatus) {
		if (gpsStatus != this.gpsStatus) {
			this.gpsStatus = gpsStatus;
			// Any status change clears waitingUntil. Only setGpsStatusWaiting gives it a nonzero
			// value.
			waitingUntil = 0;
			dispatchGpsStatus(gpsStatus, this);
		}
	}
	
	/**
	 * Sets the GPS status to {@link #GPS_BAD_WAITING}.
	 */
	protected void setGpsStatusWaiting(long waitingUntil) {
		// A new deadline is re-dispatched even when the status is already GPS_BAD_WAITING.
		if (gpsStatus != GPS_BAD_WAITING || this.waitingUntil != waitingUntil) {
			gpsStatus = GPS_BAD_WAITING;
			this.waitingUntil = waitingUntil;
			dispatchGpsStatus(gpsStatus, this);
			
			// Dispatch bad fix status
			if (position != null) {
				position.setRawPosition(GpsFixData.BAD_FIX);
				// Listeners receive the last position object with BAD_FIX as its raw position, not
				// BAD_FIX itself. Unless the last position is BAD_FIX, single-shot listeners are
				// served and cleared too.
				dispatchPositionChanged(position, this);
			} else {
				dispatchPositionChanged(GpsFixData.BAD_FIX, this);
			}
		}
	}

	/**
	 * Reset GPS. Will reset position to BAD_FIX. Will reset status to
	 * GPS_UNINITIALIZED. This provides indication to listeners that GPS will
	 * go through a reset period. Also resets all filters.
	 *
	 * <p>This can be used when a transient GPS error is detected.
	 */
	public void resetGPS() {
		//this can cause race conditions when implementations
		//fight between the state.
		setGpsStatus(GPS_UNINITIALIZED);
		// Listeners see two status events, GPS_UNINITIALIZED and then GPS_BAD_UNKNOWN, followed by
		// a BAD_FIX position. Filters are reset only after that dispatch.
		positionChanged(GpsFixData.BAD_FIX, GPS_BAD_UNKNOWN);
		for(int i=0; i < gpsFilters.size(); i++) {
			((GpsFixFilter) gpsFilters.elementAt(i)).reset();
		}
	}

	/**
	 * Performs a more severe reset of the GPS. Specific behavior depends on the
	 * implementing class; the default implementation does nothing.
	 *
	 * @param restartGPS - whether the GPS should be restarted.
	 */
	public void resetGPS(boolean restartGPS) {
	}


	private boolean trackingEnabled;

	/**
	 * @return true if getting fixes
	 */
	public boolean isTracking() {
		return trackingEnabled;
	}

	/**
	 * @param trackingEnabled true to enable fix requests (or re-enable after temporarily interrupted)
	 */
	public void setTracking(boolean trackingEnabled) {
		this.trackingEnabled = trackingEnabled;
		// Filters are reset only when tracking is turned on, not when it is turned off.
		if(trackingEnabled) {
			// reset the filters since tracking has reset
			for(int i=0; i < gpsFilters.size(); i++) {
				GpsFixFilter filter = (GpsFixFilter) gpsFilters.elementAt(i);
				filter.reset();
			}
		}
	}

	/**
	 * Allow the Location Managers to destroy
	 */
	public static void destroyAll() {
		cleanupListeners();
		for(int i = 0; i < implementations.size(); i++) {
			LocationManager lm = (LocationManager) implementations.elementAt(i);
			lm.destroy();
			// The active manager reference is not cleared, so getActiveLocationManager can still
			// return a destroyed instance.
			implementations.removeElementAt(i);
			//decrement i so we don't skip the next element
			i--;
		}
	}
	/**
	 * Allow the LocationManager to disconnect any resources
	 */
	public void destroy() {
	}

	/**
	 * Returns the implementing LocationManager initialized
	 * @return the implementing LocationManager initialized
	 */
	public static Vector getAll() {
		// This is the live list, so changes by the caller affect later lookups and destroyAll.
		return implementations;
	}
	/**
	 * Returns the orientation
	 * @return the orientation
	 */
	public Orientation getOrientation() { return orientation; }

	/**
	 * Never assigned in this class, so getOrientation returns null unless a subclass sets it.
	 */
	protected Orientation orientation;
	public abstract java.lang.String getName();
}
