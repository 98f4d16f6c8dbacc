/*
 * Main screen of the app: it builds a carousel of sport activities from the application's list,
 * shows current weather, forecast and location, and runs the startup sequence of license check,
 * optional data migration and login prompt. onCreate starts the license check and wires up the
 * views. onResume fetches weather on background threads and listens for a location preference
 * change. onPostResume picks among three paths: an error exit, a migration from 3.x, or the first
 * login check. The fields licenseChecked and initialLoginChecked are shared between the license
 * callback, the login prompt and onPostResume, so whichever runs first changes what the others do.
 */
package com.welvavex.allsport;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.welvavex.allsport.mainpage.ForecastView;
import com.welvavex.allsport.upgrade.AppUpdateHelper;
import com.welvavex.allsportle.R;
import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.dialogs.LoginRequiredDialog;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.login.LoginManager.LoginListener;
import com.welvavex.mobile.android.login.RegisterActivity;
import com.welvavex.mobile.android.messages.MessageListActivity;
import com.welvavex.mobile.android.service.TripRecordingService;
import com.welvavex.mobile.android.service.TripSyncService;
import com.welvavex.mobile.android.user.SQLiteUserProfileManager;
import com.welvavex.mobile.android.widgets.ImageResourceAdapter;
import com.welvavex.mobile.android.widgets.WarpFlow;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.vending.licensing.LVLLicenseListener;
import com.welvavex.mobile.vending.licensing.LVLState;
import com.welvavex.mobile.vending.licensing.dialogs.LVLDialog;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.android.AndroidWeatherManager;
import com.welvavex.outdoors.gpsapp.android.AndroidWeatherManager.CurrentWeatherListener;
import com.welvavex.outdoors.gpsapp.android.AndroidWeatherManager.ForecastWeatherListener;
import com.welvavex.outdoors.gpsapp.android.AndroidWeatherManager.WeatherLocationListener;
import com.welvavex.outdoors.gpsapp.android.GpsAppActivities;
import com.welvavex.outdoors.gpsapp.init.UserProfileManager;
import com.welvavex.outdoors.gpsapp.mapping.Location;
import com.welvavex.outdoors.gpsapp.onlinetrips.OnlineTripManager;
import com.welvavex.outdoors.gpsapp.restapi.GetSocialNetworkStatus;
import com.welvavex.outdoors.gpsapp.weather.CurrentWeather;

import java.util.List;
import java.util.Vector;

public class MainPageActivity extends GpsAppActivity implements LVLLicenseListener {

	/**
	 * Ids passed to showDialog and matched in onCreateDialog; they only need to differ from each
	 * other, and any other id falls through to super.onCreateDialog.
	 */
	private static final int DIALOG_INITIAL_LOGIN_PROMPT = 10;
	private static final int DIALOG_HELP_MENU = 20;
	protected static final String TAG = "MainPageActivity";

	/**
	 * Once true, onPostResume no longer starts checkLogin. It is also set by the 3.x migration
	 * branch, which runs checkLogin itself when done, and by setLVLState on an unverified or
	 * denied license, which keeps the login prompt from appearing.
	 */
	private boolean initialLoginChecked = false;

	/**
	 * Index into carouselItems of the gallery's selected item, written by onItemSelected and read
	 * by the go button; it stays -1 until the first selection arrives.
	 */
	private int currentPosition = -1;

	private Button goButton;

	/**
	 * Kept in the same order as the image array given to the gallery adapter, so gallery position
	 * i is carouselItems.get(i).
	 */
	List<GpsAppActivities> carouselItems = null;

	/**
	 * While this drawer is open, both gallery clicks and the go button are ignored.
	 */
	private SlidingDrawer slidingDrawer;
	
	/**
	 * False until setLVLState delivers a result; the login prompt's show() reads it to decide
	 * whether to cover itself with the verification progress dialog.
	 */
	private boolean licenseChecked;
	
	/**
	 * Only created when the login prompt opens before the license result; setLVLState dismisses it
	 * if it is showing.
	 */
	private ProgressDialog licenseVerificationProgress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();

		// relaunch with the launcher category when started as MAIN without it
		if (intent.getAction().equals(Intent.ACTION_MAIN) &&
				(intent.getCategories() == null
				 || intent.getCategories().isEmpty()
				 || !intent.getCategories().contains(Intent.CATEGORY_LAUNCHER))
				) {
					// finish() does not stop the rest of onCreate, so this instance still builds
					// its views while a copy of the intent is started with the same extras and
					// data plus MAIN and LAUNCHER.
					System.out.println("MPA:onCreate: intent was " + intent);
					finish();
					Intent correctIntent = new Intent(this, this.getClass());
					if (intent.getExtras() != null) {
						correctIntent.putExtras(intent.getExtras());
					}
					if (intent.getData() != null) {
						correctIntent.setData(intent.getData());
					}
					correctIntent.setAction(Intent.ACTION_MAIN);
					correctIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					// The caller's flags are kept and NEW_TASK is ORed in; for example, incoming
					// flags of 0 become exactly FLAG_ACTIVITY_NEW_TASK.
					correctIntent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
					System.out.println("MPA:onCreate: starting with  intent" + correctIntent);
					startActivity(correctIntent);
		}
		
		super.onCreate(savedInstanceState);
		
		// Reset before verification starts so the prompt knows no result has arrived yet; this
		// activity is passed as the LVLLicenseListener whose setLVLState records the outcome.
		licenseChecked = false;
		checkAndroidMarketPlaceLicense();

		// Android requires window features to be requested before setContentView, so this order
		// must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		slidingDrawer = (SlidingDrawer) findViewById(R.id.drawer);
		goButton = (Button) findViewById(R.id.goButton);
		// The picker's listeners use goButton and slidingDrawer, so both are looked up before it
		// is set up.
		setupActivityPicker();
		goButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!slidingDrawer.isOpened()) {
					carouselItemSelected(currentPosition);
				}
			}
		});

		setupMenuButton(R.id.menu_profile_button, ProfileActivity.class);
		setupMenuButton(R.id.menu_settings_button, SettingsActivity.class);

		Button helpButton = (Button) findViewById(R.id.menu_help_button);
		helpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Log.i("TBA::SMB", "help button clicked");
				showDialog(DIALOG_HELP_MENU);
			}
		});

		Button messagesButton = (Button) findViewById(R.id.menu_messages_button);
		messagesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Log.i("TBA::SMB", "messages button clicked");
				// A logged-in user goes straight to the message list; otherwise
				// LoginRequiredDialog is shown, and only a successful login opens the list, while
				// a failed one does nothing.
				LoginManager loginManager = getLoginManager();
				if (loginManager.isUserLoggedIn()) {
					// send them to message page
					startActivity(new Intent(MainPageActivity.this, MessageListActivity.class));
				} else {
					// otherwise ask them to log in first
					LoginRequiredDialog loginRequiredDialog = new LoginRequiredDialog(MainPageActivity.this, loginManager, new LoginManager.LoginListener() {
						
						public void onLoginFailed(String arg0) {
							// empty
						}
						
						public void onLogin() {
							// start new activity
							startActivity(new Intent(MainPageActivity.this, MessageListActivity.class));
						}
					});
					loginRequiredDialog.show();
				}
			}
		});
	}

	public void onStart() {
		super.onStart();

		// The hook is protected and empty here, so this call has no effect unless a subclass
		// overrides it.
		checkBuildValidity();
	}

	protected void checkBuildValidity() {
	}
	
	protected void checkAndroidMarketPlaceLicense() {
		// The application object must be an AllSportApplication, or the cast throws
		// ClassCastException.
		AllSportApplication app = (AllSportApplication)getApplication();
		app.verifyLicenseState(this, getPackageName());
	}
	
	protected void showLicenseVerificationProgressDialog() {
		licenseVerificationProgress = new ProgressDialog(this, R.style.DefaultProgressDialogTheme);
		licenseVerificationProgress.setMessage(getString(R.string.lvl_verify));
		// Not cancelable, so the user cannot get past it before setLVLState dismisses it.
		licenseVerificationProgress.setCancelable(false);
		licenseVerificationProgress.show();
	}
	
	/**
	 * Closes any verification progress and applies the license outcome. UNVERIFIED and DENIED show
	 * an LVLDialog with the matching message, turn off the weight prompt in RegisterActivity and
	 * set initialLoginChecked, so a later onPostResume starts no login check. Every other state
	 * turns the weight prompt on.
	 */
	public void setLVLState(LVLState state) {
		licenseChecked = true;
		if (licenseVerificationProgress != null && licenseVerificationProgress.isShowing()) {
			licenseVerificationProgress.dismiss();
		}
		
		switch (state) {
			case UNVERIFIED:
			case DENIED:
				new LVLDialog(this, state.equals(LVLState.UNVERIFIED) ? R.string.lvl_state_unverified 
						 : R.string.lvl_state_denied ).show();
				RegisterActivity.setShouldPromptForWeight(false);
				initialLoginChecked = true;
				break;
			default:
				RegisterActivity.setShouldPromptForWeight(true);
				break;
		}
	}
	
	public void onResume() {
		super.onResume();

		// Weather and the preference listener are set up only when the application initialized;
		// otherwise onPostResume shows the error dialog instead.
		if (getBaseApplication().isInitialized()) {
			Log.i("=====", "MPA:onResume() called");
			// updateWeather is run off the UI thread; its listeners post every view change back
			// with runOnUiThread.
			new Thread() {
				public void run() {
					updateWeather();
				}
			}.start();
			
			// A new listener is made on each resume and unregistered in onPause. When
			// pref_location_name changes, the cached weather results are cleared first so the new
			// fetch reflects the new location.
			prefsListener = new OnSharedPreferenceChangeListener() {
				public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
					Log.i("=====", "onSharedPreferenceChanged called with key=" + key);
					if (key.equals("pref_location_name")) {
						// update weather; both location & settings
						getBaseApplication().getWeatherManager().clearResults();
						new Thread() {
							public void run() {
								updateWeather();
							}
						}.start();
					}
				}
			};

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefs.registerOnSharedPreferenceChangeListener(prefsListener);

			if (TripRecordingService.isRecording) {
				Log.i("=====", "We are recording a trip and we are here.. why?? Intent was = " + getIntent().toUri(0));
				// Prints a stack trace only for diagnosis when the main page resumes during a trip
				// recording; nothing else is changed.
				new Exception().printStackTrace();
			}
		}
	}

	/**
	 * Held in a field because SharedPreferences keeps only a weak reference to registered
	 * listeners; a local variable could be garbage collected and stop receiving changes.
	 */
	private OnSharedPreferenceChangeListener prefsListener;

	protected void onPause() {
		super.onPause();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
		Log.i("=====", "MPA:onPause() called");
	}

	public void onPostResume() {
		super.onPostResume();
		Log.i("=====", "MPA::onPostResume");

		// Three exclusive paths: not initialized shows an error and exits, an upgrade from 3.x
		// runs the data migration, and otherwise the login check runs once per activity instance.
		if (!getBaseApplication().isInitialized()) {
			// Failed to initialize; display err message and exit
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.error)
				.setMessage(R.string.error_starting_app)
				.setPositiveButton(R.string.ok, null);
			AlertDialog alert = builder.create();
			alert.setOnDismissListener(new OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					// quit
					MainPageActivity.this.finish();					
				}
			});
			alert.show();
		}
		else if (AppUpdateHelper.isUpdatedFromVersion_3_X_X()) {
			Log.i("MPA::onPostResume", "Upgrading from v3.x.x");
			// Set before migration starts so a later onPostResume does not begin a second login
			// check; the migration's final step calls checkLogin instead.
			initialLoginChecked = true;
			
			/**
			 *  Sequence of steps:
			 *  1. start a progress dialog,
			 *  2. start the data migration,
			 *  3. poll the progress from appupdatehelper
			 *  4. when done close the progress dialog
			 *  5. reset the progress counters in appupdatehelper
			 *  6. logout without clearing up the credentials and check for login.
			 */
			final ProgressDialog updateProgressDialog = new ProgressDialog(this);
			updateProgressDialog.setIndeterminate(false);
			// The max of 100 is both the total handed to the migration and the value the polling
			// loop waits for the reported progress to reach.
			updateProgressDialog.setMax(100);
			updateProgressDialog.setMessage(this.getString(R.string.status_data_migrating_msg));
			updateProgressDialog.setCancelable(false);
			updateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			updateProgressDialog.setProgress(0);
			updateProgressDialog.show();
			
			// The outer thread starts the migration on its own thread and then polls
			// AppUpdateHelper without sleeping. progressStatus is a field of this Runnable, not a
			// local, so the posted UI runnables can read it; each one shows the value current when
			// it runs, which may be newer than the value polled.
			new Thread(new Runnable() {
				int progressStatus = 0;
				
				public void run() {
					
					new Thread(new Runnable() {
						public void run() {
							AppUpdateHelper.startDataMigrationFromVersion3_X_X(updateProgressDialog.getMax());
						}
					}).start();
					while (progressStatus < updateProgressDialog.getMax()) {
						progressStatus = AppUpdateHelper.getUpgradeProgress();
			            // Update the progress bar
			            MainPageActivity.this.runOnUiThread(new Runnable() {
			                public void run() {
			                	updateProgressDialog.setProgress(progressStatus);
			                }
			            });
					}
					
					// After progress reaches the max, the dismissal, counter reset, logout and
					// login check all run on the UI thread; credentials are kept, so checkLogin
					// finds them set and tries to log in.
					MainPageActivity.this.runOnUiThread(new Runnable() {
		                public void run() {
		                	updateProgressDialog.dismiss();
		                	AppUpdateHelper.resetUpgradeProgress();
		                	// logout and show login prompt
		                	getLoginManager().logoutWithoutClearingCredentials();
		        			checkLogin();
		                }
		            });
				}
			}).start();
		} else if (!initialLoginChecked) {
			initialLoginChecked = true;
			checkLogin();
		}
	}

	/**
	 * With stored credentials, tryLogin is attempted. On success the local profile is ensured for
	 * the configured username, trips are synced unless OnlineTripManager is saving one, social
	 * networks are synced, and the weight dialog may be shown. On failure the prompt appears only
	 * if the user is not already logged in. Without credentials, the prompt is shown directly.
	 */
	protected void checkLogin() {
		if (getLoginManager().credentialsSet()) {
			// We have credentials; try to log in with them
			tryLogin(new LoginListener() {
				public void onLogin() {
					((SQLiteUserProfileManager)UserProfileManager.getInstance()).ensureUser(ConfigurationManager.username.get());
					if (!OnlineTripManager.getInstance().isSavingTrip()) {
						syncTrips();
					}
					syncSocialNetworks();
					Log.i("=====", "checkLogin - onLogin showWeightMessage="+ConfigurationManager.showWeightMessage.get()+" weight="+ConfigurationManager.weight.get());
					// Weight is compared as text, so only the exact strings "0.0" and "0" count as
					// missing. Any other value, such as "72.5", skips the dialog unless
					// showWeightMessage is set.
					if (ConfigurationManager.showWeightMessage.get() || ConfigurationManager.weight.get().equals("0.0") || ConfigurationManager.weight.get().equals("0")) {
						// Neither callback does anything; the weight dialog's outcome needs no
						// follow-up here.
						final LoginListener weightListener = new LoginListener() {
							public void onLoginFailed(String arg0) {					
							}
							public void onLogin() {					
							}
						};

						Log.i("=====", "checkLogin - onLogin -showing weight widget.");
						getLoginManager().showWeightDialog(MainPageActivity.this, weightListener);
					}
				}

				public void onLoginFailed(String msg) {
					Log.i("=====", "MPA::checkLogin failed: " + msg);
					if (!getLoginManager().isUserLoggedIn()) {
						initialLoginPrompt();
					}
					// else we don't need to do anything
				}				
			});
		} else {			
			initialLoginPrompt();
		}
	}

	protected void initialLoginPrompt() {
		// unless the user said never to ask,
		// show the initial login window.
		if (getLoginManager().shouldPromptForLogin()) {
			showDialog(DIALOG_INITIAL_LOGIN_PROMPT);
		}
	}

	private void setupActivityPicker() {
		carouselItems = ((AllSportApplication)getApplication()).getCarouselItems();
		
		WarpFlow gallery = (WarpFlow) findViewById(R.id.Gallery01);

		// Each image sits at the same index as its carousel item, which is what lets positions
		// from the gallery index carouselItems directly.
		int[] images = new int[carouselItems.size()];
		for (int i = 0; i < carouselItems.size(); i++) {
			images[i] = carouselItems.get(i).getImageResourceId();
		}

		gallery.setAdapter(new ImageResourceAdapter(this, images, R.drawable.empty));

		// grey out unselected items
		ColorMatrix satMatrix = new ColorMatrix();
		// Saturation 0 turns colours to grey, and postConcat applies the alpha halving after that.
		// A pure red pixel (255,0,0,255) ends up near grey 54 with alpha about 128.
		satMatrix.setSaturation(0);

		ColorMatrix alphaMatrix = new ColorMatrix();
		alphaMatrix.setScale(1, 1, 1, 0.5f);

		satMatrix.postConcat(alphaMatrix);

		ColorMatrixColorFilter cFilter = new ColorMatrixColorFilter(satMatrix);

		gallery.setUnselectedFilter(cFilter);

		gallery.setOnItemClickListener(
				new OnItemClickListener() {
					public void onItemClick(AdapterView parent, View v, int position, long id) {
						if (!slidingDrawer.isOpened()) {
							carouselItemSelected(position);
						}
					}
				} 	
		);


		// Selection callbacks fire during a fling, so the go button text follows items as they
		// pass the centre.
		gallery.setCallbackDuringFling(true);
		gallery.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView parent,
					View v, int position, long id) {
				currentPosition = position;
				GpsAppActivities activity = carouselItems.get(position);
				// For an item named Running the button reads "Running >>".
				goButton.setText(activity.getName() + " >>");
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				Log.d("MainPageActivity", "onNothingSelected");
			}
		});

		int activityId = (int) ConfigurationManager.lastUsedActivityId.get();
		GpsAppActivities lastActivity = (GpsAppActivities)
		ActivityManager.getActivityById(activityId);
		// indexOf returns -1 when the stored activity id maps to nothing in the carousel.
		int index = carouselItems.indexOf(lastActivity);
		Log.i("=====", "lastUsedActivityId="+activityId + " index="+index);
		gallery.setSelection(index);
	}

	/**
	 * Runs on a worker thread started by onResume or the preference listener. It issues three
	 * independent requests for current weather, forecast and location. Each success posts its view
	 * updates to the UI thread, and each failure returns without touching the views, so they keep
	 * their previous values.
	 */
	private void updateWeather() {
		final AndroidWeatherManager weatherManager = getBaseApplication().getWeatherManager();
		final ForecastView forecastView = (ForecastView) findViewById(R.id.forecast_view);

		CurrentWeatherListener currentListener = new CurrentWeatherListener() {
			public void updatedCurrent(final CurrentWeather currentWeather) {
				runOnUiThread(new Runnable() {			
					public void run() {
						forecastView.updateCurrentData(currentWeather);
						final String tempString = weatherManager.localizedTemperatureString(currentWeather.getTemperature());
						((TextView)MainPageActivity.this.findViewById(R.id.temperatureText)).setText(tempString);
						((ImageView)MainPageActivity.this.findViewById(R.id.weatherImg)).setImageLevel(currentWeather.getConditionID());
					}
				});
			}

			public void fetchCurrentFailed(int statusCode) {
				return;
			}
		};
		weatherManager.getCurrentWeather(currentListener);

		ForecastWeatherListener forecastListener = new ForecastWeatherListener() {
			public void updatedForecast(final Vector forecast) {
				runOnUiThread(new Runnable() {
					public void run() {
						forecastView.updateForecastData(forecast);
					}
				});
			}

			public void fetchForecastFailed(int statusCode) {
				return;
			}
		};
		weatherManager.getForecast(forecastListener);

		WeatherLocationListener weatherLocationListner = new WeatherLocationListener() {
			public void updatedLocation(final Location currentLocation) {
				runOnUiThread(new Runnable() {	
					public void run() {
						// A null location leaves the previous location text in place.
						if (currentLocation != null) {
							((TextView)MainPageActivity.this.findViewById(R.id.locationText)).setText(currentLocation.getDisplayString());
						}
						return;
					}
				});				
			}

			public void fetchLocationFailed(int errorRes) {			
				return;
			}
		};
		weatherManager.getLocation(weatherLocationListner);
	}

	/**
	 * The position comes from the gallery or currentPosition; the application does the actual
	 * launch of the chosen activity.
	 */
	private void carouselItemSelected(int position) {
		GpsAppActivities activity = carouselItems.get(position);
		((AllSportApplication) getApplication()).launchGpsAppActivity(this, activity);
	}

	/**
	 * Dialogs built here are cached by showDialog until removeDialog is called. The login prompt
	 * stays cached, while the help menu removes itself after each choice and is rebuilt next time.
	 */
	public Dialog onCreateDialog(int id) {
		Dialog result = null;
		if (id == DIALOG_INITIAL_LOGIN_PROMPT) {
			// show() is overridden so each showing of the prompt also raises the non-cancelable
			// license progress dialog while no license result has arrived.
			final Dialog prompt = new Dialog(this, R.style.NoAnimationDialogTheme) {
				
				public void show() {
					super.show();
					
					if (!licenseChecked) {
						showLicenseVerificationProgressDialog();
					}
				}
				
			};
			prompt.setContentView(R.layout.login_create_prompt);
			prompt.setTitle("Login or create account");

			Button loginButton = (Button) prompt.findViewById(R.id.login_button);
			loginButton.setOnClickListener(new View.OnClickListener() {
								
				public void onClick(View view) {
					// The prompt is dismissed before tryLogin. Success repeats checkLogin's steps
					// except that trips are synced without asking OnlineTripManager first; failure
					// is ignored.
					prompt.dismiss();

					LoginListener tryLoginListener = new LoginListener() {
						public void onLogin() {
							// our credentials checked out; set user profile manager
							((SQLiteUserProfileManager)UserProfileManager.getInstance()).ensureUser(ConfigurationManager.username.get());
							
							syncTrips();
							syncSocialNetworks();
							//Check if we want to show weight message and if so, show the login screen with weight message
							Log.i("=====", "checkLogin  2 - onLogin showWeightMessage="+ConfigurationManager.showWeightMessage.get()+" weight="+ConfigurationManager.weight.get());
							if (ConfigurationManager.showWeightMessage.get() || ConfigurationManager.weight.get().equals("0.0") || ConfigurationManager.weight.get().equals("0")) {
								LoginListener weightListener = new LoginListener() {
									public void onLoginFailed(String arg0) {					
									}
									public void onLogin() {					
									}
								};
								Log.i("=====", "checkLogin  2 - onLogin -showing weight widget.");
								getLoginManager().showWeightDialog(MainPageActivity.this, weightListener);
							}
						}

						public void onLoginFailed(String msg) {
							// error; never mind, they can just come back
						}				
					};
					tryLogin(tryLoginListener);

				}
			});

			Button createButton = (Button) prompt.findViewById(R.id.create_button);
			createButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					prompt.dismiss();
					
					startActivity(new Intent(MainPageActivity.this, RegisterActivity.class));
				}
			});

			Button laterButton = (Button) prompt.findViewById(R.id.later_button);
			laterButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {
					// The never-again box is read only on the later button, so dismissing the
					// prompt any other way does not record the choice.
					if (((CheckBox)prompt.findViewById(R.id.check_nevermore)).isChecked()) {
						getLoginManager().skipInitialLoginPrompt();
					}
					prompt.dismiss();
					//Check if we want to show weight message and if so, show the login screen with weight message
					if (ConfigurationManager.showWeightMessage.get() || ConfigurationManager.weight.get().equals("0.0") || ConfigurationManager.weight.get().equals("0")) {
						final LoginListener weightListener = new LoginListener() {
							public void onLoginFailed(String arg0) {					
							}
							public void onLogin() {					
							}
						};
						getLoginManager().showWeightDialog(MainPageActivity.this, weightListener);
					}
				}
			});

			// Cancelling with the back key still offers the weight dialog under the same text
			// checks, here with a null listener.
			prompt.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					//Check if we want to show weight message and if so, show the login screen with weight message
					if (ConfigurationManager.showWeightMessage.get() || ConfigurationManager.weight.get().equals("0.0") || ConfigurationManager.weight.get().equals("0")) {
						getLoginManager().showWeightDialog(MainPageActivity.this, null);
					}
				}
			});
			result = prompt;
		} else if (id == DIALOG_HELP_MENU) {
			// Create the dialog here
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			result = builder
			.setTitle(R.string.help)
			.setItems(R.array.help_menu_items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					/* User clicked on a help menu item  */
					switch (whichButton) {
					case 0: /* Send feedback */
					{
						// Feedback and bug report both open a URL from resources and attach a
						// subject plus the text from composeUserInfoForSupport.
						Intent feedbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MainPageActivity.this.getString(R.string.feedback_url)));
						feedbackIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, MainPageActivity.this.getString(R.string.feedback)+":");
						feedbackIntent.putExtra(android.content.Intent.EXTRA_TEXT, composeUserInfoForSupport());
						startActivity(feedbackIntent);
					}
					break;
					case 1: /* Bug report */
					{
						Intent bugReportIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MainPageActivity.this.getString(R.string.bug_url)));
						bugReportIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, MainPageActivity.this.getString(R.string.label_bug_report)+":");
						bugReportIntent.putExtra(android.content.Intent.EXTRA_TEXT, composeUserInfoForSupport());
						startActivity(bugReportIntent);
					}
					break;
					case 2: /* Go to Facebook */
					{
						Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MainPageActivity.this.getString(R.string.facebook_url)));
						startActivity(facebookIntent);
					}
					break;
					case 3: /* Follow us on Twitter */
					{
						Intent twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MainPageActivity.this.getString(R.string.twitter_url)));
						startActivity(twitterIntent);
					}
					break;
					case 4: /* User's guide */
					{
						Intent userGuideIntent = new Intent(MainPageActivity.this, HelpActivity.class);
						startActivity(userGuideIntent);
					}
					break;
					}

					// destroy the dialog so it doesn't get cached
					removeDialog(DIALOG_HELP_MENU);
				}
			}).create();
		} else if (result == null) {
			// Ids this class does not build are left to the base class.
			result = super.onCreateDialog(id);
		}
		return result;
	}
	
	/**
	 * Builds plain text that starts with two blank lines, followed by one "label: value" line each
	 * for username, app name, version, manufacturer, model and OS release. If the package info
	 * lookup fails, the version line is left out and the rest still follows.
	 */
	private String composeUserInfoForSupport() {
		String userInfo = "";
		userInfo += "\n\n" + getString(R.string.label_username) + ": " + ConfigurationManager.username.get();
		userInfo += "\n" + getString(R.string.label_app_name) + ": " + getString(R.string.app_name);
		try {
			userInfo += "\n" + getString(R.string.label_app_version) + ": " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (NameNotFoundException e) {
			// no matter, keep empty
		}
		userInfo += "\n" + getString(R.string.label_manufacturer) + ": " + android.os.Build.MANUFACTURER;
		userInfo += "\n" + getString(R.string.label_model_num) + ": " + android.os.Build.MODEL;
		userInfo += "\n" + getString(R.string.label_os_version) + ": " + android.os.Build.VERSION.RELEASE;
		return userInfo;
	}

	private void syncTrips() {
		Intent intent = new Intent(this, TripSyncService.class);
		// Each call is another startService request to TripSyncService; the service decides how
		// repeated requests are handled.
		startService(intent);
	}

	/**
	 * setSocialNetworksUpdated is called on success, on failure, and when execute() itself throws,
	 * so the application is marked updated whatever happens to the request.
	 */
	private void syncSocialNetworks() {
		Log.i("=====", "syncSocialNetworks in");
		GetSocialNetworkStatus sns = new GetSocialNetworkStatus(new RestAPISuccessFailureListener() {
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
				MainPageActivity.this.getBaseApplication().setSocialNetworksUpdated();
				Log.i("=====", "syncSocialNetworks success-");
			}
			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
				MainPageActivity.this.getBaseApplication().setSocialNetworksUpdated();
				Log.i("=====", "syncSocialNetworks failure");
			}
		});
		try {
			sns.execute();
		} catch (Throwable t) {
			MainPageActivity.this.getBaseApplication().setSocialNetworksUpdated();
		}
		Log.i("=====", "syncSocialNetworks out");
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Only the first back key event, with repeat count 0, opens the exit confirmation;
		// held-key repeats and other keys return false without calling super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			int exit_message_id = R.string.exit_message;
			int yes_id = R.string.yes;;
			new AlertDialog.Builder(MainPageActivity.this).setTitle(R.string.exit_title)
	        .setIcon(android.R.drawable.ic_dialog_alert).setMessage(exit_message_id)
	        .setNegativeButton(R.string.no,
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    }
	                })
	            .setPositiveButton(yes_id,
	                new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	// Yes finishes this activity and then asks the platform provider to
	                    	// close the whole app; No just closes the dialog.
	                    	MainPageActivity.this.finish();
	                    	Application.getPlatformProvider().closeApp();
	                    }
	                }).setCancelable(true).create().show();
	        	// Returning true consumes the back key, so the default back handling does not
	        	// finish the activity behind the dialog.
	        	ret = true;
		}
		return ret;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AllSportApplication app = (AllSportApplication)getApplication();
		// Stops the license checker that checkAndroidMarketPlaceLicense started through the
		// application.
		app.terminateLicenseChecker();
	}
}
