package com.welvavex.mobile.ui;

import com.welvavex.mobile.Application;

/**
 * The class used to have tree view as the  primary widget
 */
public class BasePrimaryTreeViewWidget extends TreeView implements PrimaryWidget {

	/**
	 * back - previous PrimaryWidget
	 */
	protected PrimaryWidget back;

	/**
	 * May be null. getTitle() returns it unchanged.
	 */
	private String title;
	
	/**
	 * Constructor
	 * @param back previous PrimaryWidget 
	 * @param title - title of widget
	 */
	public BasePrimaryTreeViewWidget(PrimaryWidget back, String title) {
		this.back = back;
		this.title = title;
	}

	/**
	 * Goes back to the previous PrimaryWidget
	 */
	public void back() {
		// With no previous widget, back() does nothing and this widget stays shown.
		if (back != null) {
			Application.setWidget(back);
		}
	}

	/**
	 * Gets the back text
	 */
	public String getBackText() {
		return MenuListener.DEFAULT_BACK_LABEL;
	}

	/**
	 * Gets center softkey text.
	 * @return center text. If returns null, then center softkey is not displayed.
	 */
	public String getCenterSoftkeyText() {
		// The defaults show no center softkey, no context menu and no menu. Subclasses override
		// these methods to supply them.
		return null;
	}

	/**
	 * Returns the context menu. A right softkey will open this
	 * on return true to show menu bar.
	 */
	public ContextMenu getContextMenu() {
		return null;
	}

	/**
	 * Gets menu for the widget. Can be overriden to provide a different menu then the default.
	 * Return null if no menu.
	 * @return - return the menu, null otherwise
	 */
	public PopupMenu getMenu() {
		return null;
	}


	/**
	 * Gets title of widget
	 * @return Title of widget - null or empty string if no title to be shown
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Show Menu Bar
	 * @return true if menu bar is to be shown - else false.
	 */
	public boolean showMenuBar() {
		return true;
	}

	/**
	 * show title
	 * @return true if title of widget is to be shown otherwise false
	 */
	public boolean showTitle() {
		return true;
	}
	
}
