/*
 * Starts the app against a local server, then drives the main page's help menu and back key
 * through Robolectric shadows. It checks the intents that are started and the exit question with
 * its two answers. Each test starts its own server and stops it in a finally block.
 */
package com.welvavex.allsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.welvavex.allsportle.R;
import com.welvavex.mobile.gps.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import replacement.ReplacementServer;

/**
 * The main page's help menu opens the feedback, bug, Facebook and Twitter pages and the help
 * page with the version; back asks before the app closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class HelpAndExitTest {

	@Test
	public void helpMenuOpensPagesAndVersion() throws Exception {
		ReplacementServer server = ReplacementServer.start(0);
		try {
			Activity main = StartApp.launch(server).get();
			// Each call takes one queued intent, so this drains everything the launch started.
			// After it, getNextStartedActivity returns only what a menu item starts.
			while (shadowOf(main).getNextStartedActivity() != null) {
				// forget what the start opened
			}
			int[] urls = {R.string.feedback_url, R.string.bug_url, R.string.facebook_url, R.string.twitter_url};
			// The loop runs one step past the URLs. Items 0 to 3 must open the four pages as view
			// intents, and item 4 must open the help page.
			for (int i = 0; i <= urls.length; i++) {
				main.findViewById(R.id.menu_help_button).performClick();
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
				Intent intent = shadowOf(main).getNextStartedActivity();
				if (i < urls.length) {
					assertEquals(Intent.ACTION_VIEW, intent.getAction());
					assertEquals(main.getString(urls[i]), intent.getDataString());
				} else {
					Activity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
					String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
					assertEquals(version, ((TextView) help.findViewById(R.id.help_version)).getText().toString());
					// An empty version name would make the equality check above prove nothing.
					assertFalse(version.length() == 0);
				}
			}
		} finally {
			server.stop();
		}
	}

	@Test
	public void backAsksThenNoKeepsAndYesCloses() throws Exception {
		ReplacementServer server = ReplacementServer.start(0);
		try {
			Activity main = StartApp.launch(server).get();
			// Location managers exist after launch. Answering no must leave them in place, and
			// answering yes must empty the list.
			assertFalse(LocationManager.getAll().isEmpty());
			AlertDialog question = pressBack(main);
			assertEquals(main.getString(R.string.exit_message), shadowOf(question).getMessage().toString());
			question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			StartApp.settle();
			assertFalse(main.isFinishing());
			assertFalse(LocationManager.getAll().isEmpty());

			// A second back press shows a new question, and its positive button is what closes the
			// app.
			pressBack(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			StartApp.settle();
			assertTrue(main.isFinishing());
			assertTrue("closeApp destroyed the location managers", LocationManager.getAll().isEmpty());
		} finally {
			server.stop();
		}
	}

	private static AlertDialog pressBack(Activity main) {
		// Only a key-down event is sent, and the exit question must already be showing after it.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(question.isShowing());
		return question;
	}
}
