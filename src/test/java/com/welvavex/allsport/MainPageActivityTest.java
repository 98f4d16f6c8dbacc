/*
 * Launches the app against a local server and checks the main page it opens. The carousel adapter
 * and the application's carousel items must both hold one entry per name in the activity name
 * array. A licence dialog must also be among the shown dialogs.
 */
package com.welvavex.allsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Adapter;

import com.welvavex.allsportle.R;
import com.welvavex.mobile.android.widgets.WarpFlow;
import com.welvavex.mobile.vending.licensing.dialogs.LVLDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import replacement.ReplacementServer;

/**
 * The launcher intent starts the main page with the carousel filled from the activity arrays,
 * and the licence check, which the stand-in refuses, shows its dialog over it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainPageActivityTest {

	@Test
	public void launcherShowsCarouselAndLicenceDialog() throws Exception {
		ReplacementServer server = ReplacementServer.start(0);
		try {
			Activity main = StartApp.launch(server).get();
			assertTrue(main instanceof MainPageActivity);

			String[] names = main.getResources().getStringArray(R.array.activity_name);
			Adapter carousel = ((WarpFlow) main.findViewById(R.id.Gallery01)).getAdapter();
			assertEquals(names.length, carousel.getCount());
			// The application's own list must match the array in size and in its first name, not
			// just the adapter.
			assertEquals(names.length, ((AllSportApplication) main.getApplication()).getCarouselItems().size());
			assertEquals(names[0], ((AllSportApplication) main.getApplication()).getCarouselItems().get(0).getName());

			boolean licenceDialog = false;
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				// One showing LVLDialog is enough, and any other shown dialogs are ignored.
				licenceDialog |= dialog instanceof LVLDialog && dialog.isShowing();
			}
			assertTrue("licence dialog shown", licenceDialog);
		} finally {
			server.stop();
		}
	}
}
