package com.welvavex.mobile.vending.licensing;

/**
 * An interface used with the license manager to indicate the current license
 * state of the application.
 * 
 */
public interface LVLLicenseListener {

	void setLVLState(LVLState state);

}
