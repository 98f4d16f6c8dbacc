/*
 * Lets the user enter a YouTube user name and password as preferences, copies each change into
 * ConfigurationManager, and once both values are non-empty checks them with a background
 * authentication that turns YouTube uploading on or off. onResume loads the stored values into the
 * two fields with the initing flag raised, so change callbacks fired while loading do not start
 * authentication, and onPause unregisters the listener again. A successful check shows a toast,
 * enables uploading and finishes with RESULT_OK. A failed one disables uploading and sets
 * RESULT_CANCELED but keeps the screen open, so the user can correct the values.
 */
package com.welvavex.mobile.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.welvavex.mobile.android.utilities.AndroidYoutubeUploadHelper;
import com.welvavex.mobile.config.ConfigurationManager;

/**
 * 
 * Activity used to enter YouTube credentials and verify authentication
 *
 */
public class YoutubeCredentialsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private SharedPreferences mSharedPreferences;
    private EditTextPreference youTubeUser;
    private EditTextPreference youTubePass;
    /**
     * Dialog id passed to showDialog and dismissDialog and matched in onCreateDialog.
     */
    private final int PROGRESS_DIALOG = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.youtube_login);

        mSharedPreferences = getPreferenceScreen().getSharedPreferences();

        youTubeUser = (EditTextPreference) getPreferenceScreen().findPreference("youtube_user");
        youTubePass = (EditTextPreference) getPreferenceScreen().findPreference("youtube_password");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Raised before the fields are filled, because setting a field's text can write the
        // preference and call onSharedPreferenceChanged, and that call must not start an
        // authentication.
        initing = true;
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
        
        // The summary repeats the user name so it is visible without opening the field; the
        // password gets no summary.
        youTubeUser.setText(ConfigurationManager.youtubeUserName.get());
        youTubeUser.setSummary(getString(R.string.username) + " " + ConfigurationManager.youtubeUserName.get());
        youTubePass.setText(ConfigurationManager.youtubePassword.get());
        initing = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == PROGRESS_DIALOG) {
            dialog = new ProgressDialog(this, R.style.DefaultProgressDialogTheme);
            // Not cancelable, so it stays up until onPostExecute dismisses it when authentication
            // ends.
            dialog.setCancelable(false);
            ((ProgressDialog) dialog).setMessage(getString(R.string.updating));
        }
        return dialog;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // These keys match the preferences looked up in onCreate; any other key only reaches the
        // check below.
        if ("youtube_user".equals(key)) {
            ConfigurationManager.youtubeUserName.set(sharedPreferences.getString("youtube_user", ""));
            youTubeUser.setSummary(getString(R.string.username) + " "
                    + ConfigurationManager.youtubeUserName.get());

        } else if ("youtube_password".equals(key)) {
            ConfigurationManager.youtubePassword.set(sharedPreferences.getString("youtube_password", ""));
        }

        // Authentication starts only on a user edit that leaves both values non-empty; for
        // example, clearing the password sets it to "" and uploading is switched off.
        if (!initing && !ConfigurationManager.youtubeUserName.isEmpty() && !ConfigurationManager.youtubePassword.isEmpty()) {
        	showDialog(PROGRESS_DIALOG);
        	(new UpdateYouTubeCredentials()).execute();
        } else {
        	ConfigurationManager.uploadToYoutube.set(false);
        }
    }
    
    private boolean initing = true;
    /**
     * Raw AsyncTask: doInBackground runs off the main thread, and onPostExecute runs back on it,
     * so it can touch the UI and finish the activity.
     */
    private class UpdateYouTubeCredentials extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {			
			String auth = AndroidYoutubeUploadHelper.authenticate();
			// Any non-null, non-empty token counts as success; null or "" means the credentials
			// were rejected.
			return new Boolean(auth != null && !auth.equals(""));
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// dismissDialog throws IllegalArgumentException for a dialog that was never shown
			// through showDialog, such as after the activity was recreated, so that case is
			// ignored.
			try {
				dismissDialog(PROGRESS_DIALOG);
			} catch(IllegalArgumentException e) {
				//ignore
			}
			
			if ((Boolean) result) {
				Toast.makeText(YoutubeCredentialsActivity.this, getString(R.string.settings_updated), Toast.LENGTH_LONG).show();
				ConfigurationManager.uploadToYoutube.set(true);
				setResult(RESULT_OK);
				finish();
			} else {
				Toast.makeText(YoutubeCredentialsActivity.this, getString(R.string.invalid_credentials), Toast.LENGTH_LONG).show();
				ConfigurationManager.uploadToYoutube.set(false);
				// The activity does not finish here, so the user can edit the values and trigger
				// another check.
				setResult(RESULT_CANCELED);			
			}
		}
    	
    }
}
