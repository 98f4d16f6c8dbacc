package com.welvavex.mobile.debug;

/**
 * Provider of menu items for the debug screen.
 */
public interface DebugScreenItemProvider {

	/**
	 * Appends the menu items to the debug menu
	 * @param ds The debug screen to append the items to
	 */
	public void addItems(DebugScreen ds);

	/**
	 * @param ds The debug screen that had an item selected
	 * @param idx The index of the selected item
	 */
	public void itemSelected(DebugScreen ds, int idx);
}
