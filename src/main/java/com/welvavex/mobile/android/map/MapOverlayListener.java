package com.welvavex.mobile.android.map;

/**
 * Hears the changes of a map overlay's follow-me mode.
 */
public interface MapOverlayListener {

	/**
	 * @param followMe true when the map follows the current position
	 */
	public void onFollowMeModeChanged(boolean followMe);
}
