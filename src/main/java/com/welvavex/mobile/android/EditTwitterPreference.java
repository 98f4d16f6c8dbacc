/*
 * Lets the user enter a Twitter username and password and checks them with a network call.
 * onResume copies the stored values from ConfigurationManager into the two fields. While the
 * screen is visible, each edit is written back to ConfigurationManager. Once both values are
 * non-empty, ConnectTwitter runs behind a progress dialog. Success marks Twitter as set up,
 * returns RESULT_OK and closes the screen. Failure clears the setup flag and shows the error
 * message.
 */
package com.welvavex.mobile.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.ConnectTwitter;

public class EditTwitterPreference extends PreferenceActivity implements OnSharedPreferenceChangeListener {
	/**
	 * Id used by showDialog, dismissDialog and onCreateDialog to refer to the same progress
	 * dialog.
	 */
	private final int PROGRESS_DIALOG = 1;

	private SharedPreferences mSharedPreferences;
	
	private EditTextPreference twitterUser;
	private EditTextPreference twitterPass;
	
	/**
	 * True while onResume loads the stored values into the fields, so that changes those writes
	 * cause do not start a credential check.
	 */
	private boolean initing = true;

	

	@Override
	protected void onResume() {
		super.onResume();
		initing = true;
		// Registered before the setText calls, so writes they make can reach
		// onSharedPreferenceChanged; the initing flag is what keeps those from starting a check.
		mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
		twitterUser.setText(ConfigurationManager.twitterUsername.get());
		// The summary shows the username label followed by the stored name, for example "Username
		// bob".
		twitterUser.setSummary(getString(R.string.username) + " " + ConfigurationManager.twitterUsername.get());
		twitterPass.setText(ConfigurationManager.twitterPassword.get());
		initing = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.twitter_pref);
		// Set here because onCreate runs before onResume, which uses these fields.
		mSharedPreferences = getPreferenceScreen().getSharedPreferences();
		// These keys must match the keys in the twitter_pref layout and the keys tested in
		// onSharedPreferenceChanged.
		twitterUser = (EditTextPreference) getPreferenceScreen().
				findPreference("twitter_user");
		twitterPass = (EditTextPreference) getPreferenceScreen().
				findPreference("twitter_password");
    }
    
	
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;

		// Any other id gives null.
		if (id == PROGRESS_DIALOG) {
			dialog = new ProgressDialog(this, R.style.DefaultProgressDialogTheme);
			dialog.setMessage(getString(R.string.updating));
		}

		return dialog;
	}
	
	final Runnable mUpdateFailure = new Runnable() {
		public void run() {
			Toast.makeText(EditTwitterPreference.this, getString(R.string.invalid_credentials), Toast.LENGTH_LONG).show();
		}
	};
	
	final Runnable mUpdateSuccess = new Runnable() {
		public void run() {
			Toast.makeText(EditTwitterPreference.this, getString(R.string.settings_updated), Toast.LENGTH_LONG).show();
		}
	};
	
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the two credential keys are copied into ConfigurationManager; any other key goes
		// straight to the credential test below.
		if ("twitter_user".equals(key)) {
			ConfigurationManager.twitterUsername.set(sharedPreferences.getString("twitter_user", ""));
			twitterUser.setSummary(getString(R.string.username) + " " + ConfigurationManager.twitterUsername.get());
		} else if ("twitter_password".equals(key)) {
			ConfigurationManager.twitterPassword.set(sharedPreferences.getString("twitter_password", ""));
		}
		
		// Example: user "bob" with an empty password takes the else branch and clears
		// twitterSetup; with both filled and initing false, a check starts. A change that arrives
		// while initing is true also takes the else branch.
		if (!initing && !ConfigurationManager.twitterUsername.isEmpty() && !ConfigurationManager.twitterPassword.isEmpty()) {
			updateTwitterInfo();
		} else {
			ConfigurationManager.twitterSetup.set(false);
		}
	}

	private void updateTwitterInfo() {
		// Both callbacks dismiss this dialog, and they catch the IllegalArgumentException that
		// dismissDialog throws when no dialog with this id is known.
		showDialog(PROGRESS_DIALOG);
		
		ConnectTwitter connectTwitter = new ConnectTwitter(new RestAPISuccessFailureListener() {
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
				try {
					dismissDialog(PROGRESS_DIALOG);
				} catch (IllegalArgumentException e) {}
				runOnUiThread(mUpdateSuccess);
				ConfigurationManager.twitterSetup.set(true);
				setResult(RESULT_OK);
				// setResult comes before finish, so the caller receives RESULT_OK.
				finish();
			}
			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, final Exception e) {
				try {
					dismissDialog(PROGRESS_DIALOG);
				} catch (IllegalArgumentException ee) {}
				ConfigurationManager.twitterSetup.set(false);
				// The screen stays open on failure so the user can correct the values, and it
				// reports RESULT_CANCELED if they leave.
				setResult(RESULT_CANCELED);
				//Notify user that login failed
				EditTwitterPreference.this.runOnUiThread(new Runnable() {
				    public void run() {
				    	Toast.makeText(EditTwitterPreference.this, e.getMessage(), Toast.LENGTH_LONG).show();
				    }
				});
			}
		});
		// Starts the request; the outcome comes back only through the listener above.
		connectTwitter.execute();
	}
}
