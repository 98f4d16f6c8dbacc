package com.welvavex.mobile.debug;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.debug.screens.DebugOptionsMenu;

/**
 * Provider for extra items for the DebugScreen used for debugging
 */
public class DebugExtras implements DebugScreenItemProvider {

	/**
	 * Title of the options menu
	 */
	private final String TITLE = "GPS: General Options";
	
	/**
	 * Options menu for GPS configuration options
	 */
	private com.welvavex.mobile.debug.screens.DebugOptionsMenu gpsOptions;
	
	/**
	 * Index of the GPS gpsOptions item
	 */
	private int gpsOptionsIndex;
	
	/**
	 * Default constructor
	 */
	public DebugExtras() {
		//index is set in addItems()
	}

	/**
	 * Appends the menu items to the debug menu
	 * @param ds The debug screen to append the items to
	 */
	public void addItems(DebugScreen ds) {
		// The index is reassigned on every buildList, since the list is rebuilt and this item's
		// position depends on the items added before it.
		gpsOptionsIndex = ds.addItem(TITLE);
	}

	/**
	 * @param ds The debug screen that had an item selected
	 * @param idx The index of the selected item
	 */
	public void itemSelected(DebugScreen ds, int idx) {
		// Every provider sees every unmatched selection, so each must check the index against its
		// own item.
		if (idx == gpsOptionsIndex) {
			// The menu is created once and reused; later visits re-initialize it instead.
			if (gpsOptions == null) {
				gpsOptions = new DebugOptionsMenu(ds);
			} else {
				gpsOptions.initialize();
			}
			Application.setWidget(gpsOptions);
		}
	}
}
