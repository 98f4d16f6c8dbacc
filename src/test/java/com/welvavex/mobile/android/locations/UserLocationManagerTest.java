/*
 * Exercises UserLocationManager's storage of named locations under Robolectric's application
 * context. The tests add locations, read them back through a cursor and the location list, and set
 * or clear a preferred location. The preferred location's name and latitude are checked in the
 * default shared preferences.
 */
package com.welvavex.mobile.android.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserLocationManagerTest {

	/**
	 * JUnit creates a new test instance for each test, so each test reads the application
	 * Robolectric set up for it.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void savedLocationsComeBackByNameAndOneBecomesTheAppsPreferredLocation() {
		UserLocationManager manager = new UserLocationManager(context);
		UserLocation tempe = new UserLocation("Tempe", 33.4255, -111.94, "America/Phoenix");
		manager.addLocation(tempe);
		manager.addLocation(new UserLocation("Boulder", 40.015, -105.2705, "America/Denver"));

		Cursor cursor = manager.getLocationsCursor();
		// Two saved locations mean two rows in the cursor.
		assertEquals(2, cursor.getCount());
		cursor.moveToFirst();
		// Boulder comes first though it was added second, so the cursor is expected in name order;
		// column 1 holds the name and column 0 the id.
		assertEquals("Boulder", cursor.getString(1));
		cursor.moveToNext();
		assertEquals(tempe.getId(), cursor.getLong(0));
		cursor.close();

		// No location is preferred until one is set.
		assertNull(manager.getPreferredLocation());
		manager.setPreferredLocation(tempe.getId());
		UserLocation preferred = manager.getPreferredLocation();
		assertEquals(tempe.getId(), preferred.getId());
		assertEquals("America/Phoenix", preferred.getTimeZoneName());
		// AndroidLocationManager reads the preferred place from these preferences.
		assertEquals("Tempe", PreferenceManager.getDefaultSharedPreferences(context).getString("pref_location_name", null));
		// Latitude 33.4255 is stored as a long in millionths of a degree: 33.4255 × 1,000,000 =
		// 33425500.
		assertEquals(33425500, PreferenceManager.getDefaultSharedPreferences(context).getLong("pref_location_lat", 0));
	}

	@Test
	public void deletedOrClearedPreferredLocationFallsBackToCurrentLocation() {
		UserLocationManager manager = new UserLocationManager(context);
		UserLocation home = new UserLocation("Home", 1.5, 2.5, "UTC");
		manager.addLocation(home);
		manager.setPreferredLocation(home.getId());

		manager.deleteLocation(home.getId());
		// Deleting the preferred location leaves no preferred location.
		assertNull(manager.getPreferredLocation());

		// Setting id 0 clears the stored name, which leaves current location in use.
		manager.setPreferredLocation(0);
		assertNull(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_location_name", null));
		// The deleted Home location does not come back in the list.
		assertEquals(0, manager.getLocations().size());
	}
}
