package com.welvavex.allsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.EditText;

import com.welvavex.allsportle.R;
import com.welvavex.mobile.android.EditTwitterPreference;
import com.welvavex.mobile.android.YoutubeCredentialsActivity;
import com.welvavex.mobile.android.login.LoginActivity;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.restapi.GetLoginAuthToken;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import replacement.ReplacementServer;

/**
 * The main page's profile button opens the profile screen: log in, units and weight sent to
 * the account, Twitter and Facebook connected and disconnected, YouTube credentials checked
 * against the server replacement, log out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ProfileActivityTest {

	/** Clicks the preference as the list does and returns the screen it started for a result. */
	private static ShadowActivity.IntentForResult click(ProfileActivity profile, String key) {
		profile.findPreference(key).performClick(profile.getPreferenceScreen());
		return shadowOf(profile).getNextStartedActivityForResult();
	}

	@Test
	public void logsInSetsUnitsWeightNetworksYoutubeAndLogsOut() throws Exception {
		ReplacementServer server = ReplacementServer.start(0);
		try {
			Activity main = StartApp.launch(server).get();
			new RegisterUser(null, "dave", "secret4").execute();
			StartApp.settle();
			ConfigurationManager.isUserLoggedIn.set(false);
			main.findViewById(R.id.menu_profile_button).performClick();
			ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
					shadowOf(main).getNextStartedActivity()).setup().get();
			Preference login = profile.findPreference("login");
			assertEquals(profile.getString(R.string.login_pref_title), login.getTitle());

			ShadowActivity.IntentForResult loginScreen = click(profile, "login");
			LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, loginScreen.intent).setup().get();
			((EditText) loginActivity.findViewById(R.id.edit_username)).setText("dave");
			((EditText) loginActivity.findViewById(R.id.edit_password)).setText("secret4");
			loginActivity.doLogin(null);
			StartApp.settle();
			shadowOf(profile).receiveResult(loginScreen.intent, shadowOf(loginActivity).getResultCode(), null);
			StartApp.settle();
			assertEquals(profile.getString(R.string.logout_pref_title), login.getTitle());

			// Units, then the weight typed in them: stored in kg and sent to the account.
			SettingsActivityTest.change(profile, "unit_system", "english");
			SettingsActivityTest.change(profile, "weight_edit", "176");
			StartApp.settle();
			assertEquals(79.83, Double.parseDouble(ConfigurationManager.weight.get()), 0.01);

			// Twitter: its screen takes the account, and the server connects it.
			EditTwitterPreference twitter = Robolectric.buildActivity(EditTwitterPreference.class,
					click(profile, "twitter_checkbox").intent).setup().get();
			((EditTextPreference) twitter.findPreference("twitter_user")).setText("dave_tw");
			((EditTextPreference) twitter.findPreference("twitter_password")).setText("tweet");
			StartApp.settle();
			assertTrue(twitter.isFinishing());
			assertTrue(ConfigurationManager.twitterSetup.get());
			click(profile, "twitter_checkbox");
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			StartApp.settle();
			assertFalse(ConfigurationManager.twitterSetup.get());

			// Facebook: the sign-in stand-in's session, then the server links the account.
			click(profile, "facebook_checkbox");
			StartApp.settle();
			assertTrue(ConfigurationManager.facebookSetup.get());
			click(profile, "facebook_checkbox");
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			StartApp.settle();
			assertFalse(ConfigurationManager.facebookSetup.get());

			// YouTube: the video service signs in with this server's account.
			ShadowActivity.IntentForResult youtubeScreen = click(profile, "youtube_checkbox");
			YoutubeCredentialsActivity youtube = Robolectric.buildActivity(YoutubeCredentialsActivity.class,
					youtubeScreen.intent).setup().get();
			((EditTextPreference) youtube.findPreference("youtube_user")).setText("dave");
			((EditTextPreference) youtube.findPreference("youtube_password")).setText("secret4");
			StartApp.settle();
			assertTrue(youtube.isFinishing());
			assertTrue(ConfigurationManager.uploadToYoutube.get());

			click(profile, "login");
			assertEquals(profile.getString(R.string.login_pref_title), login.getTitle());
			assertFalse(ConfigurationManager.isUserLoggedIn.get());
			// The account kept the units and weight.
			ConfigurationManager.username.set("dave");
			ConfigurationManager.password.set("secret4");
			new GetLoginAuthToken(null).execute();
			StartApp.settle();
			assertEquals(79.83, Double.parseDouble(ConfigurationManager.weight.get()), 0.01);
			assertEquals("english", ConfigurationManager.unitSystem.get());
		} finally {
			server.stop();
		}
	}
}
