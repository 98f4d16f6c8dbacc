/*
 * Shared constants for menu handling: command types, selection result codes and default softkey
 * labels.
 */
package com.welvavex.mobile.ui;

import com.welvavex.mobile.ui.resources.ResourceManager;

/** Menu command types, selection results and default labels.*/
public interface MenuListener {

	public static final int COMMAND_TYPE_MENU = 1;
	/**
	 * The command types are 1 and 2, and the selection results below are 0, 1 and 2.
	 */
	public static final int COMMAND_TYPE_SELECT = COMMAND_TYPE_MENU + 1;

	public static final int MENU_ITEM_SELECTED_DO_NOTHING = 0;
	public static final int MENU_ITEM_SELECTED_CLOSE_MENU = MENU_ITEM_SELECTED_DO_NOTHING + 1;
	public static final int MENU_ITEM_SELECTED_PAGE_CHANGED = MENU_ITEM_SELECTED_CLOSE_MENU + 1;
	
	/**
	 * Each label is fetched from ResourceManager once, when the interface is first initialised,
	 * and keeps that string afterwards.
	 */
	public static final String DEFAULT_MENU_LABEL   = ResourceManager.getString("menuLabel");
    public static final String DEFAULT_BACK_LABEL   = ResourceManager.getString("backLabel");
    public static final String DEFAULT_SAVE_LABEL   = ResourceManager.getString("saveLabel");
    public static final String DEFAULT_SELECT_LABEL = ResourceManager.getString("selectLabel");
    public static final String DEFAULT_CANCEL_LABEL = ResourceManager.getString("cancelLabel");
    public static final String DEFAULT_DONE_LABEL = ResourceManager.getString("doneLabel");
}
