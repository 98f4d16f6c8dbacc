package com.welvavex.mobile.ui;

/**
 * A listener interface for listener clients that want to listen to events raised by a <code>List</code>.
 */
public interface ListEventListener {

	/**
	 * When an item of the <code>List</code> is selected, this method will be fired.
	 */
	void onItemSelected();

	/**
	 * When an item of the <code>List</code> was previously selected and getting unselected, this method will be fired.
	 */
	void onItemUnselected();

	/**
	 * When an item of the <code>List</code> is activated, this method will be fired.
	 */
	void onItemActivated();

}
