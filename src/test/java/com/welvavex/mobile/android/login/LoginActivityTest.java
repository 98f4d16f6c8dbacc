/*
 * Tests the login screen reached from the main page's login prompt. Before each test the app is
 * launched against a fresh server replacement, which is stopped afterwards. openLoginScreen finds
 * the showing prompt, presses its login button and builds the LoginActivity from the intent the
 * main page started for a result. enter types the credentials, clicks the screen's first button
 * and lets the app settle. Login state is read back from ConfigurationManager's stored values.
 */
package com.welvavex.mobile.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welvavex.allsport.StartApp;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import replacement.ReplacementServer;

/**
 * The main page's login prompt opens the login screen, which logs in against the server
 * replacement; a wrong password shows the error and clears the credentials; user names and
 * passwords outside the checked lengths are refused before any request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class LoginActivityTest {

	/**
	 * A new server and main activity are made for each test.
	 */
	private ReplacementServer server;
	private Activity main;

	@Before
	public void startApp() throws Exception {
		server = ReplacementServer.start(0);
		main = StartApp.launch(server).get();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Clicks the prompt's "Log in" and builds the login screen the main page asked for. */
	private LoginActivity openLoginScreen() {
		Dialog prompt = null;
		// Every shown dialog is checked; the last one still showing with a login button is used.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog.findViewById(R.id.login_button) != null) {
				prompt = dialog;
			}
		}
		assertNotNull("login prompt shown", prompt);
		prompt.findViewById(R.id.login_button).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// The login screen must be started for a result with LoginManager's login request code.
		assertEquals(LoginManager.LOGIN_REQUEST, started.requestCode);
		return Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
	}

	private static void enter(Activity screen, String username, String password) throws Exception {
		((EditText) screen.findViewById(R.id.edit_username)).setText(username);
		((EditText) screen.findViewById(R.id.edit_password)).setText(password);
		// The search starts at the content root, so the first button in depth-first order is
		// pressed.
		button(screen.findViewById(android.R.id.content)).performClick();
		// Settling after the click lets the assertions see what the click led to.
		StartApp.settle();
	}

	/** The first button under the view: the layouts' buttons wired by android:onClick have no id. */
	static Button button(View view) {
		// The search is depth-first in child order and returns null when the tree holds no Button.
		if (view instanceof Button) {
			return (Button) view;
		}
		// The loop condition also checks for ViewGroup, so a view that is not a group ends the
		// search there.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Button found = button(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void logsInAfterWrongPasswordThenAsksForWeight() throws Exception {
		// The account is created directly on the server replacement before the login screen is
		// opened.
		new RegisterUser(null, "alice", "secret1").execute();
		StartApp.settle();
		// The logged-in flag and session key are reset so that the login screen starts from a
		// logged-out state.
		ConfigurationManager.isUserLoggedIn.set(false);
		ConfigurationManager.sessionKey.set("");

		LoginActivity login = openLoginScreen();
		enter(login, "alice", "wrong-password");
		TextView error = (TextView) login.findViewById(R.id.error_text);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals("Unknown username or wrong password", error.getText().toString());
		// A failed login leaves username and password as empty strings.
		assertEquals("", ConfigurationManager.username.get());
		assertEquals("", ConfigurationManager.password.get());
		assertFalse(ConfigurationManager.isUserLoggedIn.get());
		assertFalse(login.isFinishing());

		enter(login, "alice", "secret1");
		assertTrue(login.isFinishing());
		// A successful login finishes with RESULT_OK and stores the entered username and password.
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(ConfigurationManager.isUserLoggedIn.get());
		assertFalse(ConfigurationManager.isSessionKeyExpired());
		assertEquals("alice", ConfigurationManager.username.get());
		assertEquals("secret1", ConfigurationManager.password.get());
		// A first login with no weight on the account asks for it.
		Intent weight = shadowOf(main).getNextStartedActivityForResult().intent;
		// The weight screen is started from the main page, not from the login screen.
		assertEquals(WeightActivity.class.getName(), weight.getComponent().getClassName());
	}

	@Test
	public void refusesLengthsOutsideTheChecksBeforeAnyRequest() throws Exception {
		LoginActivity login = openLoginScreen();
		TextView error = (TextView) login.findViewById(R.id.error_text);
		// Each row gives a username, a password and a word the error must contain. "ab" is too
		// short, "bob!" fails only on its '!', "1234" is a four-character password, and the last
		// password is 65 'p' characters built from 65 NUL chars.
		String[][] refused = {{"ab", "secret1", "user name"}, {"bob!", "secret1", "user name"},
				{"bob", "1234", "password"}, {"bob", new String(new char[65]).replace('\0', 'p'), "password"}};
		for (String[] input : refused) {
			enter(login, input[0], input[1]);
			// The actual error text is the failure message, so a mismatch shows what was
			// displayed.
			assertTrue(error.getText().toString(), error.getText().toString().contains(input[2]));
			// Nothing was stored, so LoginManager sent no request.
			assertEquals("", ConfigurationManager.username.get());
			// A refused entry keeps the login screen open.
			assertFalse(login.isFinishing());
		}
	}
}
