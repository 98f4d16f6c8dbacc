/*
 * Provides the shared base for the app's settings screens. On first creation it boots the
 * application object. Otherwise it binds preference widgets to ConfigurationManager items, and
 * handles login, registration and the Facebook, Twitter and YouTube connections. loadPreferences
 * walks the `settings` table and picks a handler for each item by identity. Weight, distances and
 * cache size are stored in metric units (kg, meters, bytes) and shown in the user's units. The
 * displayed strings are cached in fields that the change listeners share. Subclasses must fill
 * `settings` before calling loadPreferences, and must call setupLoginPrefs only when "login" and
 * "register" preferences exist. The Facebook flow runs from loginFB through LoginDialogListener
 * and SessionEvents to SampleAuthListener, which then registers the connection with the server.
 */
package com.welvavex.mobile.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.facebook.android.Util;
import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.map.WelvavexTileFilesystemProvider;
import com.welvavex.mobile.android.service.TripSyncService;
import com.welvavex.mobile.android.user.SQLiteUserProfileManager;
import com.welvavex.mobile.android.utilities.AndroidYoutubeUploadHelper;
import com.welvavex.mobile.config.ConfigurationItem;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.MathUtil;
import com.welvavex.outdoors.gpsapp.android.GpsApp;
import com.welvavex.outdoors.gpsapp.init.UserProfileManager;
import com.welvavex.outdoors.gpsapp.onlinetrips.OnlineTripManager;
import com.welvavex.outdoors.gpsapp.restapi.AccountUpdate;
import com.welvavex.outdoors.gpsapp.restapi.ConnectFacebook;
import com.welvavex.outdoors.gpsapp.restapi.DisconnectSocialNetwork;
import com.welvavex.outdoors.gpsapp.restapi.GetSocialNetworkStatus;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Abstract: subclasses supply the preference screen, the `settings` table and the initAppSpecifics
 * and syncPurchases behaviour, while BaseActivity requires getLoginManager.
 */
public abstract class WelvavexPreferenceActivity extends PreferenceActivity implements BaseActivity {

	/**
	 * Request code for the registration activity; a successful result refreshes login state and
	 * starts purchase and trip syncs.
	 */
	protected static final int REGISTER = 1234;
	/**
	 * Request code for the YouTube credentials screen; any result only refreshes the YouTube
	 * checkbox summary.
	 */
	protected static final int YOUTUBE = 1235;
	/**
	 * Maps a preference key to its ConfigurationItem; loadPreferences binds only keys whose
	 * preference is found on the current screen.
	 */
	protected Hashtable<String, ConfigurationItem> settings;
	protected EditTextPreference weightPreference;
	protected EditTextPreference mapCacheSizePreference;
	protected Preference loginPreference;
	protected Preference registerPreference;
	protected ListPreference unitSystemPreference;
	protected EditTextPreference updateDistancePreference;
	protected EditTextPreference arrivalRadiusPreference;
	/**
	 * Kept in a field because SharedPreferences holds registered listeners only weakly, so a local
	 * listener could be collected and stop firing.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener prefListener;

	/**
	 * Cached display strings are in the user's current units with any decimal part cut off; the
	 * listeners compare new input against them to skip unchanged values.
	 */
	private String displayedUpdateDistanceValue;
	private String displayedArrivalRadiusValue;
	/**
	 * Summary prefixes are read from the preference once at bind time, so each refreshed summary
	 * is prefix + value + unit suffix.
	 */
	private String arrivalRadiusSummary;
	private String updateDistanceSummary;
	protected CheckBoxPreference facebookCheckbox;
	protected CheckBoxPreference twitterCheckbox;
	protected CheckBoxPreference youTubeCheckbox;
	/**
	 * Unit suffix shared by the arrival radius and update distance summaries; whichever update
	 * method ran last sets it from the current unit system.
	 */
	private String mUnits;

	private String displayedMapCacheValue;
	private String mapCacheSizeSummary;
	/**
	 * Tile cache provider, created only when the map cache preference is bound;
	 * updateMapCacheStatus depends on it being set.
	 */
	private WelvavexTileFilesystemProvider ttfsp;
	/**
	 * Bytes used by the tile cache, written by the background thread in updateMapCacheStatus.
	 */
	private long currentlyUsedSpace = 0;

	/**
	 * The cast requires the manifest's application class to be a WelvavexBaseApplication.
	 */
	protected WelvavexBaseApplication getBaseApplication() {
		return (WelvavexBaseApplication) getApplication();
	}

	@Override
	public LoginManager getLoginManager() {
		return getBaseApplication().getLoginManager();
	}

	/**
	 * Shown in the logged-in summary; subclasses may override it to show a different name.
	 */
	protected String getDisplayUsername() {
		return ConfigurationManager.username.get();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The application-level flag makes this bootstrap run once per process, whichever settings
		// screen opens first.
		if (!getBaseApplication().isInitialized()) {
			ProgressDialog loadingDialog = ProgressDialog.show(this, "", getResources().getText(R.string.appLoading));
			loadingDialog.setCancelable(true);
			// Cancelling the loading dialog closes the screen instead of leaving a half-started
			// app behind it.
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});

			try {
				// The GpsApp instance is installed before initAppSpecifics, so the subclass hook
				// can already use it.
				Application.setInstance(new GpsApp(this));

				this.initAppSpecifics();
			} catch (Throwable t) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.error)
				.setMessage(R.string.error_starting_app)
				.setPositiveButton(R.string.ok, null);
				AlertDialog alert = builder.create();
				alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}		
				});

				alert.show();
				t.printStackTrace();
			}

			// Runs whether or not initialization threw, so a later onCreate will not retry the
			// bootstrap.
			getBaseApplication().setInitialized();

			loadingDialog.dismiss();
		}
	}

	public void onDestroy() {
		// The auth listener is registered through static SessionEvents calls, so it is removed
		// here before the activity goes away.
		this.fbcleanup();
		super.onDestroy();
	}

	/**
	 * Binds each known preference to its configuration item; the order of the Hashtable's keys is
	 * not defined, so no branch may rely on another item having been bound first.
	 */
	protected void loadPreferences(){

		Enumeration<String> keys = settings.keys();

		while (keys.hasMoreElements()) {
			String settingName = keys.nextElement();

			ConfigurationItem configItem = settings.get(settingName);

			Preference setting = findPreference(settingName);

			// Keys with no matching preference on this screen, or without an item, are skipped
			// silently.
			if (setting != null && configItem != null) {

				// Items are matched by reference against the static ConfigurationManager
				// instances, so each special case is chosen by identity, not by key text.
				if (configItem == ConfigurationManager.weight) {
					this.weightPreference = (EditTextPreference)setting;

					updateDisplayedWeight(this.weightPreference);

					final Preference weightPref = setting;
					setting.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						public boolean onPreferenceChange(Preference pref, Object value) {

							// Empty input is ignored. In the english system the typed value is in
							// pounds and is converted to metric, so the stored weight is always
							// kilograms.
							if (((String) value).length() != 0) {
								if (ConfigurationManager.unitSystem.get().equals("english")){
									ConfigurationManager.weight.set(UnitFormatter.convertWeight("english", "metric", (String) value));						
								}
								else{
									ConfigurationManager.weight.set((String) value);
								}

								updateDisplayedWeight((EditTextPreference)weightPref);	
								
								if(getLoginManager().isUserLoggedIn()) {
									// The weight is also part of the server account, so it is
									// pushed whenever a user is logged in.
									updateOnlineInfo();
								}

							}
							// Returns false so Android does not persist the raw typed text;
							// updateDisplayedWeight has already written the converted display
							// value.
							return false;

						}

					});	

				}
				else if (configItem == ConfigurationManager.unitSystem) {
					setting = (ListPreference)setting;
					this.unitSystemPreference = (ListPreference)setting;
					// The entry values are fixed as "english" then "metric", so the labels in
					// R.array.units must be in the same order.
					unitSystemPreference.setEntries(R.array.units);
					unitSystemPreference.setEntryValues(new CharSequence[]{"english", "metric"});

					unitSystemPreference.setValue(ConfigurationManager.unitSystem.get());

					// Returns true so the list persists the choice, after re-rendering weight,
					// arrival radius and update distance from their stored metric values in the
					// new units.
					unitSystemPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

						public boolean onPreferenceChange(Preference preference, Object newValue) {
							ConfigurationManager.unitSystem.set((String) newValue);
							WelvavexPreferenceActivity.this.unitSystemPreference.setValue((String) newValue);
							if(weightPreference != null){
								updateDisplayedWeight(weightPreference);
							}
							if(arrivalRadiusPreference != null){
								updateDisplayArrivalRadius(ConfigurationManager.arrivalRadius.get());
								arrivalRadiusPreference.setSummary(arrivalRadiusSummary+displayedArrivalRadiusValue+mUnits);
								arrivalRadiusPreference.setText(displayedArrivalRadiusValue);
							}
							if(updateDistancePreference != null){
								updateDisplayUpdateDistance(ConfigurationManager.updateDistance.getLong());
								updateDistancePreference.setSummary(updateDistanceSummary+displayedUpdateDistanceValue+mUnits);
								updateDistancePreference.setText(displayedUpdateDistanceValue);
							}
							return true;

						}
					});

				} else if (configItem == ConfigurationManager.facebookSetup){
					// fbInit must run before any Facebook action, because loginFB and logoutFB use
					// mFacebook without a null check.
					this.fbInit();
					this.facebookCheckbox = (CheckBoxPreference) setting;
					facebookCheckbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							// This reads the stored flag, not newValue. If already connected it
							// asks to confirm logout; otherwise it starts authorization. Returning
							// false leaves the checkbox to be set by updateSocialNetworkSummaries
							// once a flow finishes.
							if (ConfigurationManager.facebookSetup.get()) {
								showDialog(CONFIRM_FB_LOGOUT_DIALOG);
							} else {
								loginFB(WelvavexPreferenceActivity.this);
							}
							return false;
						}
					});
				} else if (configItem == ConfigurationManager.twitterSetup){
					this.twitterCheckbox = (CheckBoxPreference) setting;
					final Intent intent = new Intent(this, EditTwitterPreference.class);
					intent.setAction("android.intent.action.MAIN");
					// Android starts this intent only when the click listener returns false, so
					// the Twitter editor opens only while Twitter is not set up.
					twitterCheckbox.setIntent(intent);
					twitterCheckbox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							boolean result = false;
							// When already connected the click is consumed and the logout
							// confirmation shows instead of the editor.
							if (ConfigurationManager.twitterSetup.get()) {
								showDialog(CONFIRM_TW_LOGOUT_DIALOG);			
								result = true;
							}
							return result;
						}
					});
				} else if(configItem == ConfigurationManager.uploadToYoutube){
					this.youTubeCheckbox = (CheckBoxPreference) setting;
					final Intent intent = new Intent(this, YoutubeCredentialsActivity.class);
					intent.setAction("android.intent.action.MAIN");
					youTubeCheckbox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							// Every click opens the credentials screen; its result is handled
							// under the YOUTUBE request code.
							startActivityForResult(intent, YOUTUBE);
							return true;
						}
					});

					// If the credentials from the configuration manager haven't been verified yet now is 
					// the time. If we can't authenticate then set the upload to youtube flag to false.
					if(!ConfigurationManager.youtubeCredsTest.get()){

						// The authentication call is synchronous, so it runs on the UI thread
						// while the screen is being bound; a null or empty token turns the upload
						// flag off.
						String authToken = AndroidYoutubeUploadHelper.authenticate();

						if(authToken == null || authToken.equals("")){
							ConfigurationManager.uploadToYoutube.set(false);
						}
					}

					// update the flag summary on the checkbox
					updateYouTubeSummary();


				} else if(configItem == ConfigurationManager.arrivalRadius){
					this.arrivalRadiusPreference = (EditTextPreference) setting;
					// The summary is read as a String cast, so the XML summary must be plain text.
					this.arrivalRadiusSummary = (String)this.arrivalRadiusPreference.getSummary();

					updateDisplayArrivalRadius(ConfigurationManager.arrivalRadius.get());

					// mUnits was just set by updateDisplayArrivalRadius, so the suffix matches the
					// converted value.
					arrivalRadiusPreference.setSummary(this.arrivalRadiusSummary+this.displayedArrivalRadiusValue+mUnits);
					arrivalRadiusPreference.setText(this.displayedArrivalRadiusValue);

					arrivalRadiusPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							try{
								// Non-numeric input throws NumberFormatException and only shows a
								// toast. Valid numbers go through updateArrivalRadius, which
								// range-checks them and stores them in meters.
								updateArrivalRadius(Long.parseLong((String) newValue));
								arrivalRadiusPreference.setSummary(arrivalRadiusSummary+displayedArrivalRadiusValue+mUnits);
								arrivalRadiusPreference.setText(displayedArrivalRadiusValue);
								arrivalRadiusPreference.getEditText().setText(displayedArrivalRadiusValue);								
							}catch(NumberFormatException e){
								Toast.makeText(WelvavexPreferenceActivity.this, "Invalid value provided for arrival radius!",Toast.LENGTH_SHORT).show();
							}
							// Always false: storage and the displayed text are handled by
							// updateArrivalRadius and the lines above, not by Android's
							// persistence.
							return false;
						}
					});

				} else if(configItem == ConfigurationManager.updateDistance){
					this.updateDistancePreference = (EditTextPreference) setting;
					this.updateDistanceSummary = (String)this.updateDistancePreference.getSummary();

					updateDisplayUpdateDistance(ConfigurationManager.updateDistance.getLong());

					updateDistancePreference.setSummary(this.updateDistanceSummary +this.displayedUpdateDistanceValue+mUnits);
					updateDistancePreference.setText(this.displayedUpdateDistanceValue);

					updateDistancePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							try{
								// Same flow as arrival radius: parse, range-check and store in
								// meters through updateUpdateDistance, then mirror the display
								// string into summary, stored text and the open edit field.
								updateUpdateDistance(Long.parseLong((String) newValue));
								updateDistancePreference.setSummary(updateDistanceSummary+displayedUpdateDistanceValue+mUnits);
								updateDistancePreference.setText(displayedUpdateDistanceValue);
								updateDistancePreference.getEditText().setText(displayedUpdateDistanceValue);
							} catch(NumberFormatException e){
								Toast.makeText(WelvavexPreferenceActivity.this, "Invalid value provided for update distance!",Toast.LENGTH_SHORT).show();
							}
							return false;
						}
					});

				} else if(configItem == ConfigurationManager.Maps.mapCacheSize){
					this.mapCacheSizePreference = (EditTextPreference) setting;
					this.mapCacheSizeSummary = (String)this.mapCacheSizePreference.getSummary();

					// The configured size is kept in bytes and divided by 1024*1024 to show
					// megabytes.
					double mapCacheSize = ConfigurationManager.Maps.mapCacheSize.get() / ((1024*1024));

					updateMapCacheSize(mapCacheSize);

					mapCacheSizePreference.setSummary(this.mapCacheSizeSummary +this.displayedMapCacheValue + " MB");
					mapCacheSizePreference.setText(this.displayedMapCacheValue);

					this.ttfsp = new WelvavexTileFilesystemProvider(null);

					// If the cache storage cannot be both read and written, the preference is
					// disabled. Otherwise usage is measured on a new thread, and
					// updateMapCacheStatus posts the result back to the UI thread.
					if(ttfsp.isReadable() && ttfsp.isWritable()){
						new Thread(new Runnable()
						{
							public void run()
							{	
								updateMapCacheStatus();
							}
						}).start();
					}else{
						this.mapCacheSizePreference.setEnabled(false);
					}

					mapCacheSizePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							try{

								// Input is in megabytes; for example 50 is stored as 50*1024*1024
								// = 52428800 bytes.
								long csize = Long.parseLong((String) newValue);

								// make sure value changed between the displayed one and selected one
								if(!displayedMapCacheValue.equals(String.valueOf(MathUtil.round(csize,0)))){
									displayedMapCacheValue =String.valueOf(MathUtil.round(csize,0));

									// check to see if we can proceed with this value
									if(!((WelvavexBaseApplication)getApplication()).checkCacheSizeLimits(WelvavexPreferenceActivity.this, csize)){
										mapCacheSizePreference.setText(displayedMapCacheValue);

									}else{

										Debug.debugWrite("saving  "+csize+" mb  as "+ csize*1024*1024);
										ConfigurationManager.Maps.mapCacheSize.set(csize*1024*1024);
										displayedMapCacheValue =String.valueOf(MathUtil.round(csize,0));
										// Cuts any decimal part so the display is a whole number
										// of megabytes.
										displayedMapCacheValue = (displayedMapCacheValue.indexOf('.')) > -1 ? displayedMapCacheValue.substring(0, displayedMapCacheValue.indexOf('.')) : displayedMapCacheValue;

										Debug.debugWrite("updated Cache Size-displayedMapCacheValue="+displayedMapCacheValue);

										mapCacheSizePreference.setSummary(mapCacheSizeSummary+displayedMapCacheValue+" MB");

										// Refresh the cache usage in the background
										new Thread(new Runnable()
										{

											public void run()
											{	
												updateMapCacheStatus();
											}
										}).start();
									}
								}

							} catch(Exception e){
								//Use old value, as unable to parse
								mapCacheSizePreference.setText(displayedMapCacheValue);
							}

							// False keeps Android from persisting the raw text; the byte value was
							// saved through ConfigurationManager instead.
							return false;
						}
					});
				} else {				

					// Set text

					if (setting instanceof CheckBoxPreference) {
						try {
							((CheckBoxPreference)setting).setChecked(Boolean.parseBoolean(configItem.toString()));
						} catch (Exception e) {

						}
					} else if (setting instanceof EditTextPreference) {
						((EditTextPreference)setting).setText(configItem.toString());
					} else if (setting instanceof ListPreference) {
						((ListPreference)setting).setValue(configItem.toString());
					}

					// Add event handling

					setting.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							configItem.setStringValue(newValue.toString());
							return true;
						}
					});
				}
			}
		}		
	}


	/**
	 * Requires "login" and "register" preferences on the screen; both are used without a null
	 * check.
	 */
	protected void setupLoginPrefs() {

		loginPreference = findPreference("login");
		registerPreference = findPreference("register");

		updateLoginState();

		// Any shared-preference change refreshes the login and social rows, so the titles follow
		// changes made elsewhere.
		prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences arg0,
					String arg1) {
				updateLoginState();
			}
		};

		SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
		preferences.registerOnSharedPreferenceChangeListener(prefListener);

		loginPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {

				// Acts as a toggle. Logging out also re-renders the weight display. Logging in
				// runs through LoginManager with a listener.
				if (getLoginManager().isUserLoggedIn()) {
					getLoginManager().logout();
					updateLoginState();
					if(weightPreference != null){
						updateDisplayedWeight(weightPreference);
					}
				} else {
					getLoginManager().login(WelvavexPreferenceActivity.this, new LoginManager.LoginListener() {

						@Override
						public void onLogin() {
							// After login, the trip being recorded is stamped with the new server
							// user id before trips are synced.
							if(getBaseApplication().getCurrentTrip() != null) {
								getBaseApplication().getCurrentTrip().setServerOwnerId((int) ConfigurationManager.userId.get());
							}
							updateLoginState();
							syncTrips();							
						}

						@Override
						public void onLoginFailed(String errorMessage) {
							updateLoginState();
						}
					}, true);
				}
				return true;
			}
		});

		registerPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {

				// Registering always starts from a logged-out state; the result comes back under
				// the REGISTER request code.
				if (getLoginManager().isUserLoggedIn()) {
					getLoginManager().logout();
				}

				startActivityForResult(new Intent(WelvavexPreferenceActivity.this, getBaseApplication().registerActivityClass()), REGISTER);
				return true;
			}
		});
	}

	/**
	 * Login title and summary follow the session state, and registration is enabled only while
	 * logged out.
	 */
	private void updateLoginState() {
		// Registration is alway available
		registerPreference.setTitle(R.string.register_pref_title);

		if (getLoginManager().isUserLoggedIn()) {
			loginPreference.setTitle(R.string.logout_pref_title);
			loginPreference.setSummary(String.format(getString(R.string.logged_in_summary), getDisplayUsername()));

			// Can only register if logged out
			registerPreference.setEnabled(false);
		} else {
			loginPreference.setTitle(R.string.login_pref_title);
			loginPreference.setSummary(getString(R.string.logged_out_summary));
			// Only allow registration if logged out
			registerPreference.setEnabled(true);
		}
		// Social checkboxes depend on the login state, so they are refreshed on every login state
		// change.
		updateSocialNetworkSummaries();
	}

	/**
	 * Dialog ids for showDialog; onCreateDialog maps each to its logout confirmation.
	 */
	private final int CONFIRM_FB_LOGOUT_DIALOG = 1;	
	private final int CONFIRM_TW_LOGOUT_DIALOG = 2;

	@Override
	protected Dialog onCreateDialog(int theId) {
		AlertDialog dialogRet = null;

		if (theId == CONFIRM_FB_LOGOUT_DIALOG) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.facebook_logout_confirm);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					logoutFB(WelvavexPreferenceActivity.this);					
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			dialogRet = builder.create();
		} else if (theId == CONFIRM_TW_LOGOUT_DIALOG) {	

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.twitter_logout_confirm);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					logoutTW();					
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			dialogRet = builder.create();
		}
		return dialogRet;
	}

	/**
	 * Routes results by request code. Successful registration or login starts trip and purchase
	 * syncs. Successful login also makes sure a local profile exists for the username and fetches
	 * social network status. Codes not matched here go to the Facebook SDK when it has been
	 * created.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Debug.debugWrite("TPA::onActivityResult: requestCode="+requestCode+" resultCode="+resultCode);

		if (requestCode == REGISTER && resultCode == RESULT_OK) {
			updateLoginState();
			syncPurchases();
			syncTrips();
		} else if(requestCode == LoginManager.LOGIN_REQUEST) {
			if(resultCode == RESULT_OK) {
				((SQLiteUserProfileManager) UserProfileManager.getInstance()).ensureUser(ConfigurationManager.username.get());
				syncPurchases();
				syncTrips();
				syncSocialNetworks();
			}
		} else if(requestCode == YOUTUBE){
			updateYouTubeSummary();

		} else if (this.mFacebook != null) {
			// Completes mFacebook.authorize started in loginFB; the outcome reaches
			// LoginDialogListener.
			this.mFacebook.authorizeCallback(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Subclass hook, run inside onCreate's try block, so an exception here shows the startup error
	 * dialog.
	 */
	protected void initAppSpecifics() {}

	/**
	 * Reads the string resource names listed in R.array.common_resource and looks each one up by
	 * reflection on R.string. Each found text goes into ResourceManager under the same name. A
	 * name with no matching field leaves resourceId at -1 and is skipped.
	 */
	protected void initCommonResources() {
		// Resource keys
		Class<R.string> RS = R.string.class;
		String[] resourceKeys = getResources().getStringArray(R.array.common_resource);
		for (int i = 0; i < resourceKeys.length; i++) {
			String resourceKey = resourceKeys[i];
			int resourceId = -1;
			try {
				// The fields are static, so the object passed to getInt is ignored.
				resourceId = RS.getField(resourceKey).getInt(RS);
			} catch (Exception e) {
			}
			if (resourceId != -1) {
				String resourceValue = getString(resourceId);
				ResourceManager.addResource(resourceKey, resourceValue);
			}
		}
	}

	protected void updateOnlineInfo() {
		// Both callbacks are empty, so only an exception thrown by execute itself is reported, as
		// a printed stack trace.
		AccountUpdate accountUpdate = new AccountUpdate(new RestAPISuccessFailureListener() {

			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {				
			}

			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {			
			}
		}, null);

		try {
			accountUpdate.execute();
		} catch (Exception e) {
			e.printStackTrace();			
		}	
	}

	/**
	 * Weight is stored in kilograms and shown in pounds only when the english system is set and a
	 * weight exists. The decimal part is cut, not rounded: "72.6" becomes "72". Summary, stored
	 * text and the open edit field are all updated so they agree.
	 */
	protected void updateDisplayedWeight(EditTextPreference weightPreference) {		
		String initialWeightValue = ConfigurationManager.weight.get();
		String wUnits = " (kgs)";

		if(ConfigurationManager.unitSystem.get().equals("english") && ConfigurationManager.weight.get().length() > 0){
			initialWeightValue = UnitFormatter.convertWeight("metric",ConfigurationManager.unitSystem.get(), ConfigurationManager.weight.get());
			wUnits = " (lbs)";
		}

		initialWeightValue = (initialWeightValue.indexOf(".")) != -1 ? initialWeightValue.substring(0, initialWeightValue.indexOf(".")) : initialWeightValue;

		weightPreference.setSummary(String.format(getString(R.string.weight_summary),(initialWeightValue+wUnits)));
		weightPreference.setText(initialWeightValue);
		weightPreference.getEditText().setText(initialWeightValue);
	}

	/**
	 * ud is in the user's current units. The allowed range is 1 to 1000 meters, with both limits
	 * converted to feet in the english system and truncated to whole numbers. In metric, for
	 * example, 50 is stored as 50 and shown as "50", while 0 is below the lower limit and the text
	 * is reset.
	 */
	private void updateArrivalRadius(long ud){
		// Input equal to the current display value is ignored, so neither storage nor summary
		// changes.
		if(!(String.valueOf(MathUtil.round(ud,0))).equals(displayedArrivalRadiusValue)){
			String units =" meters";
			mUnits =" (Meters)";
			long upperLimit = 1000l;
			long lowerLimit = 1l;
			long udInMetric = ud;

			if(ConfigurationManager.unitSystem.get().equals("english")){
				units =" feet";
				mUnits =" (Feet)";
				udInMetric = (long) (GeodeticUtil.convert(ud, GeodeticUtil.feet, GeodeticUtil.meters));
				upperLimit = (long) (GeodeticUtil.convert(upperLimit, GeodeticUtil.meters, GeodeticUtil.feet));
				lowerLimit = (long) (GeodeticUtil.convert(lowerLimit, GeodeticUtil.meters, GeodeticUtil.feet));						
			}

			if (ud > upperLimit || ud < lowerLimit) {
				Toast.makeText(this, "Arrival Radius should be between "+upperLimit+" and "+lowerLimit+units, Toast.LENGTH_LONG).show();								
				arrivalRadiusPreference.setText(displayedArrivalRadiusValue);
			} else {
				// The config always receives meters; feet input was converted into udInMetric
				// above.
				ConfigurationManager.arrivalRadius.set(udInMetric);
				displayedArrivalRadiusValue =String.valueOf(MathUtil.round(ud,0));
				displayedArrivalRadiusValue = (displayedArrivalRadiusValue.indexOf('.')) > -1 ? displayedArrivalRadiusValue.substring(0, displayedArrivalRadiusValue.indexOf('.')) : displayedArrivalRadiusValue;
				arrivalRadiusPreference.setSummary(arrivalRadiusSummary+displayedArrivalRadiusValue+mUnits);
			}
		}
	}

	/**
	 * Works like updateArrivalRadius for the update distance: same 1 to 1000 meter range, same
	 * conversion to stored meters and same whole-number display.
	 */
	private void updateUpdateDistance(long ud){
		if(!(String.valueOf(MathUtil.round(ud,0))).equals(displayedUpdateDistanceValue)){
			String units =" meters";
			mUnits =" (Meters)";
			long upperLimit = 1000l;
			long lowerLimit = 1l;
			long udInMetric = ud;

			if(ConfigurationManager.unitSystem.get().equals("english")){
				units =" feet";
				mUnits =" (Feet)";
				udInMetric =  (long) (GeodeticUtil.convert(ud, GeodeticUtil.feet, GeodeticUtil.meters));
				upperLimit = (long) (GeodeticUtil.convert(upperLimit, GeodeticUtil.meters, GeodeticUtil.feet));
				lowerLimit = (long) (GeodeticUtil.convert(lowerLimit, GeodeticUtil.meters, GeodeticUtil.feet));						
			}

			if (ud > upperLimit || ud < lowerLimit) {
				Toast.makeText(this, "Update Distance should be between "+upperLimit+" and "+lowerLimit+units, Toast.LENGTH_LONG).show();								
				updateDistancePreference.setText(displayedUpdateDistanceValue);
			} else {
				ConfigurationManager.updateDistance.set(udInMetric);
				displayedUpdateDistanceValue =  String.valueOf(MathUtil.round(ud,0));
				displayedUpdateDistanceValue = (displayedUpdateDistanceValue.indexOf('.')) > -1 ? displayedUpdateDistanceValue.substring(0, displayedUpdateDistanceValue.indexOf('.')) : displayedUpdateDistanceValue;
				updateDistancePreference.setSummary(updateDistanceSummary+displayedUpdateDistanceValue+mUnits);
			}
		}		
	}

	/**
	 * Turns a stored metric value into the display string, converting to feet in the english
	 * system, setting mUnits to match and cutting any decimal part.
	 */
	private void updateDisplayArrivalRadius(double updateDistance){
		if(ConfigurationManager.unitSystem.get().equals("english")){
			mUnits =" (Feet)";		
			updateDistance = GeodeticUtil.convert(updateDistance , GeodeticUtil.meters, GeodeticUtil.feet);
		}else{
			mUnits =" (Meters)";
		}
		displayedArrivalRadiusValue = String.valueOf(MathUtil.round(updateDistance,0));
		displayedArrivalRadiusValue = (displayedArrivalRadiusValue.indexOf('.')) > -1 ? displayedArrivalRadiusValue.substring(0, displayedArrivalRadiusValue.indexOf('.')) : displayedArrivalRadiusValue;
	}	


	/**
	 * Same conversion as updateDisplayArrivalRadius, but it fills the update distance display
	 * string.
	 */
	private void updateDisplayUpdateDistance(double updateDistance){
		if(ConfigurationManager.unitSystem.get().equals("english")){
			mUnits =" (Feet)";		
			updateDistance = GeodeticUtil.convert(updateDistance , GeodeticUtil.meters, GeodeticUtil.feet);
		}else{
			mUnits =" (Meters)";
		}
		displayedUpdateDistanceValue = String.valueOf(MathUtil.round(updateDistance,0));
		displayedUpdateDistanceValue = (displayedUpdateDistanceValue.indexOf('.')) > -1 ? displayedUpdateDistanceValue.substring(0, displayedUpdateDistanceValue.indexOf('.')) : displayedUpdateDistanceValue;

	}

	/**
	 * Formats a megabyte count as a whole number for the cache preference.
	 */
	private void updateMapCacheSize(double mapCacheSize){
		displayedMapCacheValue = String.valueOf(MathUtil.round(mapCacheSize,0));
		displayedMapCacheValue = (displayedMapCacheValue.indexOf('.')) > -1 ? displayedMapCacheValue.substring(0, displayedMapCacheValue.indexOf('.')) : displayedMapCacheValue;
	}


	/**
	 * Each checkbox mirrors its stored flag. Facebook and Twitter are enabled only when logged in
	 * and once syncSocialNetworks has heard from the server. Each block is skipped when its
	 * preference is not on this screen.
	 */
	private void updateSocialNetworkSummaries() {
		/* Facebook: */
		if (this.facebookCheckbox != null) {
			this.facebookCheckbox.setSummary(
					getString(R.string.facebook)+": " +
							(ConfigurationManager.facebookSetup.get() ? getString(R.string.on) : getString(R.string.off)));
			this.facebookCheckbox.setChecked(ConfigurationManager.facebookSetup.get());

			// Available only if user logged in and the list from the server was received
			facebookCheckbox.setEnabled(getLoginManager().isUserLoggedIn() && ((WelvavexBaseApplication) getApplication()).socialNetworksUpdated());
		}

		/* Twitter: */
		if (this.twitterCheckbox != null) {
			this.twitterCheckbox.setSummary(
					getString(R.string.twitter) +": "+
							(ConfigurationManager.twitterSetup.get() ? getString(R.string.on) : getString(R.string.off)));
			this.twitterCheckbox.setChecked(ConfigurationManager.twitterSetup.get());
			// Available only if user logged in and the list from the server was received
			twitterCheckbox.setEnabled(getLoginManager().isUserLoggedIn() && ((WelvavexBaseApplication) getApplication()).socialNetworksUpdated());
		}

		/* Youtube */
		if(this.youTubeCheckbox != null){
			this.updateYouTubeSummary();
		}
	}

	/**
	 * The YouTube row needs only a logged-in user. It assumes youTubeCheckbox was bound, which
	 * onActivityResult relies on for YOUTUBE results.
	 */
	private void updateYouTubeSummary(){
		this.youTubeCheckbox.setSummary(
				getString(R.string.youtube)+": " +
						(ConfigurationManager.uploadToYoutube.get() ? getString(R.string.on) : getString(R.string.off)));
		this.youTubeCheckbox.setChecked(ConfigurationManager.uploadToYoutube.get());
		youTubeCheckbox.setEnabled(getLoginManager().isUserLoggedIn());
	}
	

	private void syncTrips() {
		// Skipped while a trip is being saved, and no retry is queued here.
		if (!OnlineTripManager.getInstance().isSavingTrip()) {
			Intent intent = new Intent(this, TripSyncService.class);
			startService(intent);
		}
	}

	protected void syncPurchases() {
	}

	/**
	 * Both callbacks mark the social networks as updated, so the Facebook and Twitter checkboxes
	 * become enabled even when the status request fails. Only success refreshes the summaries,
	 * through the UI thread.
	 */
	private void syncSocialNetworks() {

		GetSocialNetworkStatus sns = new GetSocialNetworkStatus(new RestAPISuccessFailureListener() {

			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
				((WelvavexBaseApplication) getApplication()).setSocialNetworksUpdated();
				runOnUiThread(new Runnable() {
					public void run() {
						updateSocialNetworkSummaries();
					}
				});
			}

			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
				((WelvavexBaseApplication) getApplication()).setSocialNetworksUpdated();
			}
		});
		sns.execute();
	}

	/**
	 * Runs on a background thread. Usage under 1 MB is shown in KB, for example 524288 bytes
	 * becomes "512 KB" and 3145728 bytes becomes "3 MB". The configured limit is shown in whole
	 * MB. Only the summary update is posted to the UI thread.
	 */
	protected void updateMapCacheStatus(){
		currentlyUsedSpace = ttfsp.onMaxAllowedSpaceUpdated();
		Debug.debugWrite("TPA:: currentlyUsedSpace = "+currentlyUsedSpace);
		String s = (currentlyUsedSpace/1048576) == 0 ? currentlyUsedSpace/1024 + " KB" : currentlyUsedSpace/1048576+" MB";
		String currentCacheUsage = s+" / "+ ConfigurationManager.Maps.mapCacheSize.get()/((1024*1024))+" MB";

		final String currentCacheUsageFinal =currentCacheUsage;

		runOnUiThread(new Runnable() {
			public void run() {
				mapCacheSizePreference.setSummary(mapCacheSizeSummary+currentCacheUsageFinal);
			}
		});
	}

	protected void clearMapCache(){

	}

	/**
	 * Only acts when Twitter is configured. The server disconnect comes first, and local
	 * credentials are cleared only after it succeeds. UI work in the callbacks goes through
	 * runOnUiThread.
	 */
	public void logoutTW() {
		if (ConfigurationManager.twitterSetup.get()) {
			DisconnectSocialNetwork dsn = new DisconnectSocialNetwork(new RestAPISuccessFailureListener() {
				public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
					ConfigurationManager.twitterSetup.set(false);
					ConfigurationManager.twitterUsername.set("");
					ConfigurationManager.twitterPassword.set("");
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(WelvavexPreferenceActivity.this, R.string.twitter_logout_success, Toast.LENGTH_LONG).show();
							updateSocialNetworkSummaries();
							WelvavexPreferenceActivity.this.twitterCheckbox.setChecked(false);
						}
					});
				}

				public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, final Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(WelvavexPreferenceActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
				}
			}, "Twitter");
			dsn.execute();
		}
	}	

	/* Facebook code */
	private static final String[] FB_PERMISSIONS =
		            new String[] {"publish_stream", "offline_access"};

	public static final String FB_APP_ID = "YOUR_FACEBOOK_APP_ID";

	/**
	 * Null until fbInit runs, which happens when the Facebook preference is bound.
	 */
	private Facebook mFacebook;

	private SampleAuthListener simpleAuthListner;

	/**
	 * Safe to call repeatedly: the client is created once and its saved session restored, and the
	 * auth listener is registered once.
	 */
	public void fbInit(){
		if (this.mFacebook == null) {
			this.mFacebook = new Facebook(FB_APP_ID);
			// Restore a previously saved session
			SessionStore.restore(this.mFacebook, this);
		}
		// Add listeners to the Facebook global listner
		if(this.simpleAuthListner ==  null){
			this.simpleAuthListner = new SampleAuthListener();
			SessionEvents.addAuthListener(this.simpleAuthListner);
		}
	}

	public void fbcleanup(){
		if(this.simpleAuthListner !=  null){
			SessionEvents.removeAuthListener(this.simpleAuthListner);
		}
	}

	/**
	 * The checkbox is disabled while authorization is pending. It is enabled again by a failure
	 * callback, a missing token or the summary refresh after the server call.
	 */
	public void loginFB(Context context) {
		Debug.debugWrite("PA:: start loggin in to facebook");
		Debug.debugWrite("PA:: fb_username: " + ConfigurationManager.facebookUsername.get());
		Debug.debugWrite("PA:: fb_userID: " + ConfigurationManager.facebookUserId.get());
		Debug.debugWrite("PA:: fb_atoken present: " + (this.mFacebook.getAccessToken() != null));

		facebookCheckbox.setEnabled(false);

		mFacebook.authorize(this, FB_PERMISSIONS, new LoginDialogListener());
	}


	/**
	 * Disconnects on the server first, then logs out of the Facebook client. A response that is
	 * non-empty and not "false" counts as success, and only then are the stored Facebook id, name
	 * and saved session cleared. Every failure path shows a message and re-enables the checkbox.
	 */
	public void logoutFB(final Context context) {

		Log.i("PA::logoutFB", "start logging out of facebook");
		Debug.debugWrite("PA:: fb_username: " + ConfigurationManager.facebookUsername.get());
		Debug.debugWrite("PA:: fb_userID: " + ConfigurationManager.facebookUserId.get());		
		Debug.debugWrite("PA:: fb_atoken present: " + (this.mFacebook.getAccessToken() != null));

		DisconnectSocialNetwork dsn = new DisconnectSocialNetwork(new RestAPISuccessFailureListener() {

			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
				Log.i("PA::logoutFB>DisconnectSocialNetwork", "onRestAPIMethodCallSuccess");				
				try {
					String response = mFacebook.logout(context);
					if(response.length() != 0 && (!(response.equals("false")))){
						ConfigurationManager.facebookSetup.set(false);
						ConfigurationManager.facebookUserId.set("");
						ConfigurationManager.facebookUsername.set("");
						SessionStore.clear(WelvavexPreferenceActivity.this);
						runOnUiThread(new Runnable() {
							public void run() {
								updateSocialNetworkSummaries();	
								Toast.makeText(WelvavexPreferenceActivity.this, R.string.facebook_logout_success, Toast.LENGTH_LONG).show();
							}
						});
					}
					else{
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(WelvavexPreferenceActivity.this, R.string.facebook_logout_failure, Toast.LENGTH_LONG).show();
								facebookCheckbox.setEnabled(true);
							}
						});

					}

				}
				catch (final Exception e) {
					Log.w("PA::logoutFB>DisconnectSocialNetwork>onRestAPIMethodCallSuccess>Exception", e);
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(WelvavexPreferenceActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
							facebookCheckbox.setEnabled(true);
						}
					});
				}
			}

			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, final Exception e) {
				Log.w("PA::SampleLogoutListener>onLogoutFinish>onRestAPIMethodCallFailure: ", e);
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(WelvavexPreferenceActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
						facebookCheckbox.setEnabled(true);
					}
				});
			}
		}, "Facebook");
		// Disabled until the disconnect callbacks decide its state.
		facebookCheckbox.setEnabled(false);
		dsn.execute();
	}

	/**
	 * The Callback for notifying the application when authorization succeeds or
	 * fails.
	 */
	public class SampleAuthListener implements SessionEvents.AuthListener {
		public void onAuthSucceed() {

			Debug.debugWrite("fb access token present="+(mFacebook.getAccessToken() != null)+"expires= "+new Date(mFacebook.getAccessExpires()).toLocaleString());

			// The session is saved before the token check, so fbInit can restore it on a later
			// screen.
			SessionStore.save(mFacebook, WelvavexPreferenceActivity.this);

			// A missing token just re-enables the checkbox. With a token, the user's Facebook id
			// and name are fetched from "me" and then the connection is registered with the
			// server.
			if (mFacebook.getAccessToken() != null){

				try{
					/*
					* Get user ID and user name
					*/ 					
					String meRequest = mFacebook.request("me");
					JSONObject jsonObject = Util.parseJson(meRequest);

					String id = jsonObject.getString("id");
					String name = jsonObject.getString("name");
					
					ConfigurationManager.facebookUserId.set(id);
					ConfigurationManager.facebookUsername.set(name);
				}
				catch (final FacebookError e) {
					e.printStackTrace();
				}
				catch (Exception e)	{
					e.printStackTrace();
				}


				ConnectFacebook connectFacebook = new ConnectFacebook(new RestAPISuccessFailureListener() {

					public void onRestAPIMethodCallSuccess(
							RestAPIMethod successfulMethod) {

						// facebookSetup turns on only after the server accepts the connection, and
						// turns off when it refuses.
						ConfigurationManager.facebookSetup.set(true);

						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(WelvavexPreferenceActivity.this, R.string.facebook_login_success, Toast.LENGTH_LONG).show();
								updateSocialNetworkSummaries();
							}
						});

					}

					public void onRestAPIMethodCallFailure(
							RestAPIMethod failedMethod, final Exception e) {

						ConfigurationManager.facebookSetup.set(false);
						runOnUiThread(new Runnable() {

							public void run() {
								Toast.makeText(WelvavexPreferenceActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
								updateSocialNetworkSummaries();
							}
						});
						e.printStackTrace();
					}
				});

				try {
					connectFacebook.execute();
				}
				finally {
					// Runs right after execute returns or throws; the callbacks refresh the rows
					// again when the server answers.
					updateSocialNetworkSummaries();
				}
			} else {
				facebookCheckbox.setEnabled(true);
			}

		}

		/**
		 * Re-enables the checkbox that loginFB disabled, so the user can try again.
		 */
		public void onAuthFail(String error) {
			Log.w("PA::SampleAuthListener>onAuthFail: ", error);
			facebookCheckbox.setEnabled(true);
		}
	}

	/**
	 * Forwards the result of the Facebook login dialog to the session events.
	 */
	private final class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			Log.i("PA::LoginDialogListener", ">onComplete");
			SessionEvents.onLoginSuccess();
		}

		public void onFacebookError(FacebookError error) {
			Log.w("PA::LoginDialogListener>onFacebookError", error);
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onError(DialogError error) {
			Log.w("PA::LoginDialogListener>onError", error);
			SessionEvents.onLoginError(error.getMessage());
		}

		/**
		 * A cancel is reported as a login error with an empty message, and the checkbox is
		 * unchecked to match.
		 */
		public void onCancel() {
			Log.i("PA::LoginDialogListener", ">onCancel");
			SessionEvents.onLoginError("");
			facebookCheckbox.setChecked(false);
		}
	}
}
