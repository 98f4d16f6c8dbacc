package com.welvavex.mobile.ui;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;

/**
 * <p>
 * abstract ListWidget class fully implementing the PrimaryWidget interface. Extended to create
 * complete OSD screens in list form.
 */
public abstract class PrimaryListWidget extends ListWidget implements PrimaryWidget {
	/**
	 * the default selected list pointer item if none are selected to mimic if a selection was made.
	 */
	public static final boolean NONE_SELECTED_RETURN_VALUE = false;

	/**
	 * the previous widget, to support back()
	 */
	protected PrimaryWidget back;

	/**
	 * true if the handset is configured as a pure touch screen handset.
	 */
	protected boolean pureTouchScreenHandset;

	/**
	 * PrimaryListWidget constructor for creating a complete list OSD screen.
	 * 
	 * @param appContainer
	 *            not used
	 * @param colHeadings
	 *            number of columns
	 * @param showHeading
	 *            if true, display column headings
	 * @param back
	 *            previous widget to support back() for when the back button is pressed
	 */
	public PrimaryListWidget(ApplicationContainer appContainer, int colHeadings, boolean showHeading,
			PrimaryWidget back) {
		// appContainer is ignored; both constructors end up in the same place.
		this(colHeadings, showHeading, back);
	}

	/**
	 * PrimaryListWidget constructor for creating a complete list OSD screen.
	 * 
	 * @param colHeadings
	 *            number of columns
	 * @param showHeading
	 *            if true, display column headings
	 * @param back
	 *            previous widget to support back() for when the back button is pressed
	 */
	public PrimaryListWidget(int colHeadings, boolean showHeading, PrimaryWidget back) {
		super(colHeadings, showHeading);
		this.back = back;
		// Read once here, so a later configuration change is not seen by this screen.
		pureTouchScreenHandset = ConfigurationManager.getPureTouchHandset();
	}

	/**
	 * back sets the Application's widget to the widget passed in during construction.
	 * 
	 * @see com.welvavex.mobile.ui.PrimaryWidget#back()
	 */
	public void back() {
		// With no previous widget, back does nothing. getBackText returns null in the same case,
		// so no back label is shown.
		if (back != null) {
			Application.setWidget(back);
		}
	}

	/**
	 * getMenu returns the menu to be associated with this screen and displayed when the menu button
	 * is pressed. If there is no menu, this function will return null.
	 * 
	 * @see com.welvavex.mobile.ui.PrimaryWidget#getMenu()
	 */
	public PopupMenu getMenu() {
		// No menu by default; subclasses override this to supply one.
		return null;
	}

	/**
	 * getTitle returns the title of this screen, to be shown in the title bar.
	 * 
	 * @return the string representation of the title of this screen
	 * @see com.welvavex.mobile.ui.PrimaryWidget#getTitle()
	 */
	public String getTitle() {
		// Returns the title field inherited from ListWidget.
		return title;
	}

	/**
	 * showMenuBar indicates if the menu bar should be displayed. If this function returns false,
	 * the title bar will not be displayed either, even if showTitle returns true.
	 * 
	 * @see com.welvavex.mobile.ui.PrimaryWidget#showMenuBar()
	 */
	public boolean showMenuBar() {
		return true;
	}

	/**
	 * showTitle indicates if the title bar should be displayed. Regardless of this value, if
	 * showMenuBar returns false, the title bar will not be displayed.
	 * 
	 * @see com.welvavex.mobile.ui.PrimaryWidget#showTitle()
	 */
	public boolean showTitle() {
		return true;
	}

	/**
	 * getMenuLabel returns the string to display on the menu bar if there is a menu for this screen
	 * and it should be displayed.
	 */
	public String getMenuLabel() {
		return MenuListener.DEFAULT_MENU_LABEL;
	}

	/**
	 * getBackText returns the string to display on the menu bar when this screen is active
	 * 
	 * @see com.welvavex.mobile.ui.PrimaryWidget#getBackText()
	 */
	public String getBackText() {
		// A back label only appears when back() can actually navigate.
		return back != null ? MenuListener.DEFAULT_BACK_LABEL : null;
	}

	/*
	 * (non-Javadoc) - implicit
	 * @see com.welvavex.mobile.ui.PrimaryWidget#getCenterSoftkeyText()
	 */
	public String getCenterSoftkeyText() {
		// An empty string rather than null, so there is a centre softkey slot with no text.
		return "";
	}

	/*
	 * (non-Javadoc) - implicit
	 * @see com.welvavex.mobile.ui.PrimaryWidget#getContextMenu()
	 */
	public ContextMenu getContextMenu() {
		return null;
	}

}
