package com.welvavex.mobile.config;

/**
 * A configuration item whose value is a whole number, kept as its decimal string.
 */
public class ConfigurationNumber extends ConfigurationItem {

    /**
     * Constructor. The value is persisted.
     * 
     * @param name
     *            The name of the configuration item. This is a key name. It is for internal use only.
     * @param defaultValue
     *            The value if none has been set.
     */
    public ConfigurationNumber(String name, long defaultValue) {
        super(name, Long.toString(defaultValue));
    }

    /**
     * @return The current value. A stored string that is not a number gives the default.
     */
    public long get() {
        try {
            return Long.parseLong(getStringValue().trim());
        } catch (NumberFormatException e) {
            return Long.parseLong(defaultValue);
        }
    }

    /**
     * Same as get().
     */
    public long getLong() {
        return get();
    }

    /**
     * @return The current value cast to an int.
     */
    public int getInt() {
        return (int) get();
    }

    public void set(long value) {
        setStringValue(Long.toString(value));
    }
}
