/*
 * Base for the app's FragmentActivity screens, handling first-launch setup, login checks, dialogs,
 * toasts and sound cues. On the first onCreate while the application's static flag is unset, it
 * starts the splash activity and builds the Application instance at once, marking the application
 * initialized only if that succeeds. Login goes through the application's shared LoginManager:
 * checkLogin acts once per activity, either logging in with stored credentials or prompting, and
 * onActivityResult turns the login screen's result into success or failure calls. Progress dialogs
 * use the message's hash code as dialog id, and the text is kept in a map that onCreateDialog
 * reads.
 */
package com.welvavex.mobile.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.utilities.TLog;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.android.GpsApp;

import java.util.HashMap;

public abstract class WelvavexBaseActivity extends FragmentActivity implements BaseActivity {

    /**
     * Request code for the splash activity started in onCreate.
     */
    protected static final int SPLASH = 100;
    protected static final int BETA = 200;

    /**
     * Maps a dialog id (a message's hash code) to its text; entries are never removed, and the
     * same text reuses its entry.
     */
    private HashMap messagesMap = new HashMap(5);

    protected void initAppInstance () throws WelvavexException {
        Application.setInstance(new GpsApp(this));
    }

    protected void initAppSpecifics () {
        // No App specific initialisation
    }

    /**
     * The cast throws ClassCastException unless the manifest's application class is
     * WelvavexBaseApplication or a subclass.
     */
    protected WelvavexBaseApplication getBaseApplication () {
        return (WelvavexBaseApplication) getApplication();
    }

    public LoginManager getLoginManager () {
        return getBaseApplication().getLoginManager();
    }

    /**
     * Starts a login attempt whose outcome, success or failure, is ignored.
     */
    protected void tryLogin () {
        LoginManager.LoginListener trapFailedListener = new LoginManager.LoginListener() {
            @Override
            public void onLogin () {
                // Ignore
            }
            @Override
            public void onLoginFailed (String errorMsg) {
                // Ignore
            }
        };
        getLoginManager().login(this,trapFailedListener,false);
    }

    /**
     * Wraps the caller's listener so that both outcomes are passed on unchanged.
     */
    protected void tryLogin (final LoginManager.LoginListener loginListener) {
        LoginManager.LoginListener trapFailedListener = new LoginManager.LoginListener() {
            @Override
            public void onLogin () {
                loginListener.onLogin();
            }
            @Override
            public void onLoginFailed (String errorMsg) {
                loginListener.onLoginFailed(errorMsg);
            }
        };
        getLoginManager().login(this,trapFailedListener,false);
    }

    /**
     * Per-instance guard, so checkLogin acts at most once for this activity object.
     */
    private boolean initialLoginChecked = false;

    protected LoginManager.LoginListener initialLoginListener () {
        return new LoginManager.LoginListener() {
            @Override
            public void onLogin () {
                //update tripDO with userid
                if (getBaseApplication().getCurrentTrip()!=null) {
                    // On success, stamps the current trip with the configured user id narrowed to
                    // int; skipped when there is no trip.
                    getBaseApplication().getCurrentTrip().setServerOwnerId((int)ConfigurationManager.userId.get());
                }
            }
            @Override
            public void onLoginFailed (String errorMsg) {
                // On failure it falls back to the prompt, which still checks shouldPromptForLogin.
                initialLoginPrompt();
            }
        };
    }

    protected void checkLogin () {
        if (!initialLoginChecked) {
            initialLoginChecked = true;
            // With stored credentials it tries a login, and a failure leads to the prompt; without
            // them it goes straight to the prompt.
            if (getLoginManager().credentialsSet()) {
                tryLogin(initialLoginListener());
            } else {
                initialLoginPrompt();
            }
        }
    }

    protected void showInitialLoginPrompt () {
        showDialog(WelvavexBaseApplication.DIALOG_INITIAL_LOGIN_PROMPT);
    }

    protected void initialLoginPrompt () {
        if (getLoginManager().shouldPromptForLogin()) {
            showInitialLoginPrompt();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds a progress dialog for any id, taking its message from the map, so ids not added
        // by showProgressDialog get a null message.
        ProgressDialog dialog=new ProgressDialog(this, R.style.DefaultProgressDialogTheme);
        dialog.setMessage((String)messagesMap.get(id));
        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For the login request, RESULT_OK calls loginSuccessful, and RESULT_CANCELED stops
        // keeping listeners before reporting failure with the error string. Other result codes do
        // nothing, and other requests go to super.
        if ( requestCode == LoginManager.LOGIN_REQUEST ) {
            if (resultCode==Activity.RESULT_OK) {
                getLoginManager().loginSuccessful();
            } else if (resultCode==Activity.RESULT_CANCELED) {
                getLoginManager().setPersistListeners(false);
                getLoginManager().loginFailedOrAborted(R.string.error_login_failed,null);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /*
    * Subclasses should override this
    */
    protected Class splashActivityClass () {
        return SplashActivity.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set after super.onCreate and before any content view is set.
        this.setTheme(R.style.GpsAppTheme);

        // The flag is static in the application, so only activities created before setup succeeds
        // in this process run this block.
        if (!getBaseApplication().isInitialized()) {
            // Show splash page
            startActivityForResult(new Intent(this, splashActivityClass()), SPLASH);
            // Zero animation resources make the splash appear with no transition.
            overridePendingTransition(0,0);  // Suppress animation

            // Setup runs here while the splash is shown. Any Throwable leaves the flag unset, so
            // the next onCreate tries again.
            try {
                initAppInstance ();
                initAppSpecifics();
                getBaseApplication().setInitialized();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * The button must exist in the current layout; a click starts activityClass.
     */
    public void setupMenuButton(int buttonId, final Class activityClass) {
        Button menuButton = (Button) findViewById(buttonId);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WelvavexBaseActivity.this, activityClass));
            }
        });
    }

    public void openSettings(){
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Shows dialog with given Title ID and Message ID and OK button.
     * @param title id for String that is to be used as title of dialog
     * @param msg id for String that is to be used as message of dialog
     */
    public void showDialog(int title, int msg) {
        // Turns both resource ids into strings, then uses the String overload.
        showDialog(getString(title), getString(msg));
    }

    /**
     * Shows dialog with given Title and Message and OK button
     * @param title String to be used as title of dialog
     * @param msg String to be used as message of dialog
     */
    public void showDialog(String title, String msg) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // An empty handler, so the button only dismisses the dialog.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }})
                .show();
    }

    /**
     * Shows a progress dialog with the given message string as the message.
     * This method must be used if message string is required to be set dynamically.
     * @param messageString String message to be used in progress dialog
     */
    public void showProgressDialog(String messageString) {
        // For example, "Saving..." hashes to one int that is both the map key and the dialog id.
        // Two strings with the same hash share one id, and the later text replaces the stored one.
        messagesMap.put(messageString.hashCode(), messageString);
        showDialog(messageString.hashCode());
    }

    public void showToast(int resId) {
        showToast(getString(resId));
    }

    public void showToast(final String message){
        // Posted to the UI thread, so it can be called from background threads.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(WelvavexBaseActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Releases the player when playback completes, so each tone's player is freed after it
     * finishes.
     */
    private void startAndRelease(MediaPlayer lmp) {
        lmp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        lmp.start();
    }

    /**
     * Plays only when the sound setting is on. Failures are logged, including a null player from
     * MediaPlayer.create, which shows up as an exception in startAndRelease.
     */
    public void playGpsFoundTone() {
        if (ConfigurationManager.sound.get()) {
            try {
                MediaPlayer lmp = MediaPlayer.create(this, R.raw.gpsin);
                startAndRelease(lmp);
            } catch (Exception e) {
                e.printStackTrace();
                TLog.log("AMP play e " + e.toString());
            }
        }
    }

    /**
     * Same pattern as playGpsFoundTone, using the gpsout tone.
     */
    public void playGpsLostTone() {
        if (ConfigurationManager.sound.get()) {
            try {
                MediaPlayer lmp = MediaPlayer.create(this, R.raw.gpsout);
                startAndRelease(lmp);
            } catch (Exception e) {
                e.printStackTrace();
                TLog.log("AMP play e " + e.toString());
            }
        }
    }

    /**
     * Same pattern again, using the lap tone.
     */
    public void playNotificationTone() {
        if (ConfigurationManager.sound.get()) {
            try {
                MediaPlayer lmp = MediaPlayer.create(this, R.raw.lap);
                startAndRelease(lmp);
            } catch (Exception e) {
                e.printStackTrace();
                TLog.log("AMP play e " + e.toString());
            }
        }
    }
}
