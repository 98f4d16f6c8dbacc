package com.welvavex.mobile.config;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.security.Encryptor;
import com.welvavex.org.bouncycastle.crypto.CryptoException;
import com.welvavex.org.bouncycastle.util.encoders.Base64;

/**
 * Stores a string value securely using encryption/decryption. ConfigurationSetting.get() returns a clear value. We encrypt/decrypt in get()/set().
 * 
 */
public class SecureConfigurationSetting extends ConfigurationSetting {
    /**
     * Constructor. By default, value is persisted.
     * 
     * @param name
     *            The name of the configuration item. This is a key name. It is for internal use only.
     * @param defaultStringValue
     *            The default set value if the value has not been set.
     */
    public SecureConfigurationSetting(String name, String defaultStringValue) {
        // The default goes through decrypt on every read, so it must be empty or Base64-encoded
        // ciphertext.
        super(name, defaultStringValue);
    }

    /**
     * 
     * Constructor with option to persist.
     * 
     * @param name
     *            The name of the configuration item. This is a key name. It is for internal use only.
     * @param defaultStringValue
     *            The default set value if the value has not been set.
     * @param persist
     *            Whether the value is kept in persistent or non-persistent memory.
     */
    public SecureConfigurationSetting(String name, String defaultStringValue, boolean persist) {
        super(name, defaultStringValue, persist);
    }

    public String get() {
        // The cache and store hold the Base64-encoded ciphertext. Each get decrypts it again.
        return decrypt(getStringValue());
    }

    private String decrypt(String s) {
        String returnString;

        // Empty input is returned without decrypting, so an empty default reads back as empty.
        if (s.length() == 0) {
            returnString = s;
        } else {

            Encryptor encryptor = new Encryptor();
            try {
                returnString = encryptor.decryptString(Base64.decode(s));

            } catch (CryptoException e) {
                Debug.debugWrite("SecureConfigurationSetting  encrypt() E= " + e.getMessage());
                // If decryption fails, get returns null.
                returnString = null;
            }
        }

        return returnString;
    }

    public void set(String value) {
        // Both the cache and the store receive the encrypted form. If encryption fails, null is
        // passed on to setStringValue.
        setStringValue(encrypt(value));
    }

    private String encrypt(String s) {

        Encryptor encryptor = new Encryptor();
        String encData = null;
        try {
            // Base64 turns the ciphertext bytes into ASCII text that can be stored as a string.
            encData = new String(Base64.encode(encryptor.encryptString(s)));

        } catch (CryptoException e) {
            Debug.debugWrite("SecureConfigurationSetting  encrypt() E= " + e.getMessage());
        }

        return encData;
    }
}
