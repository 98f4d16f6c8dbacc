package com.welvavex.outdoors.gpsapp;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.Comparator;
import com.welvavex.mobile.util.Sort;

import java.util.Vector;

/**
 * TripFieldManager
 *
 * This class lists and stores all possible fields that can be displayed in a trip view or trip center screen.
 */

public class TripFieldManager
{
	/**
	 * A list of all fields which may be displayed in the trip screen and trip center screen.
	 */
	protected static Vector fields = new Vector();

	/**
	 * Static constant ID numbers for the fields.
	 */
	public static final int TOTAL_TIME_ID = 1;
	public static final int RESTING_TIME_ID = 2;
	public static final int ACTIVE_TIME_ID = 3;
	public static final int UNACCOUNTED_TIME_ID = 4;
	public static final int SPEED_ID = 5;
	public static final int PACE_ID = 6;
	public static final int AVG_SPEED_ID = 7;
	public static final int AVG_PACE_ID = 8;
	public static final int MAX_SPEED_ID = 9;
	public static final int CALORIES_ID = 10;
	public static final int DISTANCE_ID = 11;
	public static final int ACTIVE_DISTANCE_ID = 12;
	public static final int LAP_TIME_ID = 13;
	public static final int LAP_DISTANCE_ID = 14;
	public static final int ACTIVE_LAP_DISTANCE_ID = 15;
	public static final int LAP_AVG_SPEED_ID = 16;
	public static final int PREV_LAP_TIME_ID = 17;
	public static final int PREV_LAP_DISTANCE_ID = 18;
	public static final int PREV_LAP_AVG_SPEED_ID  = 19;
	public static final int LAP_COUNT_ID  = 20;
	public static final int ELEVATION_ID = 21;
	public static final int ELEVATION_GAIN_ID = 22;
	public static final int ELEVATION_LOSS_ID = 23;
	public static final int ELEVATION_CHANGE_ID = 24;
	public static final int DIRECTION_ID = 25;
	public static final int TRACK_POINTS_ID = 26;
	public static final int TIME_OF_DAY_ID = 27;
	public static final int DIST_NEXT_POINT_ID = 28;
	public static final int DIR_NEXT_POINT_ID = 29;
	public static final int BEAR_NEXT_POINT_ID = 30;
	public static final int DIST_TO_END_ID = 31;
	public static final int LOCATION_ID = 32;

	/**
	 * Initializes the list of Trip and Trip Center fields.  Each possible field which may be included on the
	 * screen is included.
	 */
	public static void init(){
		// The list is re-sorted by getName() at the end, so the order of these calls does not
		// decide display order. init appends without clearing, so calling it twice lists every
		// field twice. ACTIVE_DISTANCE_ID and ACTIVE_LAP_DISTANCE_ID are never added here, so
		// getFieldById returns the dummy field for them.
		fields.addElement(new TripField(TOTAL_TIME_ID, ResourceManager.getString("totalTime"), ResourceManager.getString("totalTime"), false));
		fields.addElement(new TripField(ACTIVE_TIME_ID, ResourceManager.getString("activeTime"), ResourceManager.getString("activeTime"), false));
		fields.addElement(new TripField(UNACCOUNTED_TIME_ID, ResourceManager.getString("unaccountedTime"), ResourceManager.getString("unaccountedTimeShort"), false));
		fields.addElement(new TripField(SPEED_ID, ResourceManager.getString("speed"), ResourceManager.getString("speed"), true));
		fields.addElement(new TripField(PACE_ID, ResourceManager.getString("pace"), ResourceManager.getString("pace"), true));
		fields.addElement(new TripField(AVG_SPEED_ID, ResourceManager.getString("averageSpeed"), ResourceManager.getString("averageSpeedShort"), false));
		fields.addElement(new TripField(AVG_PACE_ID, ResourceManager.getString("averagePace"), ResourceManager.getString("averagePaceShort"), false));
		fields.addElement(new TripField(MAX_SPEED_ID, ResourceManager.getString("maxSpeed"), ResourceManager.getString("maxSpeed"), false));
		fields.addElement(new TripField(DISTANCE_ID, ResourceManager.getString("distance"), ResourceManager.getString("distance"), false));
		fields.addElement(new TripField(ELEVATION_ID, ResourceManager.getString("elevation"), ResourceManager.getString("elevation"), true));
		fields.addElement(new TripField(ELEVATION_GAIN_ID, ResourceManager.getString("elevationGain"), ResourceManager.getString("elevationGainShort"), false));
		fields.addElement(new TripField(ELEVATION_LOSS_ID, ResourceManager.getString("elevationLoss"), ResourceManager.getString("elevationLossShort"), false));
		fields.addElement(new TripField(ELEVATION_CHANGE_ID, ResourceManager.getString("elevationChange"), ResourceManager.getString("elevationChangeShort"), false));
		fields.addElement(new TripField(DIRECTION_ID, ResourceManager.getString("direction"), ResourceManager.getString("direction"), true));
		fields.addElement(new TripField(TIME_OF_DAY_ID, ResourceManager.getString("timeOfDay"), ResourceManager.getString("timeOfDay"), true));
		fields.addElement(new TripField(CALORIES_ID, ResourceManager.getString("calories"), ResourceManager.getString("calories"), false));
		// The track point count is listed only when debugging is enabled; otherwise getFieldById
		// returns the dummy field for TRACK_POINTS_ID.
		if (Debug.isEnabled()){
			// Unlike the other fields, these labels are literal strings and are not localized.
			fields.addElement(new TripField(TRACK_POINTS_ID, "Track Points", "Track Points", false));
		}
		fields.addElement(new TripField(DIST_NEXT_POINT_ID, ResourceManager.getString("distNextPoint"), ResourceManager.getString("distNextPointShort"), true));
		fields.addElement(new TripField(DIR_NEXT_POINT_ID, ResourceManager.getString("dirNextPoint"), ResourceManager.getString("dirNextPointShort"), true));
		fields.addElement(new TripField(BEAR_NEXT_POINT_ID, ResourceManager.getString("bearingNextPoint"), ResourceManager.getString("bearingNextPointShort"), true));
		fields.addElement(new TripField(DIST_TO_END_ID, ResourceManager.getString("distEndPoint"), ResourceManager.getString("distEndPointShort"), true));
		fields.addElement(new TripField(LOCATION_ID, ResourceManager.getString("myLocationLabel"), ResourceManager.getString("myLocationLabelShort"), true));
		fields.addElement(new TripField(RESTING_TIME_ID, ResourceManager.getString("restingTime"), ResourceManager.getString("restingTimeShort"), false));
		fields.addElement(new TripField(LAP_TIME_ID, ResourceManager.getString("lapTime"), ResourceManager.getString("lapTime"), true));
		fields.addElement(new TripField(LAP_DISTANCE_ID, ResourceManager.getString("lapDistance"), ResourceManager.getString("lapDistanceShort"), true));
		fields.addElement(new TripField(LAP_AVG_SPEED_ID, ResourceManager.getString("lapAverageSpeed"), ResourceManager.getString("lapAverageSpeedShort"), true));

		fields.addElement(new TripField(PREV_LAP_TIME_ID, ResourceManager.getString("prevLapTime"), ResourceManager.getString("prevLapTimeShort"), true));
		fields.addElement(new TripField(PREV_LAP_DISTANCE_ID, ResourceManager.getString("prevLapDistance"), ResourceManager.getString("prevLapDistanceShort"), true));
		fields.addElement(new TripField(PREV_LAP_AVG_SPEED_ID, ResourceManager.getString("prevLapAverageSpeed"), ResourceManager.getString("prevLapAverageSpeedShort"), true));

		fields.addElement(new TripField(LAP_COUNT_ID, ResourceManager.getString("lapCount"), ResourceManager.getString("lapCount"), false));
		
		// Sorting happens after every add because the names come from localized resources, so the
		// order can differ between languages.
		Sort.sort(fields, new FieldComparator());
	}
	
	/**
	 * Returns the field object with the given ID.  If none is found, a field is returned
     * with -1 as its ID number and empty strings for its labels.
     * 
	 * @param id the ID number
	 * @return the TripField object or a dummy field for non-existing IDs
	 */
	public static TripField getFieldById(int id){
		// Linear search that returns the first field with a matching ID, so a list holding
		// duplicate IDs always resolves to the earliest one in sorted order.
		TripField result = null;
		for (int i = 0; i < fields.size(); ++i){
			TripField currentField = (TripField)fields.elementAt(i);
			if (currentField.getId() == id){
				result = currentField;
				break;
			}
		}
		
		// Never returns null. The dummy is newly built on each miss and never stored, so setting
		// its value does not change any listed field.
		if (result == null){
			result = new TripField(-1, "", "", false);
		}
		
		return result;
	}
	
	/**
	 * Removes all values from the fields.  Sets each field back to its initial state.
	 */
	public static void resetAllValues(){
		// Every listed field shows "----" until a new value is set, including fields that were
		// never updated.
		for (int i = 0; i < fields.size(); ++i){
			((TripField)fields.elementAt(i)).setValue("----");
		}
	}
	
	/**
	 * Sets the system fields to a set of custom fields.
	 * @param fields the vector of custom fields to be used
	 */
	public static void setFields(Vector fields){
		// Sorts the caller's vector in place and then keeps that same vector as the list. Later
		// changes the caller makes to it show up here.
		Sort.sort(fields, new FieldComparator());
		TripFieldManager.fields = fields;
	}
	
	/**
	 * Returns a list of the available fields.
	 * @return the vector of fields
	 */
	public static Vector getFields(){
		// Returns the live list rather than a copy, so callers that modify it change what every
		// screen sees.
		return fields;
	}
	
	/**
	 * FieldComparator
	 * 
	 * A private comparator class used to compare two TripField objects to determine which would go first when
	 * displaying to the user.
	 */
	private static class FieldComparator implements Comparator {
		/**
		 * Default constructor
		 */
		private FieldComparator(){
			
		}
		
		/* (non-Javadoc)
		 * @see com.welvavex.mobile.util.Comparator#compareTo(java.lang.Object, java.lang.Object)
		 */
		public int compareTo(Object o1, Object o2)
		{
			// Uses plain String.compareTo, so the order is case-sensitive by character code (for
			// example, "Zone" sorts before "avg"). A field with a null name throws here.
			return ((TripField)o1).getName().compareTo(((TripField)o2).getName());
		}
	}
}
