package com.welvavex.mobile.config;

/**
 * Encapsulates a configuration item, which includes and label and value. The label can be set as a constant and then
 * the value is read from and write to persistent storage, OR the value can be kept in memory only.
 */
public abstract class ConfigurationItem {
    protected String name;
    protected String defaultValue;
    protected String value;

    /**
     * whether the value is persisted.
     */
    private boolean persist;

    /**
     * Constructor. The value is persisted.
     * 
     * @param name
     *            The name of the configuration item. This is a key name. It is for internal use only.
     * @param defaultValue
     *            The default set value if the value has not been set.
     */
    public ConfigurationItem(String name, String defaultValue) {
        this(name, defaultValue, true);
    }

    /**
     * Constructor with option to store value in memory only or persisted.

     * @param name
     *            The name of the configuration item. This is the key name. It is for internal use only.
     * @param defaultValue
     *            The default value if the value has not been set.
     * @param persist
     *            If true, value is persisted. Otherwise, value is only kept in memory.
     */
    public ConfigurationItem(String name, String defaultValue, boolean persist) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.persist = persist;
        value = null;
        // Registers this item under its name before any subclass constructor body runs, so the
        // manager knows it as soon as it exists.
        ConfigurationManager.registerConfigurationItem(name, this);
    }

    /**
     * 
     * @return The stored string
     */
    protected String getStringValue() {

        // A null value means nothing is cached yet. The first read takes the stored value for the
        // name, or else the default. The store is checked even when persist is false. If both are
        // null, every call looks in the store again.
        if (value == null) {
            String persistedValue = ConfigurationManager.getPersistedValue(name);

            if (persistedValue != null) {
                value = persistedValue;
            } else {
                value = defaultValue;
            }
        }
        return value;
    }

    public boolean isInPersistantMemory() {
        // An in-memory item always reports false, even if the store holds a value under the same
        // name.
        return persist && ConfigurationManager.getPersistedValue(name) != null;
    }

    /**
     * The value will be persisted based on setting done during construction.
     * 
     * @param value
     */
    public void setStringValue(String value) {
        // The cache is always updated, but storage is written only when persist was set at
        // construction.
        this.value = value;
        if (persist) {
            ConfigurationManager.getInstance().persistValue(name, value);
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Clears the setting value. The setting value will be set to the default value initially passed in.
     */
    public void clearSetting() {
        value = defaultValue;
        // The stored entry is removed whatever the persist flag is.
        ConfigurationManager.getInstance().removeSetting(name);
    }

    public String toString() {
        return getStringValue();
    }

    public void setValue(String value) {
        // Changes only the cached value and never writes to storage.
        this.value = value;
    }
}
