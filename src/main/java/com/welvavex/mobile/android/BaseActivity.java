package com.welvavex.mobile.android;

import com.welvavex.mobile.android.login.LoginManager;

/**
 * The part shared by the app's activity bases (WelvavexBaseActivity, WelvavexPreferenceActivity)
 * that GpsApp relies on. Implementations must be android.app.Activity subclasses, since GpsApp
 * casts them to Activity.
 */
public interface BaseActivity {

	/**
	 * @return the application's login manager
	 */
	public LoginManager getLoginManager();
}
