/*
 * Tests that ConfigurationManager settings persist across simulated restarts. restart closes the
 * SQLite record store, installs a new AndroidPlatformProvider and re-inits from "GPSAPP_CONFIG",
 * so values read after it come from the database rather than from memory. The database is closed
 * after each test.
 */
package com.welvavex.mobile.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.AndroidPlatformProvider;
import com.welvavex.mobile.android.file.SQLiteRecordStore;
import com.welvavex.mobile.util.DateTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationManagerTest {

	private Activity activity;

	@Before
	public void start() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).get();
		restart();
	}

	@After
	public void closeDatabase() {
		SQLiteRecordStore.closeDB();
	}

	/** As GpsApp starts: a new platform provider opens the database, then the store is read. */
	private void restart() throws Exception {
		SQLiteRecordStore.closeDB();
		Application.setPlatformProvider(new AndroidPlatformProvider(activity.getApplication(), activity, null));
		ConfigurationManager.init("GPSAPP_CONFIG");
	}

	@Test
	public void settingsAreReadBackFromTheStoreAfterAFreshInit() throws Exception {
		ConfigurationManager.username.set("alice");
		ConfigurationManager.password.set("s3cret");
		restart();
		assertEquals("alice", ConfigurationManager.username.get());
		assertEquals("s3cret", ConfigurationManager.password.get());
		// The dumpRMS output must not contain the password text.
		assertFalse(ConfigurationManager.dumpRMS().contains("s3cret"));
	}

	@Test
	public void flagAndNumberKeepTheirTypesAcrossInit() throws Exception {
		assertTrue(ConfigurationManager.sound.get());
		// Defaults: sound is on, and the recording trip id is -1.
		assertEquals(-1L, ConfigurationManager.currentlyRecordingTripId.get());
		ConfigurationManager.sound.toggle();
		ConfigurationManager.currentlyRecordingTripId.set(42);
		// 4200000000 is above 2147483647, the int maximum, so reading it back checks that the
		// value is stored as a long and not cut to 32 bits.
		ConfigurationManager.currentlyRecordingTripId.set(4200000000L);
		restart();
		assertFalse(ConfigurationManager.sound.get());
		assertEquals(4200000000L, ConfigurationManager.currentlyRecordingTripId.get());
		assertTrue(ConfigurationManager.currentlyRecordingTripId.isInPersistantMemory());
	}

	@Test
	public void clearedSettingReadsItsDefaultAfterInit() throws Exception {
		ConfigurationManager.sessionKey.set("key");
		// clearSetting removes the stored value, so after restart the setting reads its default ""
		// and is not held in persistent memory.
		ConfigurationManager.sessionKey.clearSetting();
		restart();
		assertEquals("", ConfigurationManager.sessionKey.get());
		assertFalse(ConfigurationManager.sessionKey.isInPersistantMemory());
	}

	@Test
	public void sessionKeyExpiresWhenMissingUnstampedOrADayOld() {
		ConfigurationManager.sessionKey.set("");
		ConfigurationManager.sessionKeyTimeStamp.set(System.currentTimeMillis());
		// An empty key counts as expired even with a fresh stamp.
		assertTrue(ConfigurationManager.isSessionKeyExpired());
		ConfigurationManager.sessionKey.set("key");
		assertFalse(ConfigurationManager.isSessionKeyExpired());
		ConfigurationManager.sessionKeyTimeStamp.set(-1L);
		// A stamp of -1 marks the key as unstamped, which counts as expired.
		assertTrue(ConfigurationManager.isSessionKeyExpired());
		ConfigurationManager.sessionKeyTimeStamp.set(System.currentTimeMillis() - DateTime.MILLIS_PER_DAY);
		// A key stamped exactly one day ago already counts as expired.
		assertTrue(ConfigurationManager.isSessionKeyExpired());
	}
}
