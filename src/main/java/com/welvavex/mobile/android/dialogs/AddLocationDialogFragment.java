/*
 * Takes a place found by the forward-geocoding dialog and, when it has a name, adds it as a
 * UserLocation through the manager given to setLocationManager, which must be set before a result
 * arrives.
 */
package com.welvavex.mobile.android.dialogs;

import com.welvavex.mobile.android.locations.UserLocation;
import com.welvavex.mobile.android.locations.UserLocationManager;

public class AddLocationDialogFragment extends ForwardGeocodingDialogFragment {
	private UserLocationManager locationManager;

	@Override
	protected void returnResult(String locName, double latitude, double longitude, String tmz)
	{
        if (locName!=null)	{
            locationManager.addLocation(new UserLocation(locName, latitude, longitude, tmz));
        }
	}

	public void setLocationManager(UserLocationManager locationManager) {
		this.locationManager = locationManager;
	}

}
