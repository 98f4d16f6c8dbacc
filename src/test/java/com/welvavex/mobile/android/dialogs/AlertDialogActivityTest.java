/*
 * Starts AlertDialogActivity with title, message and button-label extras and checks how it
 * answers. Pressing a button on the dialog it shows must finish the activity with result code 2
 * for the positive button and 3 for the negative one. A second test checks that a string-resource
 * message is shown when no message text is given.
 */
package com.welvavex.mobile.android.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogActivityTest {

	/** Extras as OutdoorsBaseActivity.showAlertDialog puts them. */
	private static Intent promptWithText(String text) {
		// An explicit intent names AlertDialogActivity, so it can be built directly with
		// Robolectric.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlertDialogActivity.class);
		intent.putExtra("title", android.R.string.dialog_alert_title);
		intent.putExtra("messageText", text);
		intent.putExtra("pos", android.R.string.yes);
		intent.putExtra("neg", android.R.string.no);
		return intent;
	}

	/**
	 * Builds the activity, presses the given button and requires the activity to be finishing.
	 */
	private static Activity answer(Intent intent, int button) {
		Activity activity = Robolectric.buildActivity(AlertDialogActivity.class, intent).setup().get();
		// The latest dialog is the one the activity showed during setup.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(button).performClick();
		// Running the main looper lets work posted by the click, such as finishing, happen before
		// the assertion.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		return activity;
	}

	@Test
	public void positiveButtonReturnsTwoAndNegativeReturnsThree() {
		Activity yes = answer(promptWithText("Close the trip?"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, shadowOf(yes).getResultCode());

		Activity no = answer(promptWithText("Close the trip?"), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, shadowOf(no).getResultCode());
	}

	/** TrackingBaseActivity.showContinuePrompt passes the message as a string resource. */
	@Test
	public void messageResourceIsShownWhenNoTextIsGiven() {
		Intent intent = promptWithText(null);
		// The key is removed, not just set to null, so the activity sees no message text at all.
		intent.removeExtra("messageText");
		intent.putExtra("message", android.R.string.cancel);
		Robolectric.buildActivity(AlertDialogActivity.class, intent).setup();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// android.R.id.message is the AlertDialog's own message view.
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		assertEquals(RuntimeEnvironment.getApplication().getString(android.R.string.cancel),
				message.getText().toString());
	}
}
