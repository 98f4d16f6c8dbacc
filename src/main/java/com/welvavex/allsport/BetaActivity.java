/*
 * Screen for unlocking beta access. The user either types an unlock code, which is matched against
 * a code derived from the device ID by the inherited getUnlockCode, or submits an email address to
 * request one through an AccountRequestBeta REST call. A matching code is saved under the
 * "beta_unlock_code" preference and the activity finishes with RESULT_OK. The back key clears that
 * preference and finishes with RESULT_CANCELED. Every message, including the success message of
 * the request, goes through showError, and any edit in either field hides it again.
 */
package com.welvavex.allsport;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.welvavex.allsportle.R;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.AccountRequestBeta;

public class BetaActivity extends GpsAppActivity {
    
    private EditText emailAddressView;
    private EditText unlockView;
    private TextView errorView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //Remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    
        setContentView(R.layout.beta);

        emailAddressView = (EditText) findViewById(R.id.edit_email);
        unlockView = (EditText) findViewById(R.id.edit_unlock);
        errorView = (TextView) findViewById(R.id.beta_error_text);
        // One watcher is shared by both fields, so typing in either one clears a message left from
        // the last attempt.
        TextWatcher textWatcher = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }
            
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }
            
            public void afterTextChanged(Editable s) {
                hideError();
            }
        };
        emailAddressView.addTextChangedListener(textWatcher);
        unlockView.addTextChangedListener(textWatcher);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Debug.debugWrite("BetaActivity onKeyDown keyCode: "+new Integer(event.getKeyCode()));
        // Only the first down event of the back key acts, so auto-repeat events from a held key
        // are skipped.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            SharedPreferences.Editor editor = PreferenceManager
            .getDefaultSharedPreferences(this).edit();
            // Backing out replaces any saved unlock code with an empty string before reporting
            // cancellation to the caller.
            editor.putString("beta_unlock_code", "");
            editor.commit();

            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        // Returns false for every key, including back, so no key event is reported as consumed.
        return false;
    }
    
    public void doUnlock(View v) {
        String unlockString = unlockView.getText().toString();
        String unlockCode = getUnlockCode();
        // The comparison ignores case, so hex digits typed in upper case still match the
        // lower-case output of Long.toHexString, and the length test rejects a match on an empty
        // code.
        if (unlockCode.length() > 0 && unlockString.equalsIgnoreCase(unlockCode)) {
                SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(this).edit();
                // The computed code is stored, not the typed text, so the saved value keeps the
                // case of getUnlockCode's output.
                editor.putString("beta_unlock_code", unlockCode);
                editor.commit();
    
                setResult(Activity.RESULT_OK);
                finish();
        } else {
            showError(getString(R.string.invalid_unlockcode));
        }
    }
    
    public void doRequest(View v) {
        String emailAddressString = emailAddressView.getText().toString();
        // Only the presence of "@" is checked: for example "a@" passes, while "name.example" is
        // rejected with an error.
        if (!emailAddressString.contains("@")) {
            showError(getString(R.string.error_emailAddress));
        } else {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.action_requesting));
            dialog.show();
            // Each callback dismisses the progress dialog only if it is still showing. It then
            // posts its message through runOnUiThread, so the view update runs on the UI thread
            // whichever thread delivers the callback.
            RestAPISuccessFailureListener sfl = new RestAPISuccessFailureListener() {
                @Override
                public void onRestAPIMethodCallSuccess(RestAPIMethod method) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showError(getString(R.string.action_beta_request_succ));
                        }
                    });
                }
                @Override
                public void onRestAPIMethodCallFailure(RestAPIMethod method, Exception ex) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    ex.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() {
                             showError(getString(R.string.action_beta_request_failed));
                        }
                    });
                }
            };
            // The request carries the typed email, the device-derived unlock code and the beta
            // program name; execute starts it, and the outcome arrives through sfl.
            AccountRequestBeta accountRequestBeta = new AccountRequestBeta(sfl, emailAddressString, getUnlockCode(), getString(R.string.app_name_beta_program));
            accountRequestBeta.execute();
        }
    }
    protected void hideError() {
        errorView.setVisibility(View.INVISIBLE);
    }
    /**
     * Used for success notices as well as errors; the text is also shown as a toast through the
     * inherited showToast.
     */
    protected void showError(String errorString) {
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(errorString);
        showToast(errorString);
    }
    
    /**
     * The search key is disabled here, overriding the parent's jump to TripSearchActivity.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }
}
