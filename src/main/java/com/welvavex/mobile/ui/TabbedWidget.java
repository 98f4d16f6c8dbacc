package com.welvavex.mobile.ui;

/**
 * Paints the tab icon and label as well as the widget that is being 
 * contained so multiple widgets can be tabbed.
 */
public interface TabbedWidget extends PrimaryWidget {
	
	/**
	 * Returns the path to the icon that should be displayed in the
	 * tab bar.
	 * 
	 * @return icon path
	 */
	public String getIconPath();
	
	/**
	 * Returns the label that should be displayed next to the icon
	 * in the tab bar as well as the text that should be displayed 
	 * in the title for the primary widget.
	 * 
	 * @return label
	 */
	public String getLabel();

}
