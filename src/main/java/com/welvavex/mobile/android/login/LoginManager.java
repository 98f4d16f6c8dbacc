package com.welvavex.mobile.android.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.GetLoginAuthToken;

import java.util.ArrayList;

/**
 * Coordinates login from stored credentials. Results reach listeners on the main thread through
 * two handlers, whatever thread the REST call reports on.
 */
public class LoginManager {

	/**
	 * LoginListener provides callbacks for getting the result of a login request.
	 * 
	 *
	 */
	public interface LoginListener {
		/**
		 * This is called when the login is successful.
		 */
		public void onLogin();

		/**
		 * This is called when the login failed.
		 * 
		 * @param reason This is a string that describes the reason for failure.
		 */
		public void onLoginFailed(String reason);
	}

	/**
	 * Request code assigned to the login screen when we show it.
	 */
	public static int LOGIN_REQUEST = 2;
	/**
	 * Kept distinct from LOGIN_REQUEST so onActivityResult can tell the screens apart. The
	 * register screen reuses LOGIN_REQUEST.
	 */
	public static int WEIGHT_REQUEST = 3;


	/**
	 * A collection of login listeners who will receive onLogin/onLoginFailed callbacks
	 */
	protected ArrayList<LoginListener> loginListeners = new ArrayList<LoginListener>();

	/**
	 * The context used for preferences, strings and the main looper. 
	 */
	protected final Context context;
	
	/**
	 * Rest API failure/success listener. Used for calling back on failure or success
	 * of the login auth token request
	 */
	protected RestAPISuccessFailureListener apiListener;
	
	/**
	 * Should the login dialog be displayed on application startup? 
	 * By default it is but this can be switched off as preferences allow.
	 */
	private boolean promptForLogin = true;
	
	/**
	 * Should the listeners be kept in the list after they have been called back,
	 * or can they be removed the first time?
	 */
	protected boolean persistListeners = false;
	/**
	 * Both handlers are bound to the main looper, so listener callbacks always run on the main
	 * thread.
	 */
	private Handler failedHandler;
	private Handler successHandler;

	/**
	 * Constructs the login manager.
	 * 
	 * @param context is the android context used to build the prompt intent.
	 */
	public LoginManager(Context context) {
		this.context = context;
		// Initialise our promptForLogin setting
		promptForLogin = PreferenceManager.getDefaultSharedPreferences(context)
			.getBoolean("pref_login_prompt", true);
		// Must run before any login, since doLogin passes apiListener to the token request.
		setupCallbacks();
	}
	
	public boolean shouldPromptForLogin() {
		return promptForLogin;
	}

	private Class loginActivityClass(Activity activityContext) {
		return ((WelvavexBaseApplication)activityContext.getApplication()).loginActivityClass();
	}

	private Class registerActivityClass(Activity activityContext)
	{
		return ((WelvavexBaseApplication)activityContext.getApplication()).registerActivityClass();
	}
	
	protected void showLoginScreen(Activity activityContext)
	{
		Intent intent = new Intent(activityContext, loginActivityClass(activityContext));
		activityContext.startActivityForResult(intent, LOGIN_REQUEST);
	}
	
	protected void showRegisterScreen(Activity activityContext)
	{
		Intent intent = new Intent(activityContext, registerActivityClass(activityContext));
		activityContext.startActivityForResult(intent, LOGIN_REQUEST);
	}
	protected void showWeightScreen(Activity activityContext)
	{
		Intent intent = new Intent(activityContext, WeightActivity.class);
		activityContext.startActivityForResult(intent, WEIGHT_REQUEST);
	}
	


	public String getUsername() {
		return ConfigurationManager.username.get();
	}

	public String getPassword() {
		return ConfigurationManager.password.get();
	}

	public boolean credentialsSet()
	{
		return (ConfigurationManager.username.get().length() != 0) && (ConfigurationManager.password.get().length() != 0);
	}
	
	public void setPersistListeners(boolean persist){
		this.persistListeners = persist;
	}
	
	public void updateCredentials(String username, String password) {
		ConfigurationManager.username.set(username);
		ConfigurationManager.password.set(password);
	}

	protected void doLogin(Activity activityContext, LoginListener loginListener, boolean forceScreen) {
		if (loginListener != null) {
			// Duplicates are skipped here. register and showWeightDialog add without this check,
			// so a listener added through them as well is called more than once.
			if(!loginListeners.contains(loginListener)){
				loginListeners.add(loginListener);
			}
		}
		// With both credentials stored and no forced screen, the token request is sent. Otherwise
		// the login screen is shown. With a null activity nothing is shown, and the listener waits
		// for a later result.
		if (credentialsSet() && !forceScreen)
		{
			GetLoginAuthToken gat = new GetLoginAuthToken(apiListener);
			gat.execute();
		}
		else
		{
			if (activityContext != null) {
				showLoginScreen(activityContext);
			}
		}
	}

	public void logout() {
		// Clear the credentials so they won't continue to be valid
		updateCredentials("", "");
		
		// Unlike logoutWithoutClearingCredentials, this also clears credentials, userId, the
		// YouTube fields and weight, but leaves sessionKeyTimeStamp alone.
		ConfigurationManager.userId.set((long) -1);
		ConfigurationManager.sessionKey.set("");
		ConfigurationManager.isUserLoggedIn.set(false);
		ConfigurationManager.facebookSetup.set(false);
		ConfigurationManager.twitterSetup.set(false);
		ConfigurationManager.youtubeUserName.set("");
		ConfigurationManager.youtubePassword.set("");
		ConfigurationManager.weight.set("0.0");
	}
	
	public void logoutWithoutClearingCredentials() {
		ConfigurationManager.sessionKey.set("");
		ConfigurationManager.sessionKeyTimeStamp.set((long) -1);
		ConfigurationManager.isUserLoggedIn.set(false);
		ConfigurationManager.facebookSetup.set(false);
		ConfigurationManager.twitterSetup.set(false);
	}

		/**
	 * Log in with the stored credentials. If already logged in this has no effect. 
	 */
	public void login() 
	{
		login(null, null,false);
	}
		
	/**
	 * Convenience method for login(null, loginListener, false).
	 * 
	 * @param loginListener session key callback
	 */
	public void login(LoginListener loginListener) {
		login(null, loginListener,false);
	}

	
	/**
	 * Log in unless the user is already logged in with a session key that has not expired,
	 * in which case the listener is called back at once. If no credentials are stored or
	 * force is set, the login screen is shown.
	 */
	public void login(Activity activityContext, LoginListener loginListener, boolean force) {
		// With a live, unexpired session the listener is called at once on the caller's thread and
		// is never added to the list.
		if (isUserLoggedIn() && !ConfigurationManager.isSessionKeyExpired())
		{
			if (loginListener != null)
			{
				loginListener.onLogin(); 
			}
		}
		else
		{
			doLogin(activityContext, loginListener, force);
		}
	}

	/**
	 * Invoke the register screen. 
	 * 
	 * @param loginListener session key callback
	 */
	public void register(Activity activityContext, LoginListener loginListener)
	{
		if (loginListener != null) {
			loginListeners.add(loginListener);
		}
		showRegisterScreen(activityContext);
	}

	// invoked on the main thread after a successful login request
	public void loginSuccessful() {
		// inform all of success
		try {
			// Iterates from the end, so the most recently added listener is called first. The
			// finally still clears the list when a listener throws, unless persistListeners is
			// set.
			for (int i = loginListeners.size() - 1; i >= 0; --i) {
				loginListeners.get(i).onLogin();
			}
		} finally {
			if(!persistListeners){
				loginListeners.clear();
			}
		}
	}

	// invoked on the main thread after a failed login request
	public void loginFailedOrAborted(int errorRes, Object error) {
		// inform all of failure
		String errorMsg;
		// A WelvavexException supplies its own message. Anything else, including null, falls back
		// to the string resource passed in errorRes.
		if (error != null && error instanceof WelvavexException)
		{
			errorMsg = ((Exception) error).getMessage();
		}
		else
		{
			errorMsg = context.getString(errorRes);
		}
		try {
			for (int i = loginListeners.size() - 1; i >= 0; --i) {
				loginListeners.get(i).onLoginFailed(errorMsg);
			}
		} finally {
			if(!persistListeners){
				loginListeners.clear();
			}
		}
	}

	public boolean isUserLoggedIn() {
		return ConfigurationManager.isUserLoggedIn.get();
	}

	/**
	 * Prevent the initial startup prompt for app login. 
	 */
	public void skipInitialLoginPrompt()
	{
	    // The in-memory flag is updated as well, so shouldPromptForLogin changes at once. commit
	    // writes synchronously.
	    promptForLogin = false;
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
	    edit.putBoolean("pref_login_prompt", promptForLogin);
	    edit.commit();
	}

	private void setupCallbacks(){
		this.failedHandler = new Handler(context.getMainLooper()){
			
			@Override
			public void handleMessage(Message msg) {
				loginFailedOrAborted(msg.what, msg.obj);
			}
		};
		
		this.successHandler = new Handler(context.getMainLooper()){
			
			@Override
			public void handleMessage(Message msg) {
				loginSuccessful();
			}
		};
		
		apiListener = new RestAPISuccessFailureListener()
		{
			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) 
			{
				Message failMessage = new Message();
				// what carries a string resource id, which loginFailedOrAborted resolves when the
				// exception is not a WelvavexException.
				failMessage.what = R.string.error_login_failed;
				failMessage.obj = e;
				failedHandler.sendMessage(failMessage);
			}

			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) 
			{
				// The success message carries no data. The handler only triggers loginSuccessful.
				successHandler.sendEmptyMessage(0);
			}
		};					
	}


	
	public void showWeightDialog(Activity activityContext, LoginListener loginListener)
	{
		if (loginListener != null) {
			loginListeners.add(loginListener);
		}
		showWeightScreen(activityContext);
	}

}
