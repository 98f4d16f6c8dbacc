/*
 * Offers six map-type choices as a menu and switches the MapControl between them. Each row pairs a
 * localized label with a fixed English identifier. When the list is built, the row for the
 * control's current one-character type is preselected. A selected identifier is mapped back to
 * that character through setMapType. The ContextMenu methods delegate to the plain menu methods,
 * so both menus share the same items, label and handling.
 */
package com.welvavex.mobile.ui.mapping;

import com.welvavex.mobile.ui.ContextMenu;
import com.welvavex.mobile.ui.ListWidget;
import com.welvavex.mobile.ui.resources.ResourceManager;

public class MapMenu implements ContextMenu
{
	private MapControl mapControl;
	
	
	public MapMenu(MapControl mapControl)
	{
		this.mapControl = mapControl;
	}
	
	
	public void addMenuItems(ListWidget list)
	{
		// The second argument is the identifier that menuItemSelected compares against, so these
		// strings must match the equals checks below.
		list.append(new Object[] {ResourceManager.getString("none")}, "None");
		list.append(new Object[] {ResourceManager.getString("street")}, "Street");
		list.append(new Object[] {ResourceManager.getString("aerial")}, "Aerial");
		list.append(new Object[] {ResourceManager.getString("topo")}, "Topo");
		list.append(new Object[] {ResourceManager.getString("hybrid")}, "Hybrid");
		list.append(new Object[] {ResourceManager.getString("terrain")}, "Terrain");
		
		// The indices follow the append order above, so reordering the appends requires changing
		// these cases; a type with no case, such as 'p', leaves the selection untouched.
		switch (mapControl.getMapType()) {
		case 'n':
			list.setSelectedIndex(0);
			break;
		case 's':
			list.setSelectedIndex(1);
			break;
		case 'a':
			list.setSelectedIndex(2);
			break;
		case 't':
			list.setSelectedIndex(3);
			break;
		case 'h':
			list.setSelectedIndex(4);
			break;
		case 'r':
			list.setSelectedIndex(5);
			break;
		}
	}


	public String getMenuLabel()
	{
		return ResourceManager.getString("mapType");
	}
	
	
	public String toString()
	{
		return getMenuLabel();
	}


	// Returns 1 when the selection was handled, 0 otherwise
	public int menuItemSelected(int commandType, Object identifier)
	{
		// Stays 0 for any commandType other than 1, a null identifier or an unrecognized string,
		// so unmatched selections report as unhandled.
		int processed = 0;
		
		if (commandType == 1 && identifier != null) {
			if (identifier.equals("None")) {
				mapControl.setMapType('n');
				processed = 1;
			}
			else if (identifier.equals("Street")) {
				mapControl.setMapType('s');
				processed = 1;
			}
			else if (identifier.equals("Aerial")) {
				mapControl.setMapType('a');
				processed = 1;
			}
			else if (identifier.equals("Topo")) {
				mapControl.setMapType('t');
				processed = 1;
			}
			else if (identifier.equals("Hybrid")) {
				mapControl.setMapType('h');
				processed = 1;
			}
			else if (identifier.equals("Terrain")) {
				mapControl.setMapType('r');
				processed = 1;
			}
		}
		
		return processed;
	}


	public void addContextMenuItems(ListWidget list) {
		addMenuItems(list);
	}


	public int contextMenuItemSelected(int commandType, Object identifier) {
		return menuItemSelected(commandType, identifier);
	}


	public String getContextMenuLabel() {
		return getMenuLabel();
	}


	public String getContextMenuTitle() {
		return getMenuLabel();
	}
}
