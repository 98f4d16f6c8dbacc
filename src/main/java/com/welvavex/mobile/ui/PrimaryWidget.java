package com.welvavex.mobile.ui;

/**
 * interface PrimaryWidget extending the Widget interface. Defined methods call for the ability to
 * go back to the previous widget and to describe the menu bar and title bar of a screen.
 */
public interface PrimaryWidget extends Widget {

	/**
	 * back should go to the previous Widget
	 */
	public void back();

	/**
	 * getBackText returns the string to display on the menu bar when this screen is active
	 * 
	 * @return this screen's back label. can be null.
	 */
	public String getBackText();

	/**
	 * getCenterSoftkeyText returns the string to display on the menu bar when
	 * this screen is active
	 * 
	 * @return this screen's center softkey label. can be null.
	 */
	public String getCenterSoftkeyText();

	/**
	 * getContextMenu returns the context menu associated with this object, or null if there is not
	 * one.
	 * 
	 * @return ContextMenu the context menu used for this object
	 */
	public ContextMenu getContextMenu();

	/**
	 * getMenu returns the menu to be associated with this screen and displayed when the menu button
	 * is pressed. If there is no menu, this function will return null.
	 * 
	 * @return the menu associated with this screen, or null if none exists
	 */
	public PopupMenu getMenu();

	/**
	 * getTitle returns the title of this screen, to be shown in the title bar.
	 * 
	 * @return this screen's title
	 */
	public String getTitle();

	/**
	 * showMenuBar indicates if the menu bar should be displayed. If this function returns false,
	 * the title bar will not be displayed either, even if showTitle returns true.
	 * 
	 * @return true if the menu bar should be displayed
	 */
	public boolean showMenuBar();

	/**
	 * showTitle indicates if the title bar should be displayed. Regardless of this value, if
	 * showMenuBar returns false, the title bar will not be displayed.
	 * 
	 * @return true if the title bar should be displayed
	 */
	public boolean showTitle();

}
