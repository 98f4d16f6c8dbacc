package com.welvavex.mobile.ui;

/**
 * OSD popup menu interface.
 */
public interface PopupMenu extends MenuListener {
	/**
	 * Add items to the pop up menu
	 */
	public void addMenuItems(ListWidget menu);

	/**
	 * Handle selected menu item
	 * 
	 * @param index
	 *            of selected menu item
	 */
	public int menuItemSelected(int index, Object identifier);

	/**
	 * Get the name of this menu.
	 * 
	 * @return string name
	 */
	public String getMenuLabel();
}
