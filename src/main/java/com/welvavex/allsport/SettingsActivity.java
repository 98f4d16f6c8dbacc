/*
 * Preference screen for general settings: update distance, rest detection, map caching and cache
 * size, activity autostart, media deletion with trips, and sound, each bound by its preference key
 * to a ConfigurationManager entry.
 */
package com.welvavex.allsport;

import android.os.Bundle;
import android.view.Window;

import com.welvavex.allsportle.R;
import com.welvavex.mobile.android.WelvavexPreferenceActivity;
import com.welvavex.mobile.config.ConfigurationManager;

import java.util.Hashtable;

/**
 * Deals with application general settings
 * 
 */
public class SettingsActivity extends WelvavexPreferenceActivity {

    /**
     * This method is the entry point to the general settings.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // window features must be requested before calling super
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        requestWindowFeature(Window.FEATURE_RIGHT_ICON);
        
        super.onCreate(savedInstanceState);

        // The key-to-setting map is filled before the preferences are inflated from the settings
        // resource and before the inherited loadPreferences call that follows.
        settings = new Hashtable<>();
        settings.put("update_distance_edit", ConfigurationManager.updateDistance);
        settings.put("rest_detection_checkbox", ConfigurationManager.enableRestDetection);

        // The map caching settings come from the nested ConfigurationManager.Maps group rather
        // than from the top level.
        settings.put("cache_maps_checkbox", ConfigurationManager.Maps.cachingEnabled);
        settings.put("maps_cache_size_edit", ConfigurationManager.Maps.mapCacheSize);
        settings.put("autostart_checkbox", ConfigurationManager.activityAutoStart);
        settings.put("media_deletion_checkbox", ConfigurationManager.deleteMediaOnTripDelete);
        settings.put("sound_checkbox", ConfigurationManager.sound);

        addPreferencesFromResource(R.layout.settings);


        setInitialValues();
        loadPreferences();
    }

    private void setInitialValues() {
    }

}
