/*
 * Stand-in for the licence verification library (com.android.vending.licensing), whose licence
 * server can't be had: only the members this project calls. It always refuses: a check ends in
 * dontAllow(), never in allow().
 */
package com.android.vending.licensing;

/**
 * Hides the values a policy keeps in the preferences.
 */
public interface Obfuscator {

	String obfuscate(String original);

	/** @return the original, or null when the text can't be turned back */
	String unobfuscate(String obfuscated);
}
