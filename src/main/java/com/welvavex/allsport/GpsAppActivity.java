/*
 * Base activity for the app's screens. It routes the search key to TripSearchActivity and builds
 * the shared non-cancelable "loading" progress dialog for the PROGRESS_DIALOG id. It forwards
 * login results to the login manager and derives the per-device beta unlock code that BetaActivity
 * checks and stores.
 */
package com.welvavex.allsport;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.welvavex.allsportle.R;
import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.debug.Debug;

public class GpsAppActivity extends WelvavexBaseActivity {

    public static final int PROGRESS_DIALOG = 42;

    @Override
    public boolean onSearchRequested() {
        boolean handled = false;
        // From any screen except the search screen itself, the search key opens TripSearchActivity
        // and is reported as handled; inside TripSearchActivity it returns false.
        if (!(this instanceof TripSearchActivity)) {
            
            startActivity(new Intent(this, TripSearchActivity.class));
            handled = true;
        }
        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Any id other than PROGRESS_DIALOG gets null.
        if(id == PROGRESS_DIALOG) {
            ProgressDialog pd = new ProgressDialog(this, R.style.DefaultProgressDialogTheme);
            pd.setMessage(getString(R.string.loading));
            pd.setCancelable(false);
            dialog = pd;
        }
        return dialog;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only LOGIN_REQUEST results are handled, and only RESULT_OK and RESULT_CANCELED; other
        // codes such as RESULT_FIRST_USER are ignored.
        if (requestCode == LoginManager.LOGIN_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                getLoginManager().loginSuccessful();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                getLoginManager().loginFailedOrAborted(R.string.error_login_failed, null);
            }
        }
    }
    
    private boolean getShowBeta() {
        boolean enable = false;
        String model = Application.getPlatformProvider().getDeviceName();
        if (model.equalsIgnoreCase("P8000")) {
            enable = false;
        } else {
            String savedCode = PreferenceManager
                .getDefaultSharedPreferences(this).getString("beta_unlock_code",
                        null);
            Debug.debugWrite("getShowBeta savedCode present=" + (savedCode != null));
            if (savedCode == null || !savedCode.equalsIgnoreCase(getUnlockCode())) {
               enable = true;
            }
        }
        return enable;
    }

    /**
     * Parses the device ID as hex, divides it by 3 and keeps the last 9 hex digits; for example
     * "600000000f" gives 0x2000000005, hex "2000000005", code "000000005". If the ID does not
     * parse (non-hex text, or 16 hex digits above Long.MAX_VALUE), the fallback deviceId literal
     * is used instead. If the quotient has fewer than 9 hex digits, as for ID "c" giving "4", the
     * literal unlockCode is returned, so the result is never empty.
     */
    protected String getUnlockCode() {
        String unlockCode = "a1l$p0rt4";
        long deviceId = 1234567891011121314L;
        String model = Application.getPlatformProvider().getDeviceName();
        Debug.debugWrite("model: "+model);
        try {
            deviceId = Long.parseLong(Application.getPlatformProvider().getDeviceId(), 16);
        } catch (Exception e) {
            Debug.debugWrite("invalid deviceId ="+Application.getPlatformProvider().getDeviceId());
            e.printStackTrace();
        }
        String unlockCodeStr = Long.toHexString(deviceId/3);
        if (unlockCodeStr.length() >= 9) {
            unlockCode = unlockCodeStr.substring(unlockCodeStr.length()-9);
        }
        return unlockCode;
    }
}
