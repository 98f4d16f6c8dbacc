/*
 * Stand-in for the licence verification library (com.android.vending.licensing), whose licence
 * server can't be had: only the members this project calls. It always refuses: a check ends in
 * dontAllow(), never in allow().
 */
package com.android.vending.licensing;

import android.content.SharedPreferences;

/**
 * Preferences whose values are kept obfuscated; changes are written by commit().
 */
public class PreferenceObfuscator {

	private final SharedPreferences preferences;
	private final Obfuscator obfuscator;
	private SharedPreferences.Editor editor;

	public PreferenceObfuscator(final SharedPreferences preferences, final Obfuscator obfuscator) {
		this.preferences = preferences;
		this.obfuscator = obfuscator;
	}

	public void putString(final String key, final String value) {
		if (editor == null) {
			editor = preferences.edit();
		}
		editor.putString(key, obfuscator.obfuscate(value));
	}

	/** @return the stored value, or the default when there is none or it can't be read */
	public String getString(final String key, final String defValue) {
		final String stored = preferences.getString(key, null);
		if (stored == null) {
			return defValue;
		}
		final String value = obfuscator.unobfuscate(stored);
		return value != null ? value : defValue;
	}

	public void commit() {
		if (editor != null) {
			editor.commit();
			editor = null;
		}
	}
}
