/*
 * Supplies a context menu's title and label, fills its list and handles item picks.
 */
package com.welvavex.mobile.ui;

public interface ContextMenu extends MenuListener {
	String getContextMenuTitle();
	
	String getContextMenuLabel();
	
	void addContextMenuItems(ListWidget menu);
	
	int contextMenuItemSelected(int itemId, Object data);
}
