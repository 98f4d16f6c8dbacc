/*
 * Shows a sharing-options dialog for a trip when the user is logged in, or a login, register and
 * skip screen otherwise; after a login completes and the social network status call returns, it
 * switches to the sharing layout. The share toggle enables the Facebook and Twitter toggles.
 * Switching either network on before ConfigurationManager marks it set up starts that network's
 * setup flow and unchecks the toggle until setup reports success. Facebook setup runs through
 * authorize, a SessionEvents auth listener registered in fbInit, and a ConnectFacebook REST call
 * that finally checks the toggle. The host activity must forward onActivityResult here so
 * authorizeCallback can finish the Facebook flow.
 */
package com.welvavex.mobile.android.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.facebook.android.Util;
import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.EditTwitterPreference;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.restapi.ConnectFacebook;
import com.welvavex.outdoors.gpsapp.restapi.GetSocialNetworkStatus;

import java.util.Date;

import org.json.JSONObject;

public class TripPublishDialog extends Dialog implements LoginManager.LoginListener {
	/**
	 * Cast to Activity for login, runOnUiThread and startActivityForResult, and to
	 * WelvavexBaseActivity when the Facebook connect fails, so those casts throw for any other
	 * kind of context.
	 */
	private Context context;
	private ToggleButton shareToggle;
	private ToggleButton facebookToggle;
	private ToggleButton twitterToggle;
	
	/**
	 * Kept so that setupPublishDialog, which can run again after a login, can attach it to the
	 * newly inflated send button.
	 */
	private View.OnClickListener publishListener;
	/**
	 * Created only in onLogin; the status callbacks in syncSocialNetworks skip dismissing and
	 * rebuilding while it is still null.
	 */
	private ProgressDialog progress;
    
    private Facebook mFacebook;
    private SampleAuthListener simpleAuthListner;
    public static final String FB_APP_ID = "YOUR_FACEBOOK_APP_ID";
    private static final String[] FB_PERMISSIONS = new String[] {"publish_stream","offline_access"};
    
	private Trip currentTrip;
	
	public TripPublishDialog(final Context context, final LoginManager loginManager, Trip trip) {
		super(context, R.style.DefaultDialogTheme);		
		this.context = context;
		this.currentTrip = trip;
		// A logged-in user gets the sharing layout at once; otherwise onLogin is called back after
		// a successful login and rebuilds the dialog with the sharing layout.
		if (loginManager.isUserLoggedIn()) {
			setupPublishDialog();
		} else {
			this.setTitle(context.getResources().getString(R.string.not_logged_in));
			setContentView(R.layout.not_logged_in);
			
			Button loginButton = (Button) findViewById(R.id.button_login);
			loginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passing this dialog as the LoginListener routes the outcome back to onLogin
					// or onLoginFailed.
					loginManager.login((Activity) context, TripPublishDialog.this, false);
				}				
			});
			
			Button registerButton = (Button) findViewById(R.id.button_register);
			registerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loginManager.register((Activity) context, TripPublishDialog.this);
				}				
			});
			
			Button skipButton = (Button) findViewById(R.id.button_skip);			
			skipButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Skip sets flag 11 on the trip and saves it from a new thread, so the
					// database write runs off the UI thread; the dialog is dismissed without
					// waiting for the write.
					currentTrip.setFlag(11, true);
					new Thread() {
						public void run() {
							((SQLiteTripManager)TripManager.getInstance()).updateTrip(currentTrip, true);
						}
					}.start();
					dismiss();
				}
			});
		}
	}
	
	/**
	 * Each call replaces the content view, so every button and toggle is looked up and wired
	 * again, and any earlier toggle state is lost.
	 */
	private void setupPublishDialog() {
		setTitle(context.getResources().getString(R.string.sharing_options));
		setContentView(R.layout.publish);
		
		Button sendButton = (Button) findViewById(R.id.button_send);
		sendButton.setOnClickListener(publishListener);
		
		Button skipButton = (Button) findViewById(R.id.button_skip);			
		skipButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				currentTrip.setFlag(11, true);
				new Thread() {
					public void run() {
						((SQLiteTripManager)TripManager.getInstance()).updateTrip(currentTrip, true);
					}
				}.start();
				dismiss();
			}
		});
		
	    shareToggle = (ToggleButton) findViewById(R.id.toggle_share);
	    // This listener uses facebookToggle and twitterToggle, which are assigned further down; it
	    // only fires on a later change, by which time both fields are set.
	    shareToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				facebookToggle.setEnabled(isChecked);
				twitterToggle.setEnabled(isChecked);
			}
		});
	    
	    
		// Runs before the Facebook toggle is wired so that mFacebook exists and the auth listener
		// is registered before loginFB can be reached.
		fbInit();
		
	    facebookToggle = (ToggleButton) findViewById(R.id.toggle_facebook);
	    facebookToggle.setChecked(ConfigurationManager.facebookSetup.get());
	    // Both network toggles start disabled and become usable only when the share toggle changes
	    // to checked.
	    facebookToggle.setEnabled(false);	    
	    facebookToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					if (!ConfigurationManager.facebookSetup.get()) {
						//remove highlight until the Facebook connection succeeds
						loginFB();
						// Unchecking re-enters this listener with isChecked false, which does
						// nothing, so there is no loop; SampleAuthListener re-checks the toggle
						// when the connection succeeds.
						facebookToggle.setChecked(false);
					} 
				}
			}
		});
	    
	    twitterToggle = (ToggleButton) findViewById(R.id.toggle_twitter);
	    twitterToggle.setChecked(ConfigurationManager.twitterSetup.get());
	    twitterToggle.setEnabled(false);
	    twitterToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Twitter setup runs in EditTwitterPreference, started with request code 0;
					// twitterLoginSuccess turns the toggle back on.
					if (!ConfigurationManager.twitterSetup.get()) {
						((Activity) context).startActivityForResult(
								new Intent(context,
										EditTwitterPreference.class), 0);
						twitterToggle.setChecked(false);
					}
				}						
			}
		});
	}
	
	/**
	 * While the not-logged-in layout is showing, findViewById finds no send button, so the
	 * listener is only stored and setupPublishDialog attaches it later.
	 */
	public void setPublishListener(View.OnClickListener publishListener){
		this.publishListener = publishListener;
		Button sendButton = (Button) findViewById(R.id.button_send);
		if (sendButton != null) {
			sendButton.setOnClickListener(publishListener);
		}
	}

	/**
	 * This and the two getters below read toggles that exist only after setupPublishDialog has
	 * run.
	 */
	public boolean isShare(){
		return shareToggle.isChecked();
	}
	
	public boolean isFacebook(){
		return facebookToggle.isChecked();
	}
	
	public boolean isTwitter() {
		return twitterToggle.isChecked();
	}

	/**
	 * Posts the change to the UI thread, so callers on any thread can report a finished Twitter
	 * setup.
	 */
	public void twitterLoginSuccess() {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				twitterToggle.setChecked(true);
			}
		});		
	}
	
	@Override
  public void onLogin() {
		currentTrip.setServerOwnerId((int)ConfigurationManager.userId.get());
		
		// The progress dialog is shown on the UI thread, then the status request starts; whether
		// it succeeds or fails, it dismisses the progress dialog and builds the sharing layout.
		progress = new ProgressDialog(context, R.style.DefaultProgressDialogTheme);
		progress.setMessage(context.getString(R.string.please_wait));
		
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progress.show();				
			}
		});
		
	    syncSocialNetworks();	    
  }

	@Override
  public void onLoginFailed(String errorMsg) {
	  
  }
	
	/**
	 * Success and failure are handled the same way, so the sharing layout always appears once the
	 * request ends, and its toggles read whatever ConfigurationManager holds at that moment.
	 */
	private void syncSocialNetworks() {
		
		GetSocialNetworkStatus sns = new GetSocialNetworkStatus(new RestAPISuccessFailureListener() {
			
			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
				if(progress != null){
					((Activity)context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progress.dismiss();
							setupPublishDialog();
						}
					});		
				}
			}
			
			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
				if(progress != null){
					((Activity)context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progress.dismiss();
							setupPublishDialog();
						}
					});		
				}
			}
		});
		sns.execute();
		
	}
	

	
	/**
	 * Forwards the Facebook login dialog's outcome to SessionEvents, whose auth listeners include
	 * SampleAuthListener; a cancel is reported as a login error with an empty message.
	 */
	private final class LoginDialogListener implements Facebook.DialogListener {
        public void onComplete(Bundle values) {
        	Log.i("TPD::LoginDialogListener", ">onComplete");
            SessionEvents.onLoginSuccess();
        }
        
        public void onFacebookError(FacebookError error) {
        	Log.w("TPD::LoginDialogListener>onFacebookError", error);
            SessionEvents.onLoginError(error.getMessage());
        }
        
        public void onError(DialogError error) {
        	Log.w("TPD::LoginDialogListener>onError", error);
            SessionEvents.onLoginError(error.getMessage());
        }

        public void onCancel() {
        	Log.i("TPD::LoginDialogListener", ">onCancel");
            SessionEvents.onLoginError("");
        }
    }
	
	/**
	 * Can be called repeatedly: the client is created and its saved session restored only once,
	 * and a listener is registered only when none is held, which keeps a single registration per
	 * start.
	 */
	public void fbInit() {
    if (mFacebook == null) {
			mFacebook = new Facebook(FB_APP_ID);
			SessionStore.restore(mFacebook, context);
    }
		
    if(simpleAuthListner == null){
			simpleAuthListner = new SampleAuthListener();
			SessionEvents.addAuthListener(simpleAuthListner);
    }
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Re-registers the listener that onStop removed, but only once setupPublishDialog has
		// created the client, so the not-logged-in screen never registers one.
		if (mFacebook != null) {
			fbInit();
		}
	}
	
	@Override
	protected void onStop() {
		// Removing the listener from the static SessionEvents list and clearing the field lets the
		// next onStart register it again.
		if (simpleAuthListner != null) {
			SessionEvents.removeAuthListener(simpleAuthListner);
			simpleAuthListner = null;
		}
		super.onStop();
	}
	
	/**
	 * The result comes back through LoginDialogListener, and through onActivityResult when
	 * authorize goes via another activity.
	 */
	public void loginFB() {					
		Debug.debugWrite("TPD:: fb_username: " + ConfigurationManager.facebookUsername.get());
		Debug.debugWrite("TPD:: fb_userID: " + ConfigurationManager.facebookUserId.get());
		Debug.debugWrite("TPD:: fb_atoken present: " + (mFacebook.getAccessToken() != null));
			
		mFacebook.authorize((Activity)context, FB_PERMISSIONS, new LoginDialogListener());
	}
	
	public class SampleAuthListener implements SessionEvents.AuthListener {
		
		/**
		 * Saves the session, then fetches "me" to store the user's id and name, and finally
		 * registers the account with ConnectFacebook; the toggle is checked only when that last
		 * call succeeds.
		 */
		public void onAuthSucceed() {
			Debug.debugWrite("fb access token expires= "+   new Date(mFacebook.getAccessExpires()).toLocaleString());
			SessionStore.save(mFacebook, context);
			if(mFacebook.getAccessToken() != null){
				try {
				  // A blocking request made on whatever thread SessionEvents uses to call this
				  // listener.
				  String meRequest = mFacebook.request("me");
				  
					JSONObject jsonObject = Util.parseJson(meRequest);
					final String id = jsonObject.getString("id");
					final String name = jsonObject.getString("name");
					ConfigurationManager.facebookUserId.set(id);
					ConfigurationManager.facebookUsername.set(name);
				} catch (FacebookError e) {
					e.printStackTrace();
				} catch (Exception e) {
				  e.printStackTrace();
				}
				
				ConnectFacebook connectFacebook = new ConnectFacebook(	new RestAPISuccessFailureListener() {
					
					@Override
					public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
						// The setup flag is set before the UI update is posted, so the toggle
						// listener will not start another login if the toggle is changed again.
						ConfigurationManager.facebookSetup.set(true);
						((Activity)context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								facebookToggle.setChecked(true);
								Toast.makeText(context, R.string.facebook_login_success, Toast.LENGTH_LONG).show();
							}
						});
					}
					
					@Override
					public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
						// Setup is marked false on failure, and the toast needs the context to be
						// a WelvavexBaseActivity.
						ConfigurationManager.facebookSetup.set(false);
						((WelvavexBaseActivity) context).showToast(e.getMessage());
						e.printStackTrace();
					}
				});
				connectFacebook.execute();
				
			} 
		}

		/**
		 * A failed authorization is only logged; the Facebook toggle stays unchecked.
		 */
		public void onAuthFail(String error) {
			Log.w("TPD::SampleAuthListener>onAuthFail: ", error);
		}
	}
	
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
   	Log.i("TPD::onActivityResult", "requestCode = " + requestCode);
   	// Every result is passed to authorizeCallback, whatever its request code, including the
   	// Twitter request 0.
   	if(mFacebook != null){
        mFacebook.authorizeCallback(requestCode, resultCode, data);
   	}
	}
}
