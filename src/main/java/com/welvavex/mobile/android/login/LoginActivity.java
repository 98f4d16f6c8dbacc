package com.welvavex.mobile.android.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.debug.Debug;

/**
 * Activity that display a login screen using username and password.
 * 
 * 
 */
public class LoginActivity extends WelvavexBaseActivity {

	/**
	 * Identifier for the login progress dialog.
	 */
	protected static int DIALOG_LOGIN_PROGRESS = 2;
	
	/**
	 * String of the user's login name input.
	 */
	protected String username = "";
	
	/**
	 * String of the user's password input.
	 */
	protected String password;
	
	/**
	 * TextView to display error messages.
	 */
	protected TextView errorView;
	
	/**
	 * EditText that the users username is entered into.
	 */
	protected EditText usernameView;
	
	/**
	 * EditText that the users password is entered into.
	 */
	protected EditText passwordView;
	
	/**
	 * Listener for login success or failure.
	 */
	private LoginManager.LoginListener loginListener;
		
	/**
	 * Indicates whether a username should be requested from the user.
	 */
	protected boolean hasUsername = true;
	
	/**
	 * Indicates the id of the layout to use.
	 * @return id of the layout to use.
	 */
	protected int layoutRes()
	{
		return R.layout.login;
	}
	
	/**
	 * Indicates the progress label. 
	 * @return Title of the progress dialog.
	 */
	protected String progressLabel()
	{
		return "Login...";
	}
	
	/**
     * Sets up the view for use.
     * 
     * @param savedInstanceState not used.
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutRes());
		setupViews();

		TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable editable) {
				// Any edit to either field hides the error shown by the last attempt.
				hideError();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		};
		setupTextWatcher(textWatcher);
		setupListener();
	}

	/**
	 * Finds various views and stores them.
	 */
	protected void setupViews() {
		usernameView = (EditText) findViewById(R.id.edit_username);
		// A layout without edit_username turns off all username handling, including its
		// validation.
		hasUsername = usernameView != null;
		if (hasUsername) {
			username = getLoginManager().getUsername();
			if (username.length() > 0) {
				usernameView.setText(username);
			}
		}

		passwordView = (EditText) findViewById(R.id.edit_password);

		password = getLoginManager().getPassword();
		if (password.length() > 0) {
			// Fields are prefilled from stored credentials only when those are non-empty.
			passwordView.setText(password);
		}

		errorView = (TextView) findViewById(R.id.error_text);
	}

	/**
	 * Sets up the text watcher for the EditTexts.
	 * @param textWatcher Listener for when the users input text changes.
	 */
	protected void setupTextWatcher(TextWatcher textWatcher) {
		if (hasUsername) {
			usernameView.addTextChangedListener(textWatcher);
		}
		passwordView.addTextChangedListener(textWatcher);
	}

	/**
     * Sets up the LoginListener.
     */
	protected void setupListener() {
		// Keeps this activity's listener registered across failed attempts so a retry can reuse
		// it. It is switched off again on success.
		getLoginManager().setPersistListeners(true);
		this.loginListener = new LoginManager.LoginListener() {
			@Override
			public void onLogin() {
				try{
					// dismissDialog throws IllegalArgumentException when the dialog was not shown
					// through showDialog. That case is ignored.
					dismissDialog(DIALOG_LOGIN_PROGRESS);
				} catch(IllegalArgumentException e) {}
				setResult(RESULT_OK);
				// save credentials
				getLoginManager().updateCredentials(username, password);
				getLoginManager().setPersistListeners(false);
				finish();
			}

			@Override
			public void onLoginFailed(String errorMesg) {
				try{
					dismissDialog(DIALOG_LOGIN_PROGRESS);
				} catch(IllegalArgumentException e) {}
				Debug.debugWrite("LA:onLoginFailed errorMesg=" + errorMesg);
				showError(errorMesg);
				// clear credentials
				getLoginManager().updateCredentials("", "");
			}
		};
	}

	/**
	 * Hide the current error message.
	 */
	protected void hideError() {
		errorView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Shows the string sent in as an error.
	 * @param errorString Error message to display.
	 */
	protected void showError(String errorString) {
		errorView.setVisibility(View.VISIBLE);
		errorView.setText(errorString);
	}

	/**
	 * Checks that the username and password are valid.
	 * @return False if invalid username or password, true otherwise.
	 */
	protected boolean checkLoginInput() {
		boolean valid = true;
		// The username must be 3 to 64 ASCII letters or digits. The password may be 5 to 64 of any
		// characters. Both are checked after trimming, and only the first failing rule is
		// reported.
		if (hasUsername && (username.length() < 3 || username.length() > 64 || username.matches("[A-Za-z0-9]+") == false)) {
			showError(String.format(getString(R.string.error_username_criteria), 3, 64));
			valid = false;
		} else if (password.length() < 5 || password.length() > 64) {
			showError(String.format(getString(R.string.error_password_length), 5, 64));
			valid = false;
		}
		return valid;
	}

	/**
	 * Gets the users login name and password from the editable views in the UI and stores them.
	 */
	protected void updateValues() {
		if (hasUsername) {
			username = usernameView.getText().toString().trim();
		}
		// Trimmed, so leading or trailing spaces never count toward the length limits.
		password = passwordView.getText().toString().trim();
	}

	/**
	 * Calls out to the login manager to save the credentials for later use.
	 */
	protected void updateCredentials() {
		getLoginManager().updateCredentials(username, password);
	}
	
	/**
	 * Do the login by saving the credentials if correct (via LoginManager),
	 * show a progress dialog and actually perform the login.
	 *
	 * @param v
	 */
	public void doLogin(View v) {
		updateValues();
		if (checkLoginInput()) {
			// Saved before login because LoginManager only sends the token request when the stored
			// username and password are both non-empty.
			updateCredentials();
			showDialog(DIALOG_LOGIN_PROGRESS);
			getLoginManager().login(this.loginListener);		
		}
	}

	/**
	 * Create a progress dialog with our own theme.
	 */
	 @Override
	 protected Dialog onCreateDialog(int id) {
		 Dialog dialog = null;
		 if (id == DIALOG_LOGIN_PROGRESS) {
			 ProgressDialog progressDialog;
			 progressDialog = new ProgressDialog(this,R.style.DefaultProgressDialogTheme);
			 progressDialog.setTitle(progressLabel());
			 progressDialog.setIndeterminate(true);
			 // Cancelling clears the stored credentials and returns RESULT_CANCELED to the caller.
			 progressDialog.setCancelable(true);
			 progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				 public void onCancel(DialogInterface dialog) {
					 	getLoginManager().updateCredentials("", "");
						setResult(RESULT_CANCELED);
				 		finish();
				 }
			 });
			 dialog = progressDialog;
		 } else {
			 // Ids other than the progress dialog fall through to the base activity.
			 dialog = super.onCreateDialog(id);
		 }
		 return dialog;
	 }
	/**
	 * Prevent the activity from seeing any search requests. 
	 */
	@Override
	public boolean onSearchRequested() {
		// Returning false keeps the search UI from opening over the login screen.
		return false;
	}

	
	
}
