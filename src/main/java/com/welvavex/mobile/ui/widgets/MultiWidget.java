package com.welvavex.mobile.ui.widgets;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.keys.Keys;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.LayoutInfo;
import com.welvavex.mobile.ui.ListWidget;
import com.welvavex.mobile.ui.Widget;

import java.util.Vector;

/**
 * MultiWidget is a container widget that holds zero or more child widgets with 
 * a linear or flow layout - allowing for multiple columns.
 */
public abstract class MultiWidget extends ScrollContainer implements ScrollableWidget
{
	/**
	 * Constant indicating a linear layout - one widget per row.
	 */
	public static final int LINEAR = 0;
	
	/**
	 * Constant indicating a flow layout - widgets laid row-by-row.
	 */
	public static final int FLOW = 1;
	
	/**
	 * Vector of the widgets maintained by this widget.
	 */
	protected Vector widgets = new Vector();

	/**
	 * Reference to the currently focused Widget.
	 */
	private Widget focusedWidget;

	/**
	 * Number of padding pixels between widgets in flow layout.
	 */
	private int flowPadding = 15;

	/**
	 * Number of columns per row, used for vertical traversal.
	 */
	protected int colsPerRow = 1;

	/**
	 * Boolean indicating whether the layout of this widget is vertical (false
	 * indicates horizontal).
	 */
	protected boolean layoutVertical = true;

	/**
	 * Whether traversal past the first or last widget is handled by this widget.
	 */
	private boolean handleWrap = true;

	/**
	 * Whether the cursor wraps around to the other end when traversal passes a boundary.
	 */
	private boolean wrapCursor = true;
	
	/**
	 * MultiWidget # ctor
	 */
	public MultiWidget()
	{
		super(false, true);
		
		// add slightly more padding for touch devices
		if(Application.getPlatformProvider().supportsTouchEvents())
			this.flowPadding = 30;
	}

	/**
	 * Inserts a Widget to the object's vector of Widgets.
	 * 
	 * @param w The Widget object to be inserted.
	 * @param layout MultiWidget.LINEAR (default) or MultiWidget.FLOW.
	 */
	public void addWidget(Widget w, int layout)
	{
		insertWidgetAt(w, widgets.size(), layout);
	}

	
	
	/**
	 * Inserts a Widget to the object's vector of Widgets. 
	 * @param w The Widget object to be inserted.
	 */
	public void addWidget(Widget w)
	{
		insertWidgetAt(w, widgets.size(), MultiWidget.LINEAR);
	}

	/**
	 * Inserts a Widget at the given position with a linear layout.
	 * @param w The Widget object to be inserted.
	 * @param pos Index at which the Widget is inserted.
	 */
	public void insertWidgetAt(Widget w, int pos)
	{
		insertWidgetAt(w, pos, MultiWidget.LINEAR);
	}

	/**
	 * Keeps widgets, widgetPosition and layouts parallel: index i in each describes the same
	 * child, so every insert and remove must touch all three. pos must be between 0 and size, or
	 * Vector throws.
	 */
	public void insertWidgetAt(Widget w, int pos, int layout)
	{
		widgets.insertElementAt(w, pos);
		// Placeholder y until the next scrollPaint records where this child was drawn.
		widgetPosition.insertElementAt( new Integer(0), pos );
		layouts.insertElementAt(new Integer(layout), pos);

		//if this is a list widget, we need to
		//set the wrap behavior to apply to the entire group, not just the widget.
		if (w instanceof ListWidget)
		{
			((ListWidget) w).setHandleWrap(false);
			((ListWidget) w).setActive(false);
		}
		else if(w instanceof MultiWidget)
		{
			((MultiWidget)w).setWrapBehavior(false);
			((MultiWidget)w).setActive(false);
		}
			
		//disable horizontal scrolling for MultiWidget and ListWidget child widgets
		if (w instanceof ScrollContainer)
			((ScrollContainer)w).setScrollable(false, false);

		// Only the first non-text child added while nothing has focus becomes focused, and only
		// when autoSelect is on. Every other child is deactivated, so at most one child starts
		// active.
		if ((getFocusedWidget() == null) 
				&& !(w instanceof SimpleTextWidget) && !(w instanceof RichTextWidget)
				&& ConfigurationManager.autoSelect.get())
		{
			setFocusedWidget(w);
			w.setActive(true);
		}
		else
		{
			w.setActive(false);
		}
	}

	/**
	 * Selection event.
	 * 
	 * @param w Widget that generated the selection event.
	 */
	public void widgetSelected(Widget w)
	{
	}

	/**
	 * Paints the MultiWidget.  The active child widget is painted once more
	 * after all other widgets so that it is drawn on top.
	 * 
	 * 
	 * @param g 
	 * @param x ...
	 * @param y ...
	 * @param width ...
	 * @param height ...
	 * @return LayoutInfo containing the: y coordinate, x coordinate, mainWidth, mainHeight
	 */
	public LayoutInfo scrollPaint(GraphicsWrapper g, int x, int y, int width, int height)
	{
		// Widest single child. A flow row's total width is not summed here.
		int mainWidth = 0;

		int offsetY = 0;

		Widget activeWidget = null;
		int activeX = 0;
		int activeY = 0;
		int activeWidth = 0;
		int activeHeight = 0;

		int widgetMaxWith = width;
		int widgetX = x;

		// For vertical widgets, when each widget returns,
		// we need to add the calculated height of the widgets to the offset, so
		// that the subsequent widgets will be placed directly below the first.
		// For flow widgets, increase the X axis by
		// the width of the previous widget.
		for (int i = 0; i < widgets.size(); i++)
		{
			Widget w = (Widget) widgets.elementAt(i);

			//the caller must calculate the painting coords, keeping track of layout
			//offsets.
			try
			{
				// Each child gets the full container width and whatever height is left below the
				// widgets already placed.
				LayoutInfo widgetLayout = w.paint(g, widgetX, y + offsetY,
					widgetMaxWith, height - offsetY);

				// If more than one child reports active, the last one wins the repaint on top.
				if (w.isActive())
				{
					activeWidget = w;
					activeX = widgetX;
					activeY = y + offsetY;
					activeWidth = widgetMaxWith;
					activeHeight = height - offsetY;
				}

				//keep track of the position of each widget for scrolling.
				SetWidgetPosition(offsetY + y, i);

				// The layout stored for the next widget decides placement, so the first widget's
				// own layout has no effect. With layouts LINEAR, FLOW, LINEAR, widths 40 and 50
				// and padding 15: child 0 is at x, child 1 at x+55, and child 2 returns to x on a
				// new row. A row grows offsetY only by the height of its last widget.
				if ((i + 1 != widgets.size()) && (((Integer) layouts.elementAt(i + 1)).intValue() == MultiWidget.FLOW)) {
					widgetX += widgetLayout.getWidth() + this.flowPadding;
				} else {
					widgetX = x;
					offsetY += widgetLayout.getHeight();
				}

				mainWidth = Math.max(mainWidth, widgetLayout.getWidth());
			}
			catch(Throwable e)
			{
				// A child that throws is logged and skipped. offsetY does not advance, so the next
				// child paints at the same spot, and the failed child's recorded position is left
				// as it was.
				String error = "MW::SP Child widget threw exception: "+e.getMessage();
				Debug.debugWrite(error);
			}
		}

		//paint the active widget again so it is on top of its neighbours.
		if (activeWidget != null)
		{
			// Same coordinates as the first pass, so the active child lands exactly over itself.
			activeWidget.paint(g, activeX, activeY, activeWidth, activeHeight);
		}

		// Height returned is the total vertical advance, offsetY.
		return new LayoutInfo(y, x, mainWidth, offsetY);
	}

	//position of each widget in Y for scrolling.
	private Vector widgetPosition = new Vector();

	// need to track layout of each widget, for horizontal traversal
	private Vector layouts = new Vector();

	// Keep track of the placement of each widget so we can
	// scroll to them when they're selected.
	protected void SetWidgetPosition(int yPos, int index)
	{
		// index must already exist; slots are only created by insertWidgetAt.
		widgetPosition.setElementAt(new Integer(yPos), index);
	}

	/**
	 * KeyPressed event handler.
	 * 
	 * @param keyCode Keyboard key code that was pressed.
	 * @return True if the key press was handled, false otherwise.
	 */
	public boolean widgetKeyPressed(int keyCode)
	{
		boolean bHandled = false;
		boolean bSkipFirstWidget = false;

		int currentIndex = 0;
		
		//handle a SELECT event
		if ((keyCode == Keys.KEY_CODE_SELECT.keyCode) 
			&& (focusedWidget != null)) {
			//fire our selection event.
			this.widgetSelected(focusedWidget);
		}

		// The focused child sees every key first. Only an arrow key it leaves unhandled moves
		// focus between children.
		if (focusedWidget != null)
		{
			bHandled = focusedWidget.widgetKeyPressed(keyCode);
			currentIndex = widgets.indexOf(focusedWidget);
		}

		//if a directional key was pressed and the focused widget did not
		//handle it, move the focus to another widget
		if (keyCode == Keys.KEY_CODE_UP.keyCode
			|| keyCode == Keys.KEY_CODE_DOWN.keyCode
			|| keyCode == Keys.KEY_CODE_LEFT.keyCode
			|| keyCode == Keys.KEY_CODE_RIGHT.keyCode)	
		{
			if (!bHandled)
			{
					if (focusedWidget == null)
					{
						// With no focus, the search starts at a fixed entry point: UP starts at
						// the last row (7 widgets, 3 columns gives 4), LEFT at the last widget,
						// DOWN and RIGHT at 0. bSkipFirstWidget makes the first pass test that
						// index without stepping.
						if (keyCode == Keys.KEY_CODE_UP.keyCode)
							currentIndex = widgets.size() - colsPerRow;
						else if (keyCode == Keys.KEY_CODE_LEFT.keyCode)
							currentIndex = widgets.size() - 1;
						else if (keyCode == Keys.KEY_CODE_DOWN.keyCode
							     || keyCode == Keys.KEY_CODE_RIGHT.keyCode)
						{
							currentIndex = 0;
						}
						
						bSkipFirstWidget = true;
					}
					
				// Count the number of times we check a Widget's traversability so
				// we don't fall into an infinite loop and lock up the device.  In
				// some of our dialogs, it may be possible that all Widgets on the
				// screen (such as an options menu with only headers that are not
				// traversable) will traverse.  Account for that.
				int iWidgetsChecked = widgets.size();
				// Bounded to one check per child, so a container with no focusable children cannot
				// loop forever.
				do
				{
				if(bSkipFirstWidget)
				{
					bSkipFirstWidget = false;
				}
				else if (keyCode == Keys.KEY_CODE_LEFT.keyCode)
				{
					currentIndex--;
				}
				else if (keyCode == Keys.KEY_CODE_RIGHT.keyCode)
				{
					currentIndex++;
				}
				else if (keyCode == Keys.KEY_CODE_UP.keyCode)
				{
					currentIndex -= colsPerRow;
				}
				else if (keyCode == Keys.KEY_CODE_DOWN.keyCode)
				{
					currentIndex += colsPerRow;
				}

				// Past an edge with handleWrap off, focus is dropped and the key stays unhandled,
				// letting an enclosing MultiWidget move on; insertWidgetAt turns this off for
				// nested containers. With wrapCursor off, focus stays where it was.
				if (currentIndex < 0 || currentIndex >= widgets.size()) {
					if (!handleWrap) {
						this.setFocusedWidget(null);
						break;
					} else if(!wrapCursor || widgets.isEmpty()) {
						break;
					}
					// Wraps by one lap: size 5, index -1 gives 4, index 6 gives 1; UP with 3
					// columns and 7 widgets from 1 gives 5.
					currentIndex = (widgets.size() + currentIndex) % widgets.size();
				}


				iWidgetsChecked--;
				Widget w = (Widget) widgets.elementAt(currentIndex);

				// Enabled CustomTextBoxWidgets and other UserInputWidgets take focus at once.
				// Nested containers take it only if they accept the key themselves. Any other
				// widget is passed over.
				if (w instanceof CustomTextBoxWidget
						&& ((CustomTextBoxWidget) w).isEnabled())
				{
					this.setFocusedWidget(w);
					bHandled = true;
				}
				else if((w instanceof MultiWidget) || (w instanceof ListWidget))
				{
					bHandled = w.widgetKeyPressed(keyCode);
					if(bHandled) {
						this.setFocusedWidget(w);
					}
				}
				else if (w instanceof UserInputWidget)
				{
					this.setFocusedWidget(w);
					bHandled = true;
				}
				else if(w instanceof RichTextWidget || w instanceof SimpleTextWidget)
				{
					// Text widgets take focus whether or not ScrollContainer's own key handling
					// consumed the key.
					bHandled = super.widgetKeyPressed(keyCode);
					this.setFocusedWidget(w);
				}

				} while (!bHandled && iWidgetsChecked > 0);
			}

			if (focusedWidget != null)
			{
				// Scrolls so the focused child's absolute y stays near the middle.
				keepYPositionNearCenter( getYOffset() );

				Application.repaint();
			}
		}

		return bHandled;
	}

	/**
	 * Returns the offset in Y from the top of this container.
	 *  
	 * @return The offset in Y from the top of this container.
	 */
	public int getYOffset()
	{
		int iOffsetY;
		
		if (focusedWidget == null) {
			iOffsetY = 0;
		} else {
			int indexFocused = widgets.indexOf(focusedWidget);
			// Uses the y recorded at the last paint (0 before any paint), plus the child's own
			// inner offset.
			iOffsetY = ((Integer) widgetPosition.elementAt(indexFocused)).intValue() + focusedWidget.getYOffset();
		}
		
		return iOffsetY;
	}

	/**
	 * KeyRepeated event handler.
	 * 
	 * @param keyCode Code of repeating key.
	 * @return True if repeated key was handled, false otherwise.
	 */
	public boolean widgetKeyRepeated(int keyCode)
	{
		boolean bHandled = false;

		// A held key goes to the focused child first. If unhandled, it is replayed as a press so
		// focus keeps moving while the key is held.
		if (focusedWidget != null)
			bHandled = focusedWidget.widgetKeyRepeated(keyCode);

		if (!bHandled)
			bHandled = widgetKeyPressed(keyCode);

		return bHandled;
	}

	/**
	 * KeyReleased event handler.
	 * 
	 * @param keyCode Code of released key.
	 * @return True if released key was handled, false otherwise.
	 */
	public boolean widgetKeyReleased(int keyCode)
	{
		if (focusedWidget != null)
			return focusedWidget.widgetKeyReleased(keyCode);
		
		return false;
	}

	/**
	 * scrollPointerPressed #
	 * 
	 * @param x Pixel coordinate where the pointer press was triggered.
	 * @param y Pixel coordinate where the pointer press was triggered.
	 * @return True if the pointer event was handled, false otherwise.
	 */
	public boolean scrollPointerPressed(int x, int y)
	{
		// The first child in list order that claims the press gets focus. A press no child claims
		// clears focus.
		boolean bHandled = false;

		//give each widget a chance to handle the event.
		for (int i = 0; i < widgets.size(); i++)
		{
			Widget w = (Widget) widgets.elementAt(i);
			
			if (w.widgetPointerPressed(x, y))
			{
				setFocusedWidget(w);

				bHandled = true;
				break;
			}
		}

		if (!bHandled)
		{
			setFocusedWidget(null);
		}

		return bHandled;
	}

	/**
	 * scrollPointerDragged #
	 * 
	 * @param x Pixel coordinate where the pointer drag was triggered.
	 * @param y Pixel coordinate where the pointer drag was triggered.
	 * @return True if the pointer event was handled, false otherwise.
	 */
	public boolean scrollPointerDragged(int x, int y)
	{
		boolean bHandled = false;

		if (focusedWidget != null)
		{
			bHandled = focusedWidget.widgetPointerDragged(x, y);
		}

		return bHandled;
	}

	/**
	 * scrollPointerActivated #
	 * 
	 * @param x Pixel coordinate where the pointer activation was triggered.
	 * @param y Pixel coordinate where the pointer activation was triggered.
	 * @return True if the pointer event was handled, false otherwise.
	 */
	public boolean scrollPointerActivated(int x, int y)
	{
		boolean bHandled = false;				

		if (focusedWidget != null)
		{
			bHandled = focusedWidget.widgetPointerActivated(x, y);
		}

		//fire our selection event.
		this.widgetSelected(focusedWidget);
		
		
		return bHandled;
	}

	/**
	 * scrollPointerReleased
	 * 
	 * @param x Pixel coordinate where the pointer release was triggered.
	 * @param y Pixel coordinate where the pointer release was triggered.
	 * @return True if the pointer event was handled, false otherwise.
	 */
	public boolean scrollPointerReleased(int x, int y)
	{
		boolean bHandled = false;

		if (focusedWidget != null)
		{
			bHandled = focusedWidget.widgetPointerReleased(x, y);
		}

		return bHandled;
	}

	/**
	 * Sets whether or not this widget "wraps" selection when it reaches a
	 * boundary (top or bottom of a linear widget).
	 * 
	 * @param value True if wrap behavior is enabled.
	 */
	public void setWrapBehavior(boolean value) {
		this.handleWrap = value;
	}
	
	/**
	 * Sets the wrap behavior and whether the cursor wraps around.
	 * 
	 * @param wrapBehavior True if this widget handles traversal past a boundary.
	 * @param cursorWrapBehavior True if the cursor wraps to the other end.
	 */
	public void setWrapBehavior(boolean wrapBehavior, boolean cursorWrapBehavior) {
		this.handleWrap = wrapBehavior;
		this.wrapCursor = cursorWrapBehavior;
	}

	/**
	 * Gets the currently focused Widget.
	 * 
	 * @return The currently focused Widget.
	 */
	public Widget getFocusedWidget() {
		return focusedWidget;
	}
	
	/**
	 * Sets the currently focused Widget.
	 * 
	 * @param w Widget object to be set as the current focus.
	 */
	public void setFocusedWidget(Widget w) {
		
		// The old child is deactivated before the new one is activated, keeping at most one
		// active. Re-setting the same widget does nothing.
		if(focusedWidget != w) {
			if(focusedWidget != null) {
				focusedWidget.setActive(false);
			}
			
			focusedWidget = w;
			
			if(w != null) {
				focusedWidget.setActive(true);
			}
		}
	}

	/**
	 * Resets the currently focused Widget to null.
	 */
	public void resetFocusedWidget()
	{
		if (focusedWidget != null)
		{
			focusedWidget.setActive(false);
			focusedWidget = null;
		}
	}

	/**
	 * removeAllWidgets.
	 */
	public void removeAllWidgets()
	{
		// Clears focus first so the previously focused child is left inactive.
		setFocusedWidget(null);
		widgets.removeAllElements();
		widgetPosition.removeAllElements();
		layouts.removeAllElements();
	}

	/**
	 * removeWidget
	 * 
	 * @param w Widget object to be removed.
	 */
	public void removeWidget(Widget w)
	{
		int index = widgets.indexOf(w);
		if( index >= 0 )
		{
			// The index is taken before removal so all three parallel vectors drop the same slot.
			widgetPosition.removeElementAt( index );
			layouts.removeElementAt( index );
			widgets.removeElement(w);

			// Clearing focus here also deactivates the removed widget.
			if( this.getFocusedWidget() == w )
				this.setFocusedWidget(null);
		}
	}

	/**
	 * containsWidget
	 * 
	 * @param w Widget
	 * @return True if the MultiWidget contains the Widget passed in, false otherwise.
	 */
	public boolean containsWidget(Widget w)
	{
		return widgets.contains(w);
	}

	/**
	 * Override of setActive. Sets the active state for the MultiWidget
	 * and clears the focus when deactivated.
	 * 
	 * @param active boolean
	 */
	public void setActive(boolean active)
	{
		// Deactivation clears focus, which deactivates the focused child. Activation does not pick
		// a child.
		this.active = active;
		if( !active )
			setFocusedWidget( null );
	}
	

	/**
	 * isChanged # determines if anything on this widget changed.
	 * @return boolean
	 */
	public boolean isChanged()
	{
		// Recurses into nested MultiWidgets and stops at the first change. Children that are
		// neither kind are never consulted.
		boolean changed = false;
		
		for(int i = 0; i<widgets.size(); i++)
		{
			Widget w = (Widget) widgets.elementAt(i);
			if(w instanceof UserInputWidget)
			{
				if( ( (UserInputWidget)w ).isChanged())
				{
					changed = true;
					break;
				}
			}
			else if(w instanceof MultiWidget)
			{
				if( ( (MultiWidget)w ).isChanged())
				{
					changed = true;
					break;
				}
			}
		}
		
		return changed;
	}
	
	/**
	 * gets the widgets Vector variable of the MultiWidget class
	 * 
	 * @return Vector List
	 */
	public Vector getWidgetsVector() {
		// The live vector is returned. Adding or removing through it bypasses widgetPosition and
		// layouts and breaks their index pairing.
		return widgets;
	}
	
	
}
