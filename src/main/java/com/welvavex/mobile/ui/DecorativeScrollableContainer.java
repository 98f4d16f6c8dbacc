package com.welvavex.mobile.ui;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.ui.widgets.ScrollContainer;
import com.welvavex.mobile.ui.widgets.ScrollableWidget;

/**
 * Abstract base class to display a FrameWidget with a titlebar and menubar.
 * By default provides the functionality of a ScrollContainer. Implementors of
 * this class must provide the following: - A text string for the title bar -
 * Implementation for the paintTop method - Implementation for the paintBottom
 * method - Text string for the center soft key
 */
public abstract class DecorativeScrollableContainer extends ScrollContainer implements PrimaryWidget
{
	/**
	 * the parent widget of this
	 */
	protected PrimaryWidget back;


	/**
	 * constructor a frame widget with scrollbars or scroll buttons
	 * 
	 * @param title
	 *            of the scrollable container
	 * @param back
	 *            -parent widget of this container to navigate back to it
	 */
	public DecorativeScrollableContainer(String title, PrimaryWidget back)
	{
		// Scrolls vertically only.
		super(false, true);
		this.title = title;
		this.back = back;
	}
	
	/**
	 * constructor a frame widget with scrollbars or scroll buttons
	 * 
	 * @param title
	 *            of the scrollable container
	 * @param back
	 *            -parent widget of this container to navigate back to it
	 * @param scrollableWidget
	 *            -widget with a canvas that can scroll the content
	 */
	public DecorativeScrollableContainer(String title, PrimaryWidget back, ScrollableWidget scrollableWidget )
	{
		this(title, back);
		// Delegates to the two-argument constructor, so title and back are set before the
		// scrollable widget is attached.
		setScrollableWidget(scrollableWidget);
	}

	/**
	 * back stays null here, so back() does nothing unless a subclass assigns it.
	 */
	public DecorativeScrollableContainer(boolean scrollableX, boolean scrollableY)
	{
		super(scrollableX, scrollableY);
	}

	/* (non-Javadoc)
	 * @see com.welvavex.mobile.ui.PrimaryWidget#paint()
	 */
	@Override
	public LayoutInfo paint(GraphicsWrapper g, int x, int y, int w, int h)
	{
		// Top, scroll content and bottom are stacked, each given the height the parts above left
		// over. Example: h 300, top 40, content 200, bottom 30. The content gets 260 at y+40, the
		// bottom gets 60 at y+240, and the returned height is 270.
		LayoutInfo layoutInfo = paintTop(g, x, y, w, h);
		int currentY = y + layoutInfo.getHeight();
		int currentHeight = h - layoutInfo.getHeight();
		
		layoutInfo = super.paint(g, x, currentY, w, currentHeight);
		currentY += layoutInfo.getHeight();
		currentHeight -= layoutInfo.getHeight();
		
		layoutInfo = paintBottom(g, x, currentY, w, currentHeight);
		int bottomHeight = layoutInfo.getHeight();
		currentHeight -= bottomHeight;
				
		// The returned height is h minus the space the three parts left unused.
		return new LayoutInfo(x, y, w, h - currentHeight);
	}
	
	/**
	 * Paints the top part of this widget, and returns its LayoutInfo
	 * 
	 * @param g
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 * @return
	 */
	abstract protected LayoutInfo paintTop(GraphicsWrapper g, int x, int y, int w, int h);

	/**
	 * Paints the bottom part of this widget, and returns its LayoutInfo
	 * 
	 * @param g
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 * @return
	 */
	abstract protected LayoutInfo paintBottom(GraphicsWrapper g, int x, int y, int w, int h);

	/* (non-Javadoc)
	 * @see com.welvavex.mobile.ui.PrimaryWidget#getMenu()
	 */
	@Override
	public PopupMenu getMenu()
	{
		// No popup menu by default; subclasses override to provide one.
		return null;
	}

	/**
	 * Returns the context sensitive menu, default behavior is to not display a menu
	 * 
	 * @return the menu if one is to be displayed, null if the menu is not to be displayed
	 */
	@Override
	public ContextMenu getContextMenu()
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.welvavex.mobile.ui.PrimaryWidget#getTitle()
	 */
	@Override
	public String getTitle()
	{
		return title;
	}

	/* (non-Javadoc)
	 * @see com.welvavex.mobile.ui.PrimaryWidget#showMenuBar()
	 */
	@Override
	public boolean showMenuBar()
	{
		return true;
	}

	/* (non-Javadoc)
	 * @see com.welvavex.mobile.ui.PrimaryWidget#showTitle()
	 */
	@Override
	public boolean showTitle()
	{
		return true;
	}

	public String getMenuLabel()
	{
		return MenuListener.DEFAULT_MENU_LABEL;
	}

	/* (non-Javadoc)
	 * @see com.welvavex.mobile.ui.PrimaryWidget#getCenterSoftkeyText()
	 */
	@Override
	abstract public String getCenterSoftkeyText();

	/* (non-Javadoc)
	 * @see com.welvavex.mobile.ui.PrimaryWidget#getBackText()
	 */
	@Override
	public String getBackText()
	{
		return MenuListener.DEFAULT_BACK_LABEL;
	}

	/* (non-Javadoc)
	 * @see com.welvavex.mobile.ui.PrimaryWidget#back()
	 */
	@Override
	public void back()
	{
		// With a null back, back navigation is ignored.
		if (back != null)
		{
			Application.setWidget(back);
        }
	}
}
