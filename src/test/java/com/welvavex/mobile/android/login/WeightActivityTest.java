/*
 * Checks the weight screen opened after login. It converts the entered weight to kilograms and
 * saves it together with the chosen unit system, and a later login token request restores both
 * from the account. Registering, updating the credentials and calling showWeightDialog must come
 * first, because the screen is built from the intent that call records on the main activity.
 */
package com.welvavex.mobile.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;

import com.welvavex.allsport.AllSportApplication;
import com.welvavex.allsport.StartApp;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.restapi.GetLoginAuthToken;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import replacement.ReplacementServer;

/**
 * The weight screen shown after a first login stores the weight in metric with the chosen
 * unit system and sends both to the account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class WeightActivityTest {

	@Test
	public void storesMetricWeightAndSendsItToTheAccount() throws Exception {
		ReplacementServer server = ReplacementServer.start(0);
		try {
			Activity main = StartApp.launch(server).get();
			LoginManager loginManager = ((AllSportApplication) main.getApplication()).getLoginManager();
			// Registers with no listener; the next assertion shows that registering alone leaves
			// the user logged in.
			new RegisterUser(null, "carol", "secret3").execute();
			StartApp.settle();
			assertTrue(ConfigurationManager.isUserLoggedIn.get());
			loginManager.updateCredentials("carol", "secret3");
			loginManager.showWeightDialog(main, null);
			WeightActivity weight = Robolectric.buildActivity(WeightActivity.class,
					shadowOf(main).getNextStartedActivityForResult().intent).setup().get();

			Spinner units = (Spinner) weight.findViewById(R.id.unitsSpinner);
			// Position 0 of the units spinner is the English entry, as the assertion confirms.
			units.setSelection(0);
			assertEquals(weight.getString(R.string.english), units.getSelectedItem());
			((EditText) weight.findViewById(R.id.edit_weight)).setText("150");
			LoginActivityTest.button(weight.findViewById(android.R.id.content)).performClick();
			StartApp.settle();
			assertTrue(weight.isFinishing());
			assertEquals("english", ConfigurationManager.unitSystem.get());
			// 150 pounds at about 0.4536 kilograms each is 68.04, stored in metric and compared
			// within 0.01.
			assertEquals(68.04, Double.parseDouble(ConfigurationManager.weight.get()), 0.01);

			// The account now holds them: a fresh login reads them back.
			ConfigurationManager.weight.set("0");
			ConfigurationManager.unitSystem.set("metric");
			// The local weight and unit system were overwritten just before, so these assertions
			// pass only if the login reads the values back from the server.
			new GetLoginAuthToken(null).execute();
			StartApp.settle();
			assertEquals(68.04, Double.parseDouble(ConfigurationManager.weight.get()), 0.01);
			assertEquals("english", ConfigurationManager.unitSystem.get());
		} finally {
			server.stop();
		}
	}
}
