package com.welvavex.mobile.config;

/**
 * A configuration item whose value is a string.
 */
public class ConfigurationSetting extends ConfigurationItem {

    /**
     * Constructor. The value is persisted.
     * 
     * @param name
     *            The name of the configuration item. This is a key name. It is for internal use only.
     * @param defaultStringValue
     *            The default set value if the value has not been set.
     */
    public ConfigurationSetting(String name, String defaultStringValue) {
        super(name, defaultStringValue);
    }

    /**
     * Constructor with option to persist.
     * 
     * @param name
     *            The name of the configuration item. This is a key name. It is for internal use only.
     * @param defaultStringValue
     *            The default set value if the value has not been set.
     * @param persist
     *            Whether the value is kept in persistent or non-persistent memory.
     */
    public ConfigurationSetting(String name, String defaultStringValue, boolean persist) {
        super(name, defaultStringValue, persist);
    }

    /**
     * @return The current value, or the default when none was set.
     */
    public String get() {
        return getStringValue();
    }

    /**
     * @param value
     *            The new value.
     */
    public void set(String value) {
        setStringValue(value);
    }

    /**
     * @return true when the value is null or the empty string.
     */
    public boolean isEmpty() {
        String value = get();
        return value == null || value.length() == 0;
    }
}
