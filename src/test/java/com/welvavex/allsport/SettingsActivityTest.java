/*
 * A single test opens the settings screen from the main page and sends changes to each
 * preference's change listener. It then checks the value that ConfigurationManager holds. The
 * distance setting is shown in its summary, and each check box is inverted from its current value.
 * A map cache size of 5000 MB is refused with a toast and leaves the stored size as it was, while
 * 100 MB is stored in bytes.
 */
package com.welvavex.allsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.welvavex.allsportle.R;
import com.welvavex.mobile.config.ConfigurationFlag;
import com.welvavex.mobile.config.ConfigurationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import replacement.ReplacementServer;

/**
 * The main page's settings button opens the settings screen; each setting is stored through
 * ConfigurationManager, where the recorder and the map read it; a map cache size outside
 * 1-4096 MB is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SettingsActivityTest {

	/** What the preference's editor or check box hands on when the user changes it. */
	static boolean change(PreferenceActivity screen, String key, Object value) {
		// Calling the listener directly stands in for the user's edit. Its boolean return says
		// whether the preference accepts the value. A disabled preference fails the test with its
		// key as the message.
		Preference preference = screen.findPreference(key);
		assertTrue(key, preference.isEnabled());
		return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	@Test
	public void storesSettingsAndRefusesCacheSizeOutOfRange() throws Exception {
		ReplacementServer server = ReplacementServer.start(0);
		try {
			Activity main = StartApp.launch(server).get();
			// The device's card is mounted, so the map cache size can be edited.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			main.findViewById(R.id.menu_settings_button).performClick();
			SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
					shadowOf(main).getNextStartedActivity()).setup().get();

			// The edit text is a string, but it is stored as a number; the summary then shows it
			// with its unit.
			change(settings, "update_distance_edit", "25");
			assertEquals(25, ConfigurationManager.updateDistance.getLong());
			assertEquals("Distance between recorded points: 25 (Meters)",
					settings.findPreference("update_distance_edit").getSummary().toString());
			String[] keys = {"rest_detection_checkbox", "cache_maps_checkbox", "autostart_checkbox",
					"media_deletion_checkbox", "sound_checkbox"};
			ConfigurationFlag[] flags = {ConfigurationManager.enableRestDetection, ConfigurationManager.Maps.cachingEnabled,
					ConfigurationManager.activityAutoStart, ConfigurationManager.deleteMediaOnTripDelete, ConfigurationManager.sound};
			for (int i = 0; i < keys.length; i++) {
				// Inverting the current value makes each check prove a change, whatever the
				// default is.
				boolean value = !flags[i].get();
				assertTrue(change(settings, keys[i], Boolean.valueOf(value)));
				assertEquals(keys[i], value, flags[i].get());
			}

			// The size is read before the refused change, so the test can show the refusal stored
			// nothing.
			long cacheSize = ConfigurationManager.Maps.mapCacheSize.get();
			change(settings, "maps_cache_size_edit", "5000");
			assertEquals("Cache Size should be between 1 MB and 4096 MB", ShadowToast.getTextOfLatestToast());
			assertEquals(cacheSize, ConfigurationManager.Maps.mapCacheSize.get());
			change(settings, "maps_cache_size_edit", "100");
			// Sizes are stored in bytes: 100 MB is 100 * 1024 * 1024 = 104,857,600.
			assertEquals(100L * 1024 * 1024, ConfigurationManager.Maps.mapCacheSize.get());
		} finally {
			server.stop();
		}
	}
}
