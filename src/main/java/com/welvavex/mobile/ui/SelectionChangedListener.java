package com.welvavex.mobile.ui;

/**
 * Event listener
 */
public interface SelectionChangedListener {
	/**
	 * The object selected changed.
	 * 
	 * @param index
	 *            the selected row
	 * @param identifier
	 *            allow reuse of object.
	 */
	public void onSelectionChanged(int index, Object identifier);
}
