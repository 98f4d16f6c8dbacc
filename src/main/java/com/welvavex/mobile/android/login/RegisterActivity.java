/*
 * Runs the registration screen on top of LoginActivity by overriding its layout, progress label,
 * view setup, input checks and listener hooks. doRegistration copies the fields, validates them,
 * stores the email in ConfigurationManager, shows the progress dialog and runs RegisterUser with
 * registerApiListener. The listener hands results to UI handlers: success saves the credentials
 * and shows a completion dialog, and failure shows an error. When the static promptForWeight flag
 * is set, the dialog's OK button swaps in a weight panel, and doSaveWeight stores a metric weight
 * and runs AccountUpdate before finishing.
 */
package com.welvavex.mobile.android.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.AccountUpdate;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUser;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

public class RegisterActivity extends LoginActivity {
    
    protected String confirmPassword;
    protected String emailAddress;
    protected String weight;
    
    protected EditText confirmPasswordView;
    protected EditText emailAddressView;
    protected EditText editWeight;
    protected Spinner  spinnerUnits;
    
    /**
     * Both ids have to differ from the ids the superclass handles, because onCreateDialog passes
     * every id other than these two to super.
     */
    protected static int DIALOG_REGISTRATION_COMPLETED = 3;
    protected static int DIALOG_WEIGHT_UPDATE_PROGRESS = 4;
    
    /**
     * This flag is static, so every instance shares it. It has to be set through
     * setShouldPromptForWeight before onCreate, because setupViews reads it only once and the
     * completion dialog reads it again later.
     */
    private static boolean promptForWeight = false;
    
    private RestAPISuccessFailureListener registerApiListener;
    /**
     * This holds the dialog that super.onCreateDialog created for the other ids, so that
     * failedHandler can check whether it is still showing.
     */
    private Dialog progress;
    private String[] unitsArray;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
        
        // Any edit to the confirm-password or email field clears the error shown by a failed
        // check.
        TextWatcher textWatcher = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                hideError();
            }
        };
        setupTextWatcher(textWatcher);    
    }
    

       
	@Override
	protected int layoutRes() {
		return R.layout.register;
	}

	@Override
	protected String progressLabel() {
		return "Registering...";
	}

	@Override
	protected void setupViews() {
		super.setupViews();
        final Button loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setText("Register");
        confirmPasswordView = (EditText) findViewById(R.id.edit_password_confirm);
        emailAddressView = (EditText)findViewById(R.id.edit_email);
        
        // The weight field and units spinner are looked up and filled only in this branch, and
        // doSaveWeight and the completion dialog's weight panel depend on them.
        if(promptForWeight){
	        editWeight  = (EditText)findViewById(R.id.edit_weight);
	        editWeight.setVisibility(View.VISIBLE);
	 		
	        unitsArray = getResources().getStringArray(R.array.weightUnits);
	 		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,  android.R.layout.simple_spinner_item, unitsArray);
	 		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	
	 		spinnerUnits = (Spinner)findViewById(R.id.unitsSpinner);
	 		spinnerUnits.setAdapter(adapter);
	 		spinnerUnits.setVisibility(View.VISIBLE);
        }
	     		
	}
	
	@Override
    protected void setupTextWatcher(final TextWatcher textWatcher){
            confirmPasswordView.addTextChangedListener(textWatcher);
            emailAddressView.addTextChangedListener(textWatcher);
    }
    
    public static void setShouldPromptForWeight(boolean weightFlag){
    	promptForWeight = weightFlag;
    }

    @Override
    protected boolean checkLoginInput() {
        // Before registering, verify the user name, email address and password (confirmed) meet minimum requirements.
    	final String emailPattern = "^.+@[^\\.].*\\.[a-z]{2,}$";
    	
        if (hasUsername &&
            (username.length() < 3 || username.length() > 64 || !username.matches("[A-Za-z0-9]+"))) {
            showError(String.format(getString(R.string.error_username_criteria),3,64));
            return false;
        }        
        else if (! emailAddress.matches(emailPattern)) {
            showError(getString(R.string.error_emailAddress));
            return false;
        }       
        else if (password.length() < 5 || password.length() > 64) {
            // The password must be 5 to 64 characters long, so "abcd" is rejected.
            showError(String.format(getString(R.string.error_password_length),5,64));
            return false;
        }
        else if (! confirmPassword.equals(password)) {
            // The comparison is exact and case-sensitive, and both values come from updateValues.
            showError(getString(R.string.error_password_mismatch));
            return false;
        }
        else 
        {
        	return true;
        }

    }
    
    @Override
    protected void updateValues() {
        super.updateValues();
        // The confirmation and email are trimmed, so surrounding spaces do not fail the equality
        // and pattern checks.
        confirmPassword = confirmPasswordView.getText().toString().trim();
        emailAddress = emailAddressView.getText().toString().trim();
    }

    protected void startRegistration(final RestAPISuccessFailureListener apiListener){
        // RegisterUser receives only the username and password, while doRegistration keeps the
        // email in ConfigurationManager.userEmail.
        RegisterUser registerUser = new RegisterUser(apiListener,username,password);
        registerUser.execute();
    }
    
    public void doRegistration(final View v) {
        // updateValues must run first, because checkLoginInput reads the copied fields and not the
        // views.
        updateValues();
        
        if (checkLoginInput()) {
            // The email is stored before the request is sent, so it stays stored even if
            // registration then fails.
            ConfigurationManager.userEmail.set(emailAddress);
            
            showDialog(DIALOG_LOGIN_PROGRESS);
            // registerApiListener is built in setupListener, which must already have run.
            startRegistration(registerApiListener);
        }
    }
    
    public void doSaveWeight(final View v) {
    	String enteredWeight = editWeight.getText().toString().trim();
        final String weightRegexPattern = "^[0-9]+(\\.[0-9]{1,2})?$";
	        
	    // The weight must be digits with an optional part of one or two decimals: "72.5" passes,
	    // while "72.", ".5" and "72.123" fail.
	    if (! enteredWeight.matches(weightRegexPattern)) {
	       showError(getString(R.string.error_invalid_weight));
	    }
	    else {
	    	//Convert the weight to metric
	    	if("english".equals(getWeightUnitSystem(unitsArray[spinnerUnits.getSelectedItemPosition()]))){
	    		// A spinner item that maps to "english" (the lbs label) is converted to metric,
	    		// and any other item stores the value as entered.
	    		ConfigurationManager.weight.set(UnitFormatter.convertWeight("english", "metric", editWeight.getText().toString().trim()));
	    	}else{
	    		ConfigurationManager.weight.set(enteredWeight);
	    	}
 
	    	Debug.debugWrite("RA:: weight = " + ConfigurationManager.weight +" " + unitsArray[spinnerUnits.getSelectedItemPosition()]);	    	
	        showDialog(DIALOG_WEIGHT_UPDATE_PROGRESS);
	        
	        // Success and failure both post to the same handler, which removes the progress dialog
	        // and finishes, so the outcome of the update does not change the flow.
	        final RestAPISuccessFailureListener accntUpdateListener = new RestAPISuccessFailureListener() {
	
	            final Handler weightUpdateHandler = new Handler(){
	                 @Override
	                 public void handleMessage(Message message) {
	                	 removeDialog(DIALOG_WEIGHT_UPDATE_PROGRESS);
	                	 finish();
	                 }
	             };
	            public void onRestAPIMethodCallSuccess(final RestAPIMethod successfulMethod) {
	                weightUpdateHandler.sendEmptyMessage(0);
	            }
	
	            public void onRestAPIMethodCallFailure(final RestAPIMethod failedMethod,
	                final Exception e) {
	            	weightUpdateHandler.sendEmptyMessage(0);
	            }
	            
	        };	
	        AccountUpdate accntUpdate = new AccountUpdate(accntUpdateListener, null);
	        accntUpdate.execute();        
		}
    }
    
    public void doSkip(final View v){
    	finish();
    }  
    
    /**
     * Convenience method to translate actual spinner selection
     */
    private String getWeightUnitSystem(String selectedItem){
    	String unitSystem;
        if (selectedItem.equals(getString(R.string.lbs))) {
        	unitSystem ="english";
        }
        else {
        	unitSystem ="metric";        	
        }   
        return unitSystem;
    }
    
    @Override
    protected void setupListener() {
        // This handler and successHandler run on the thread that created them, so the listener
        // callbacks reach the views only through messages.
        final Handler failedHandler = new Handler() {

            @Override
            public void handleMessage(Message message) {
                //We did not get the data, notify the user
                if (progress.isShowing()) {
                    // dismissDialog throws IllegalArgumentException for a dialog that was never
                    // shown through showDialog, and that case is ignored.
                    try {
                        dismissDialog(DIALOG_LOGIN_PROGRESS);
                    }
                    catch (IllegalArgumentException iae) {
                        // the dialog was already dismissed previously
                    }
                }

                // A WelvavexException's own message is shown. Anything else falls back to the
                // string resource id carried in what.
                if ((message.obj != null) && (message.obj instanceof WelvavexException)) {
                    showError(((Exception) message.obj).getMessage());
                }
                else {
                    // Here what holds R.string.error_login_failed, which the failure callback
                    // sets.
                    showError(getString(message.what));
                }
            }
        };

        final Handler successHandler = new Handler() {

            @Override
            public void handleMessage(final Message message) {
                // removeDialog discards the managed dialog, so the next showDialog calls
                // onCreateDialog again and reassigns progress.
                removeDialog(DIALOG_LOGIN_PROGRESS);

                // The credentials are saved before the completion dialog appears, whatever the
                // user then does in it.
                getLoginManager().updateCredentials(username,password);
                //Show a dialog indicating that the registration was a success
                showDialog(DIALOG_REGISTRATION_COMPLETED);

            }
        };

        registerApiListener = new RestAPISuccessFailureListener() {

            public void onRestAPIMethodCallFailure(final RestAPIMethod failedMethod,
                final Exception e) {
                Message failMessage = new Message();

                // The string id in what is the fallback message, and obj keeps the exception so
                // that failedHandler can prefer its own text.
                failMessage.what = R.string.error_login_failed;
                failMessage.obj = e;

                failedHandler.sendMessage(failMessage);
            }

            public void onRestAPIMethodCallSuccess(final RestAPIMethod successfulMethod) {
                successHandler.sendEmptyMessage(0);
            }
        };
       
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Android calls this once per id until that dialog is removed, and the result is reused
        // after that.
        if (id == DIALOG_REGISTRATION_COMPLETED) {
            return new AlertDialog.Builder(this).setMessage(
                "     Registration successful    ").setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                    	// RESULT_OK is set in both branches; with the weight prompt the activity
                    	// stays open and swaps panels instead of finishing.
                    	setResult(RESULT_OK);
                    	if(promptForWeight){
                    		((RelativeLayout)findViewById(R.id.registration)).setVisibility(View.GONE);
                    		((RelativeLayout)findViewById(R.id.weight)).setVisibility(View.VISIBLE);
                    	}else{
                    		finish();
                    	}
                    }
                }).create();
        }
        else if( id == DIALOG_WEIGHT_UPDATE_PROGRESS) {
            // Cancelling this dialog finishes the activity without waiting for the AccountUpdate
            // result.
            final ProgressDialog progress = new ProgressDialog(this, R.style.DefaultProgressDialogTheme);
            progress.setTitle(getString(R.string.status_updating_weight));
            progress.setIndeterminate(true);
            progress.setCancelable(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(final DialogInterface dialogInterface) {
                	finish();
                }
            });

            return progress;
        }
        else {
            // Other ids, such as DIALOG_LOGIN_PROGRESS, come from the superclass, and the result
            // is kept for failedHandler's isShowing check.
            progress = super.onCreateDialog(id);
            return progress;
        }
    }
    
    @Override
    public boolean onSearchRequested() {
    	//Search is disabled on the registration screen
    	return false;
    }    
}
