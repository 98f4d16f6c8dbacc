/*
 * Handles account sign-in, registration and profile updates against a remote service, and keeps
 * the results in ConfigurationManager settings. Each request is a URL-encoded form string sent
 * through NetworkUtil. Each reply is read with ObjectInputStream as a version byte followed by one
 * object whose fields may each be absent. getSessionKey caches the auth token and its timestamp in
 * settings, and updateUser and updatePassword call it for a token, which logs in again when the
 * cached one is empty or expired. Most requests branch on isBackPacker, which changes the method
 * names and sends an email address in place of a username.
 */
package com.welvavex.outdoors.gpsapp;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.NetworkUtil;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.mobile.util.URLEncoder;
import com.welvavex.org.bouncycastle.crypto.CryptoException;

import java.io.IOException;

public class AuthenticationManager {
    
    /**
     * Computed once when the class loads, from a case-insensitive match on the configured
     * application name, so a later change to that setting does not change which remote methods are
     * used.
     */
    private static boolean isBackPacker = "WelvavexOutdoorsBP".equalsIgnoreCase(ConfigurationManager.applicationName.get());

    protected SuccessFailListener listener;

    /**
     * Builds the shared parameter tail that goes after a method= prefix. Every pair starts with
     * '&', so the result cannot stand alone as a query. Values are read fresh from settings and
     * the platform on each call, and hardwareID is added only when the platform returns a non-null
     * id.
     */
    public static String getLoginParameters() {
        StringBuffer ret = new StringBuffer(200);
        ret.append("&username=");
        ret.append(URLEncoder.encode(ConfigurationManager.username.get()));
        ret.append("&password=");
        ret.append(URLEncoder.encode(ConfigurationManager.password.get()));
        ret.append("&weight=");
        ret.append(URLEncoder.encode(ConfigurationManager.weight.get()));
        ret.append("&units=");
        ret.append(URLEncoder.encode(ConfigurationManager.unitSystem.get()));
        ret.append("&appName=");
        ret.append(URLEncoder.encode(Application.getInstance().getName()));
        ret.append("&appVersion=");
        ret.append(URLEncoder.encode(Application.getInstance().getVersion()));
        ret.append("&carrier=");
        ret.append(URLEncoder.encode(ConfigurationManager.carrier.get()));
        ret.append("&manufacturer=");
        ret.append(URLEncoder.encode(ConfigurationManager.manufacturer.get()));
        ret.append("&model=");
        ret.append(URLEncoder.encode(ConfigurationManager.model.get()));
        ret.append("&firmware=");
        ret.append(URLEncoder.encode(Application.getPlatformProvider().getProperty("firmware")));
        ret.append("&buildLabel=");
        ret.append(URLEncoder.encode(Application.getPlatformProvider().getProperty("Build-label")));
        String hardwareID = Application.getPlatformProvider().getDeviceId();
        if (hardwareID != null) {
            ret.append("&hardwareID=");
            ret.append(URLEncoder.encode(hardwareID));
        }
        return ret.toString();
    }

    // STATIC METHODS
    public static String getSessionKey() throws IOException, CryptoException, WelvavexException {
        String ret = ConfigurationManager.sessionKey.get();
        // A cached key is reused unless it is missing, empty or expired. An empty string is what a
        // failed login stores below, so the next call tries again.
        if (ret == null || ret.length() == 0 || ConfigurationManager.isSessionKeyExpired()) {

            String uname = ConfigurationManager.username.get();
            String pswd = ConfigurationManager.password.get();

            String buff = "";

            String remoteMethodName = null; 
            String userName = null; 

            // Back-packer logins identify the user by email address and call a different remote
            // method. Both branches then share the same trailing parameters.
            if (isBackPacker) {
                userName = ConfigurationManager.userEmail.get();
                remoteMethodName = "Account.LoginBP";
                buff = "method=" + remoteMethodName + "&emailAddress=" + URLEncoder.encode(userName);
            }
            else{
                remoteMethodName = "Account.Login";
                userName = uname;
                buff = "method=" + remoteMethodName + "&username=" + URLEncoder.encode(userName);
            }

            buff = buff + "&password=" + URLEncoder.encode(pswd);
            buff = buff + "&hardwareID=" + URLEncoder.encode(Application.getPlatformProvider().getDeviceId());
            buff = buff + "&appVersion=" + URLEncoder.encode(Application.getInstance().getVersion());
            buff = buff + "&appName=" + URLEncoder.encode(ConfigurationManager.applicationName.get());
            buff = buff + "&manufacturer=" + URLEncoder.encode(Application.getPlatformProvider().getManufacturerName());
            buff = buff + "&model=" + URLEncoder.encode(Application.getPlatformProvider().getDeviceName());
            buff = buff + "&carrier=" + URLEncoder.encode(Application.getPlatformProvider().getCarrier());
            buff = buff + "&firmware=" + URLEncoder.encode(Application.getPlatformProvider().getProperty("firmware"));
            buff = buff + "&buildLabel=" + URLEncoder.encode(Application.getPlatformProvider().getProperty("Build-label"));

            // Reset so that a missing or unreadable reply gives null rather than the cached key
            // read above.
            ret = null;
            byte[] data = NetworkUtil.create().executeRemoteMethod(buff, null, null, true, null, null);

            if (data != null) {
                PositionalInputStream pis = new PositionalInputStream(data);
                ObjectInputStream ois = new ObjectInputStream(pis);
                try {
                    // The leading version byte is read and discarded.
                    ois.read(); // Version number

                    ois.startReadingObject();

                    // Auth Token
                    if (ois.nextFieldPresent()) {
                        ret = ois.readUTF();
                    }

                    // Weight
                    if (ois.nextFieldPresent()) {
                        // A non-positive weight is not saved. If the user is also not logged in, a
                        // flag asks the UI to prompt for weight.
                        double weight = Serialization.deserializeWeight(ois.readInt());
                        if (weight > 0)
                            ConfigurationManager.weight.set(Double.toString(weight));
                        else if (!ConfigurationManager.isUserLoggedIn.get())
                            ConfigurationManager.showWeightMessage.set(true);
                    }

                    // UnitSystemCode
                    if (ois.nextFieldPresent()) {
                        String unitSystem = ois.readUTF();
                        // Stored in lower case whatever case the server sends.
                        ConfigurationManager.unitSystem.set(unitSystem.toLowerCase());
                    }
                    ois.doneReadingObject();
                } 
                catch (Throwable e) {
                    // Any read failure, runtime errors included, discards a partly read token and
                    // falls through to store an empty key.
                    ret = null;
                }
                finally {
                    try {
                        ois.close();
                        pis.close();
                    } catch (Throwable doesntMatter) {
                    };
                }
            }
            // The key (empty on failure) and a new timestamp are both saved even when login
            // failed, so expiry timing restarts from this attempt.
            ConfigurationManager.sessionKey.set(ret == null ? "" : ret);
            ConfigurationManager.sessionKeyTimeStamp.set(System.currentTimeMillis());
        }
        return ret;
    }

    public static void clearSessionKey()  {
        // clear this on close or logout
        ConfigurationManager.sessionKey.clearSetting();
        // The key setting is cleared and its timestamp marked as -1.
        ConfigurationManager.sessionKeyTimeStamp.set(-1L);
    }

    /**
     * Checks trimmed lengths: username 3 to 65 characters, password 5 to 40. Both failures are
     * reported together, joined by two spaces; for example username "ab" with password "1234" puts
     * both localized messages in one exception. The settings themselves are not trimmed.
     */
    private static void validateUsernameAndPassword() throws WelvavexException {
        String username = ConfigurationManager.username.get().trim();
        String password = ConfigurationManager.password.get().trim();
        String errorMessage = "";
        // Validate Username
        if (username.length() < 3 || username.length() > 65) {
            // give warning message
            errorMessage = ResourceManager.getString("registrationUsernameLengthMessage");
        }
        if (password.length() < 5 || password.length() > 40) {
            if (errorMessage.length() > 0) {
                errorMessage += "  ";
            }
            errorMessage += ResourceManager.getString("registrationPasswordLengthMessage");
        }
        if (errorMessage.length() > 0) {
            throw new WelvavexException(errorMessage);
        }
    }

    /**
     * Validates locally before any network call. The back-packer variant adds email, display name
     * (the username setting), region and newsletter flag, each turned into a string with +"". The
     * common login parameters follow. A returned token is cached with a timestamp as a login would
     * do. Unlike in getSessionKey, read errors here propagate to the caller and only close
     * failures are ignored.
     */
    public static void registerUser() throws Exception {
        validateUsernameAndPassword();

        String buff = "";
        if (isBackPacker) {
            String userEmail = ConfigurationManager.userEmail.get();
            String userState = ConfigurationManager.userState.get()+"";
            String userNewsletter = ConfigurationManager.usernewsLetter.get()+"";

            buff = "method=Account.RegisterBP&emailAddress=" + URLEncoder.encode(userEmail);
            buff = buff + "&displayName=" + URLEncoder.encode(ConfigurationManager.username.get());
            buff = buff + "&stateOrRegionCode=" + URLEncoder.encode(userState);
            buff = buff + "&newsLetterOptIn=" + URLEncoder.encode(userNewsletter);
        }
        else{
            buff = "method=Account.Register";
        }
        buff = buff + getLoginParameters();

        byte[] data = NetworkUtil.create().executeRemoteMethod(buff, null, null, true, null, null);

        PositionalInputStream pis = new PositionalInputStream(data);
        ObjectInputStream ois = new ObjectInputStream(pis);
        try {
            ois.read(); // Version number

            ois.startReadingObject();
            if (ois.nextFieldPresent()) { // Auth Token
                String authToken = ois.readUTF();
                ConfigurationManager.sessionKey.set(authToken);
                ConfigurationManager.sessionKeyTimeStamp.set(System.currentTimeMillis());
            }

            ois.doneReadingObject();

            // A weight still at zero after registering raises the prompt flag; only the exact
            // strings "0" and "0.0" count as zero.
            if ( (ConfigurationManager.weight.get().equals("0") || ConfigurationManager.weight.get().equals("0.0")))
            {
                ConfigurationManager.showWeightMessage.set(true);
            }
        } 
        finally {
            try {
                ois.close();
                pis.close();
            } catch (Throwable doesntMatter) {
            };
        }

    }


    /**
     * Sends the current weight and unit settings with a token from getSessionKey, which may log in
     * first. The reply is not read.
     */
    public static void updateUser() throws Exception {

        String buff = "";

        String weight = ConfigurationManager.weight.get();
        String units = ConfigurationManager.unitSystem.get();
        buff = "method=Account.Update&weight=" + URLEncoder.encode(weight);
        buff = buff+ "&units=" + URLEncoder.encode(units);
        buff = buff+ "&authToken=" + URLEncoder.encode(getSessionKey());

        NetworkUtil.create().executeRemoteMethod(buff);
    }

    /**
     * Expects the new password to be stored in ConfigurationManager.password already. If the
     * request fails with an IOException or CryptoException, oldPwd is written back and the error
     * is rethrown as a WelvavexException.
     */
    public static void updatePassword( String oldPwd) throws WelvavexException {
        // The new password is kept here before the setting is swapped, so it can be put back once
        // a token is obtained.
        String newPwd = ConfigurationManager.password.get();
        try{
            // The old password sits in the setting only while getSessionKey runs, so any login it
            // triggers uses the credentials in effect before the change.
            ConfigurationManager.password.set(oldPwd);
            String sessionKey = getSessionKey();
            ConfigurationManager.password.set(newPwd);
        
            String buff = "";
            // Back-packer accounts send both old and new passwords to their own method; others
            // send only the new one through Account.Update.
            if (isBackPacker) {
                String userEmail = ConfigurationManager.userEmail.get();

                buff = "method=Account.ChangePasswordBP&oldPassword=" + URLEncoder.encode(oldPwd);
                buff = buff + "&newPassword=" + URLEncoder.encode(ConfigurationManager.password.get());
                buff = buff + "&authToken=" +  URLEncoder.encode(sessionKey);
            }
            else{
                String hashedPassword = ConfigurationManager.password.get();
                buff = "method=Account.Update&password=" + URLEncoder.encode(hashedPassword);
                buff = buff+ "&authToken=" + URLEncoder.encode(sessionKey);
            }

            NetworkUtil.create().executeRemoteMethod(buff, null, null, true, null, null);
            //if this call succeeded, then save out the new password
            ConfigurationManager.password.set(newPwd);
           
        } catch (WelvavexException e) {
            // WelvavexException gets the same restore of oldPwd but is rethrown as is, not
            // wrapped.
            ConfigurationManager.password.set(oldPwd);
            throw e;
        } catch (IOException e) {
            ConfigurationManager.password.set(oldPwd);
            throw new WelvavexException("An Unexpected Error Occurred Updating your Password", e.toString(), e);
        } catch (CryptoException e) {
            ConfigurationManager.password.set(oldPwd);
            throw new WelvavexException("An Unexpected Error Occurred Updating your Password", e.toString(), e);
        }
       
    }
    
}
