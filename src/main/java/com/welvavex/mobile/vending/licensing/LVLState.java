package com.welvavex.mobile.vending.licensing;

/**
 * The license states this license manager currently supports.
 * 
 */
public enum LVLState {
	VERIFIED,
	UNVERIFIED,
	DENIED
}
