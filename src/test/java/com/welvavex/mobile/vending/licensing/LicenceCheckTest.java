/*
 * Runs the app's licence verification under Robolectric and checks two results: the listener hears
 * exactly one state, DENIED, and the ordinal of that state is stored in the default shared
 * preferences under the pref_lvl_state key.
 */
package com.welvavex.mobile.vending.licensing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.preference.PreferenceManager;


import com.welvavex.allsportle.R;
import com.welvavex.mobile.android.OutdoorsApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The licence check the main page starts: no licence server grants it, so it ends DENIED.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {

	@Test
	public void theLicenceCheckEndsDenied() {
		OutdoorsApplication app = (OutdoorsApplication) RuntimeEnvironment.getApplication();
		// The permission is granted on the shadow application before the check starts.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		final List<LVLState> states = new ArrayList<LVLState>();

		app.verifyLicenseState(new LVLLicenseListener() {
			public void setLVLState(LVLState state) {
				states.add(state);
			}
		}, app.getPackageName());
		// Runs every task queued on the main looper, so any state posted there reaches states
		// before the asserts.
		shadowOf(Looper.getMainLooper()).idle();

		List<LVLState> denied = new ArrayList<LVLState>();
		denied.add(LVLState.DENIED);
		assertEquals(denied, states);
		// The default of -1 matches no ordinal, so a state that was never stored fails this check.
		assertEquals(LVLState.DENIED.ordinal(), PreferenceManager.getDefaultSharedPreferences(app)
				.getInt(app.getString(R.string.pref_lvl_state), -1));
	}
}
