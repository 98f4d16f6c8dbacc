package com.welvavex.mobile.android.locations;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's saved locations (kept by SQLiteLocationManager) and which of them is preferred.
 * The preferred location is written to the same preferences that AndroidLocationManager reads
 * (pref_location_name, _lat, _long, _tmz in millionths of a degree), so choosing one here makes
 * it the app's user location; id 0 stands for the current GPS location.
 */
public class UserLocationManager extends SQLiteLocationManager
{
	/** Preference holding the id of the preferred saved location, 0 for the current location. */
	public static final String PREF_LOCATION_ID = "pref_location_id";

	private final SharedPreferences prefs;

	public UserLocationManager(Context context)
	{
		super(context);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Saves a new location; its id is set to the new row's id.
	 */
	public void addLocation(UserLocation location)
	{
		saveLocation(location);
	}

	/**
	 * @return the preferred saved location, or null when the current location is preferred
	 */
	public UserLocation getPreferredLocation()
	{
		long id = prefs.getLong(PREF_LOCATION_ID, 0);
		if (id == 0 || prefs.getString("pref_location_name", null) == null) {
			return null;
		}
		return getLocation(id);
	}

	/**
	 * Makes the saved location with this id the preferred one; 0, or an id no longer saved,
	 * returns to the current location.
	 */
	public void setPreferredLocation(long locationId)
	{
		UserLocation location = locationId == 0 ? null : getLocation(locationId);
		SharedPreferences.Editor editor = prefs.edit();
		if (location == null) {
			editor.putLong(PREF_LOCATION_ID, 0);
			editor.putString("pref_location_name", null);
		} else {
			long lat = (long) (location.getLatitude() * 1000000);
			long lon = (long) (location.getLongitude() * 1000000);
			editor.putLong(PREF_LOCATION_ID, locationId);
			editor.putString("pref_location_name", location.getName());
			editor.putLong("pref_location_lat", lat);
			editor.putLong("pref_location_long", lon);
			editor.putString("pref_location_tmz", location.getTimeZoneName());
			editor.putString("pref_last_location_name", location.getName());
			editor.putLong("pref_last_location_lat", lat);
			editor.putLong("pref_last_location_long", lon);
		}
		editor.commit();
	}
}
