package com.welvavex.mobile.config;

/**
 * Decides whether a value may be stored in a configuration item.
 */
public interface SettingValidator {

    /**
     * @param item
     *            The item the value is meant for.
     * @param potentialValue
     *            The value to check.
     * @return true when the value is acceptable.
     */
    public boolean validate(ConfigurationItem item, Object potentialValue);

    /**
     * @return The reason the last failed validation gave.
     */
    public String getErrorMessage();
}
