/*
 * A drop-down selector built on the text box: the box shows the current choice, and a ListWidget,
 * filled once in the constructor with one row per value and the row index as identifier, holds the
 * options. The expanded flag, toggled by the select key or a tap on the box, decides whether paint
 * draws the list below the box and whether key and pointer events go to the list. Choosing a row
 * goes through setSelected, which writes the value into the inherited text buffer and notifies the
 * optional SelectionChangedListener. paint stores the final layout in x, y, w, h and the list's
 * top and height, which callers read back through the getters.
 */
package com.welvavex.mobile.ui.widgets;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.keys.Keys;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.LayoutInfo;
import com.welvavex.mobile.ui.ListEventListener;
import com.welvavex.mobile.ui.ListWidget;
import com.welvavex.mobile.ui.SelectionChangedListener;
import com.welvavex.mobile.ui.StyleSheet;

public class DropDownWindow extends CustomTextBoxWidget implements ListEventListener
{

	private String[] values;
	private boolean expanded = false;

	private boolean useItemWidth = false;
	private ListWidget dropDown = null;
	private int dropDownHeight;
	private boolean forcedDropDownHeight;
	private int dropDownTop;
	private SelectionChangedListener selectionChangedListener = null;
	private Object selectionChangedIdentifier = null;
	protected int x, y, w, h;

	public DropDownWindow(String label, String text, String[] values)
	{
		// The initial text passes through changeText and is cut to 20 characters, while values
		// written later by setSelected are not truncated.
		super(label, text, 20, ALPHA_MODE);
		this.values = values;
		font = StyleSheet.FontDefault;
		dropDown = new ListWidget(1, false);

		dropDown.bgColor = StyleSheet.ColorTextBoxBackground;
		dropDown.setBorderWidth(1);
		dropDown.setMargin(StyleSheet.PaddingTextBox); // in pixels
		dropDown.setListEventListener(this);
		dropDown.setMultiplier(1.0);

		dropDown.skippedBgColor = dropDown.bgColor;
		dropDown.itemSkippedFont = StyleSheet.FontEmptyTextBox;

		// values must not be null; row i carries the Integer i as identifier, matching the index
		// that setSelected uses on values.
		for (int i = 0; i < values.length; i++)
		{
			dropDown.append(new Object[]
			{ values[i] }, new Integer(i));
		}
	}

	public boolean isExpanded()
	{
		return expanded;
	}

	public void collapse()
	{
		this.active = false;
		this.expanded = false;
		Application.repaint();
	}

	/**
	 * Deactivating also collapses the list and repaints, while activating only sets the flag.
	 */
	public void setActive(boolean active)
	{
		this.active = active;

		if (active == false)
		{
			collapse();
		}
	}

	/**
	 * Moves the list highlight and updates text and listener together; elementNumber must be a
	 * valid index into values, or setSelected throws.
	 */
	public void setSelectedDropDownElement(int elementNumber)
	{
		Debug.debugWrite("DDW setSelectedDropDownElement e=" + elementNumber);
		dropDown.selectNumber(elementNumber);
		setSelected(elementNumber);
	}

	public int getSelectedDropDownElementIndex()
	{
		return dropDown.getSelectedIndex();
	}

	public void centerDropDownOnSelectedElement()
	{
		dropDown.setupYOffset();
	}

	/**
	 * These stored values are overwritten by each paint.
	 */
	public void storeX(int x)
	{
		this.x = x;
	}

	public int getX()
	{
		return x;
	}

	public void storeY(int y)
	{
		this.y = y;
	}

	public int getY()
	{
		return y;
	}

	public void storeH(int h)
	{
		this.h = h;

	}

	public int getH()
	{
		return h;
	}

	public void storeW(int w)
	{
		this.w = w;
	}

	public int getW()
	{
		return w;
	}

	private int getMaxItemWidth()
	{
		int max = 0;
		for (int i = 0; i < values.length; i++)
		{
			if (font.stringWidth(values[i]) > max)
			{
				max = font.stringWidth(values[i]);
			}
		}

		return max;
	}

	public void makeItemsFitWindow(boolean fit)
	{
		useItemWidth = fit;
	}

	/**
	 * Fixes the list height to the selected row height times the count, e.g. 5 rows of 18 pixels
	 * give 90; only the non-Android branch of paint keeps this forced value.
	 */
	public void setNumberOfElementsToDropDown(int numberOfElements)
	{
		if (numberOfElements > dropDown.getSize())
		
			throw new IllegalArgumentException("DDW::SNOETDD Incorrect Parameters!");
		
		dropDownHeight = dropDown.getSelectedRowHeight() * (numberOfElements);
		forcedDropDownHeight = true;
	}

	public int getDropDownHeight()
	{
		return dropDownHeight;
	}

	public int getDropDownTop()
	{
		return dropDownTop;
	}

	public int getElementHeight()
	{
		int elementHeight = 0;
		if (dropDown != null)
		{
			if (values != null && values.length > 0)
			{

				// The first row's height stands for every element; with no values the result is 0.
				elementHeight = dropDown.getRowHeight(0);
			}
		}

		return elementHeight;
	}

	public LayoutInfo paint(GraphicsWrapper g, int left, int top, int width, int height)
	{
		LayoutInfo li;

		// On Android the layout always reserves the list height below the box, even when
		// collapsed; elsewhere the list height is added only while expanded.
		if (ConfigurationManager.isAndroid.get())
		{
			if (useItemWidth)
			{
				// Sized to fit the widest value plus both margins plus 3 instead of the offered
				// width.
				li = super.paint(g, left, top, getMaxItemWidth() + StyleSheet.MarginTextBox * 2 + 3, height);
			}
			else
			{
				li = super.paint(g, left, top, width, height);
			}
			// The list gets the space left below the box, clamped to the list height plus one,
			// e.g. height 200 and box 30 give 170, cut to 91 for a 90-pixel list.
			dropDownHeight = height - li.getHeight();

			if (dropDown.getListHeight() + 1 < dropDownHeight)
			{// just the list height in case of going larger of than list size
				dropDownHeight = dropDown.getListHeight() + 1;
			}
			if (expanded)
			{
				// The list top is placed twice the margin above the bottom of the box's returned
				// layout.
				dropDownTop = li.getTop() + li.getHeight() - StyleSheet.MarginTextBox * 2;
				dropDown.paint(g, li.getLeft(), dropDownTop, li.getWidth(), dropDownHeight);
			}
			li.setHeight(li.getHeight() + dropDownHeight);
		}
		else
		{
			li = super.paint(g, left, top, width, height);

			if (expanded)
			{

				if (!forcedDropDownHeight)
				{
					dropDownHeight = height - li.getHeight();

				}
				if (dropDown.getListHeight() + 1 < dropDownHeight)
				{// just the list height in case
					// of going larger of than list
					// size
					dropDownHeight = dropDown.getListHeight() + 1;
				}

				dropDownTop = li.getTop() + li.getHeight() - StyleSheet.MarginTextBox * 2;
				dropDown.paint(g, li.getLeft(), dropDownTop, li.getWidth(), dropDownHeight);
				li.setHeight(li.getHeight() + dropDownHeight);

			}
		}

		x = li.getLeft();
		y = li.getTop();
		w = li.getWidth();
		h = li.getHeight();

		return li;
	}

	/**
	 * Activating a list item replays the select key, so an expanded list commits the highlighted
	 * row and collapses.
	 */
	public void onItemActivated()
	{		
		this.widgetKeyPressed(Keys.KEY_CODE_SELECT.keyCode);
	}

	/**
	 * Select commits the highlighted row when expanded and then toggles expanded; other keys go to
	 * the list only while expanded; any unhandled key collapses the list, and active follows
	 * whether the key was handled.
	 */
	public boolean widgetKeyPressed(int keyCode)
	{
		boolean handled = false;

		// 25 is the select action
		if (Keys.performsAction(25, keyCode))
		{
			if (dropDown != null && expanded)
			{
				// set the selected item
				setSelected(dropDown.getSelectedIndex());
			}

			// toggle the drop down window
			if (dropDown != null)
			{
				expanded = !expanded;
			}

			handled = true;
		}
		else if (dropDown != null && expanded)
		{
			handled = dropDown.widgetKeyPressed(keyCode);
		}

		if (!handled)
		{
			expanded = false;
		}

		active = handled;// only say active if handled

		Application.repaint();
		return handled;
	}

	/**
	 * Drags are forwarded only while expanded, but active is set either way.
	 */
	public boolean widgetPointerDragged(int x, int y)
	{
		boolean handled = false;

		if (dropDown != null && expanded)
		{
			handled = dropDown.widgetPointerDragged(x, y);
		}

		active = true;

		return handled;
	}

	/**
	 * The base press handles hits on the box; outside it, an expanded list keeps the widget active
	 * and takes the press, and otherwise the widget deactivates and collapses.
	 */
	public boolean widgetPointerPressed(int x, int y)
	{
		boolean handled = super.widgetPointerPressed(x, y);

		if (!handled)
		{
			if (expanded)
			{
				active = true;
				handled = dropDown.widgetPointerPressed(x, y);
			}
			else
			{
				active = false;
				expanded = false;
			}
		}

		return handled;
	}

	/**
	 * A tap on the box toggles the list; a tap elsewhere while expanded is forwarded, then the
	 * list's selected index is committed whatever the list returned, and the list always
	 * collapses.
	 */
	public boolean widgetPointerActivated(int x, int y)
	{
		boolean handled = false;

		if ((touchRegion != null) && touchRegion.contains(x, y))
		{
			// toggle
			expanded = !expanded;
			active = true;
			handled = true;
		}
		else
		{
			if (expanded)
			{
				active = true;
				handled = dropDown.widgetPointerActivated(x, y);

				if (dropDown != null)
				{
					setSelected(dropDown.getSelectedIndex());
				}
			}
			else
			{
				active = false;
			}

			expanded = false;
		}

		return handled;
	}

	public boolean widgetPointerReleased(int x, int y)
	{
		boolean handled = false;

		if (dropDown != null)
		{
			if (expanded)
			{
				handled = dropDown.widgetPointerReleased(x, y);
			}
		}

		return handled;
	}

	public void setSelectable(int index, boolean selectable)
	{
		dropDown.setSelectable(index, selectable);
	}

	public void setWrapCursor(boolean wrapCursor)
	{
		dropDown.setWrapCursor(wrapCursor);
	}

	/**
	 * rowIndex must be a valid index into values; the text bypasses changeText and originalText is
	 * left as it was, so isChanged turns true once a different value is chosen.
	 */
	private void setSelected(int rowIndex)
	{
		text = new StringBuffer(values[rowIndex]);
		if (selectionChangedListener != null)
			selectionChangedListener.onSelectionChanged(rowIndex, selectionChangedIdentifier);
	}

	/**
	 * The identifier is passed back unchanged with every notification so one listener can tell
	 * widgets apart.
	 */
	public void setSelectionChangedListener(SelectionChangedListener listener, Object identifier)
	{
		selectionChangedListener = listener;
		selectionChangedIdentifier = identifier;
	}

	public void onItemUnselected()
	{
	}

	public void onItemSelected()
	{
	}
}
