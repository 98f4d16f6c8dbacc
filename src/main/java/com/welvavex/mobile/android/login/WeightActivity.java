/*
 * Collects a weight and a unit system and stores them in ConfigurationManager, with the weight
 * always kept in metric. onCreate fills the units spinner and builds the success and failure
 * handlers and the listener that AccountUpdate reports to. doUpdate saves the values and clears
 * showWeightMessage. A logged-in user's account is then updated behind a progress dialog;
 * otherwise the activity finishes at once. Success dismisses the dialog and finishes, failure only
 * dismisses it and stays open, and cancelling sets RESULT_CANCELED and finishes.
 */
package com.welvavex.mobile.android.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.AccountUpdate;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

/**
 * Weight Activity for collecting the user's weight and unit system
 *
 */
public class WeightActivity extends WelvavexBaseActivity {

    /**
     * This is the only id that onCreateDialog builds itself, and every other id goes to the
     * superclass.
     */
    private static final int DIALOG_UPDATE_PROGRESS = 1;

    private Spinner unitsSpinner;

    private EditText weightEditText;

    private RestAPISuccessFailureListener updateApiListener;
    private String[] unitsArray;
 
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weight);
        
		unitsArray = getResources().getStringArray(R.array.units);
		unitsSpinner = (Spinner)findViewById(R.id.unitsSpinner);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,  android.R.layout.simple_spinner_item, unitsArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		unitsSpinner.setAdapter(adapter);
		// The callbacks do nothing, because doUpdate reads the selected position at the moment it
		// runs.
		unitsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
			}

			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		
		});

        weightEditText = (EditText) findViewById(R.id.edit_weight);

        // Failure dismisses the progress dialog, shows no message and leaves the screen open so
        // that the user can try again.
        final Handler failedHandler = new Handler() {

            @Override
            public void handleMessage(final Message message) {
                try {
                    dismissDialog(DIALOG_UPDATE_PROGRESS);
                }
                catch (final IllegalArgumentException iae) {
                    // the dialog was already dismissed previously
                }
            }
        };

        final Handler successHandler = new Handler() {

            @Override
            public void handleMessage(final Message message) {
                
                try {
                    dismissDialog(DIALOG_UPDATE_PROGRESS);
                }
                catch (IllegalArgumentException iae) {
                    // the dialog was already dismissed previously
                }
                
                finish();
            }
        };

        updateApiListener = new RestAPISuccessFailureListener() {

            public void onRestAPIMethodCallSuccess(final RestAPIMethod successfulMethod) {
                successHandler.sendEmptyMessage(0);
            }

            public void onRestAPIMethodCallFailure(final RestAPIMethod failedMethod,
                final Exception e) {
                failedHandler.sendEmptyMessage(0);
            }

        };
    }
    
 
    public void doUpdate(final View view) {
    	Debug.debugWrite("doUpdate: selected Pos= "+unitsSpinner.getSelectedItemPosition());
		Debug.debugWrite("doUpdate: selected unitsArray()= "+unitsArray[unitsSpinner.getSelectedItemPosition()]);
		Debug.debugWrite("doUpdate: selected settting unitSystem to = "+getGeodeticUnitsSystem(unitsArray[unitsSpinner.getSelectedItemPosition()]));
		
        // An item that matches neither label maps to "", so the check below treats it as
        // non-english and the weight is stored unconverted.
        ConfigurationManager.unitSystem.set(getGeodeticUnitsSystem(unitsArray[unitsSpinner.getSelectedItemPosition()]));
  
        String weightValue = weightEditText.getText().toString();

        //Converting weight to metric value before setting it
        if(ConfigurationManager.unitSystem.get().equals("english")){
        	ConfigurationManager.weight.set(UnitFormatter.convertWeight("english", "metric", weightValue));
        }else{
        	ConfigurationManager.weight.set(weightValue);        	
        }
        
        // The flag is cleared before any network call, so it stays cleared whatever the update's
        // outcome.
        ConfigurationManager.showWeightMessage.set(false);
        
        //If user is logged in, we also update the account
        if (getLoginManager().isUserLoggedIn()) {
        	showDialog(DIALOG_UPDATE_PROGRESS);
        	// The stored email from ConfigurationManager goes with the update.
        	AccountUpdate ac = new AccountUpdate(updateApiListener, ConfigurationManager.userEmail.get());
        	ac.execute();
        } else  {
        	//If user is not logged in, the weight is only stored locally.
        	finish();
        }

    }
    

	/**
	 * The spinner text is compared with the localized labels: the english label gives "english",
	 * the metric label gives "metric", and anything else gives "".
	 */
	public String getGeodeticUnitsSystem(String selectedItem){
       String unitSystem ="";
       
       if(selectedItem.equals(getString(R.string.english))){
    	   unitSystem = "english";   
       }else if(selectedItem.equals(getString(R.string.metric))){
    	   unitSystem = "metric";
       }

       return unitSystem;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        if (id == DIALOG_UPDATE_PROGRESS) {
            final ProgressDialog progress = new ProgressDialog(this, R.style.DefaultProgressDialogTheme);
            progress.setTitle(R.string.updating);
            progress.setIndeterminate(true);
            progress.setCancelable(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(final DialogInterface dialogInterface) {
                    // Only cancelling sets a result here, while the success path finishes without
                    // calling setResult.
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });

            return progress;
        }
        else {
            return super.onCreateDialog(id);
        }
    }

}
