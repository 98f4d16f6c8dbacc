/*
 * Drives registration end to end against a ReplacementServer. The app is launched, and the login
 * prompt's create button records an intent that the register screen is built from. A confirmation
 * that differs by one character is refused with an error and no login. A matching one shows an
 * alert, and accepting it finishes the screen with RESULT_OK. The ConfigurationManager values are
 * the shared state every assertion reads. The server is started per test and stopped in finally.
 */
package com.welvavex.mobile.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.welvavex.allsport.StartApp;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.config.ConfigurationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import replacement.ReplacementServer;

/**
 * "create" on the main page's login prompt opens the register screen; mismatched passwords
 * are refused, matching ones make the account on the server replacement and log the user in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class RegisterActivityTest {

	/**
	 * Replaces the text of the view with the given id; the cast throws ClassCastException if that
	 * id is not an EditText.
	 */
	private static void enter(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	@Test
	public void registersAndLogsInAfterRefusingMismatchedPasswords() throws Exception {
		ReplacementServer server = ReplacementServer.start(0);
		// The finally block stops the server even when an assertion fails.
		try {
			Activity main = StartApp.launch(server).get();
			Dialog prompt = null;
			// Scans every dialog shown so far and keeps the last one still showing that holds a
			// create button, so a dismissed earlier dialog is not picked.
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog.isShowing() && dialog.findViewById(R.id.create_button) != null) {
					prompt = dialog;
				}
			}
			assertNotNull("login prompt shown", prompt);
			prompt.findViewById(R.id.create_button).performClick();
			// The click only records the intent on the main activity, so the register screen is
			// built from that intent here.
			Intent started = shadowOf(main).getNextStartedActivity();
			RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, started).setup().get();

			enter(register, R.id.edit_username, "bob");
			enter(register, R.id.edit_email, "bob@example.org");
			enter(register, R.id.edit_password, "hunter22");
			enter(register, R.id.edit_password_confirm, "hunter23");
			register.findViewById(R.id.login_button).performClick();
			StartApp.settle();
			TextView error = (TextView) register.findViewById(R.id.error_text);
			assertEquals(register.getString(R.string.error_password_mismatch), error.getText().toString());
			// The stored email stays empty and the user stays logged out, showing the refused
			// attempt reached no account.
			assertEquals("", ConfigurationManager.userEmail.get());
			assertFalse(ConfigurationManager.isUserLoggedIn.get());

			enter(register, R.id.edit_password_confirm, "hunter22");
			register.findViewById(R.id.login_button).performClick();
			StartApp.settle();
			AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(done.isShowing());
			// The alert must be confirmed before the screen finishes and the stored user fields
			// are checked.
			done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			StartApp.settle();
			assertTrue(register.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
			assertTrue(ConfigurationManager.isUserLoggedIn.get());
			assertTrue(ConfigurationManager.userId.get() > 0);
			assertEquals("bob", ConfigurationManager.username.get());
			assertEquals("bob@example.org", ConfigurationManager.userEmail.get());
		} finally {
			server.stop();
		}
	}
}
