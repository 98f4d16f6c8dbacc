/*
 * Holds one public integer constant, NATIVE_ITEM, set to 1000.
 */
package com.welvavex.mobile.android;

public class NativeItemActivity {
	
	public static final int NATIVE_ITEM = 1000;

	
}
