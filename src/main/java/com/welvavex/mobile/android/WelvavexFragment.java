package com.welvavex.mobile.android;

import android.support.v4.app.Fragment;

/**
 * Base fragment class that gives access to the WelvavexBaseApplication
 */
public class WelvavexFragment extends Fragment {
    /**
     * Call only while attached to an activity whose application is a WelvavexBaseApplication;
     * otherwise this throws.
     */
    protected WelvavexBaseApplication getBaseApplication() {
        return (WelvavexBaseApplication) getActivity().getApplication();
    }
}
