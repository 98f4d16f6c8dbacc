package com.welvavex.mobile.config;

/**
 * A configuration item whose value is true or false, kept as the string "true" or "false".
 */
public class ConfigurationFlag extends ConfigurationItem {

    /**
     * Constructor. The value is persisted.
     * 
     * @param name
     *            The name of the configuration item. This is a key name. It is for internal use only.
     * @param defaultValue
     *            The value if none has been set.
     */
    public ConfigurationFlag(String name, boolean defaultValue) {
        this(name, defaultValue, true);
    }

    /**
     * Constructor with option to persist.
     * 
     * @param name
     *            The name of the configuration item. This is a key name. It is for internal use only.
     * @param defaultValue
     *            The value if none has been set.
     * @param persist
     *            Whether the value is kept in persistent or non-persistent memory.
     */
    public ConfigurationFlag(String name, boolean defaultValue, boolean persist) {
        super(name, String.valueOf(defaultValue), persist);
    }

    /**
     * @return true only when the value is the string "true", ignoring case.
     */
    public boolean get() {
        return "true".equalsIgnoreCase(getStringValue());
    }

    public void set(boolean value) {
        setStringValue(String.valueOf(value));
    }

    /**
     * Sets the flag to the opposite of its current value.
     */
    public void toggle() {
        set(!get());
    }
}
