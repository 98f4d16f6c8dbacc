/*
 * Preference screen for the user profile: weight, unit system, and the Facebook, Twitter and
 * YouTube toggles.
 */
package com.welvavex.allsport;

import android.os.Bundle;
import android.view.Window;

import com.welvavex.allsportle.R;
import com.welvavex.mobile.android.WelvavexPreferenceActivity;
import com.welvavex.mobile.config.ConfigurationManager;

import java.util.Hashtable;

public class ProfileActivity extends WelvavexPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These window features are requested before super.onCreate, since Android requires window
        // features to be set before any content is added.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        requestWindowFeature(Window.FEATURE_RIGHT_ICON);
        super.onCreate(savedInstanceState);

        // Maps each preference key in the profile resource to its ConfigurationManager entry; the
        // map is filled before the inherited loadPreferences and setupLoginPrefs calls run.
        settings = new Hashtable<>();
        settings.put("weight_edit", ConfigurationManager.weight);
        settings.put("unit_system", ConfigurationManager.unitSystem);
        settings.put("facebook_checkbox", ConfigurationManager.facebookSetup);
        settings.put("twitter_checkbox", ConfigurationManager.twitterSetup);
        settings.put("youtube_checkbox", ConfigurationManager.uploadToYoutube);

        addPreferencesFromResource(R.layout.profile);

        setInitialValues();
        loadPreferences();
        setupLoginPrefs();
    }

    private void setInitialValues() {
    }
}
