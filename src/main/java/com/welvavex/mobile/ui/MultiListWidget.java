package com.welvavex.mobile.ui;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.keys.Keys;
import com.welvavex.mobile.ui.font.CustomFont;
import com.welvavex.mobile.ui.widgets.UserInputWidget;
import com.welvavex.mobile.util.ImageUtil;

import java.util.Vector;

/**
 * A List Widget that allow multi select with check boxes for each item
 */
public class MultiListWidget extends ListWidget implements UserInputWidget {
	/**
	 * True if the value of the checkboxes change.
	 */
	private boolean changed;

	/**
	 * The rows that are selected as Integers
	 */
	private Vector selectedIndices = new Vector();

	/**
	 * Event listener.
	 */
	private SelectionChangedListener selectionChangedListener = null;

	/**
	 *
	 * One identifier can be used by several object to share a listener.
	 */
	private Object selectionChangedIdentifier = null;

	/**
	 * Constructor
	 * 
	 * @param parent
	 *            container
	 * @param columns
	 *            number
	 * @param showHeader
	 *            is a flag determine if show column title(heading)
	 */
	public MultiListWidget(ApplicationContainer parent, int columns, boolean showHeader) {
		super(parent, columns, showHeader);
	}

	/**
	 * Is a row selected.
	 * 
	 * @param rowIndex
	 * @return
	 */
	public boolean isSelected(int rowIndex) {
		// Vector.contains compares with equals, so a fresh Integer matches the one stored for the
		// same row.
		return selectedIndices.contains(new Integer(rowIndex));
	}

	/**
	 * Select a row
	 * 
	 * @param rowIndex
	 */
	public void setSelected(int rowIndex) {
		Integer rowInteger = new Integer(rowIndex);
		// A row is stored at most once. The listener below still fires when the row was already
		// selected, and changed is left as it was.
		if (!selectedIndices.contains(rowInteger)) {
			selectedIndices.addElement(rowInteger);
		}
		// Dispatch event if listener is registered
		if (selectionChangedListener != null) {
			selectionChangedListener.onSelectionChanged(rowIndex, selectionChangedIdentifier);
		}
	}

	/**
	 * 
	 * @param rowIndex
	 */
	private void toggleSelection(int rowIndex) {
		// This flag is never cleared, so toggling a row on and off again still reports a change.
		changed = true;
		Integer rowInteger = new Integer(rowIndex);
		if (selectedIndices.contains(rowInteger)) {
			selectedIndices.removeElement(rowInteger);
		} else {
			selectedIndices.addElement(rowInteger);
		}
		// Dispatch event if listener is registered
		if (selectionChangedListener != null) {
			selectionChangedListener.onSelectionChanged(rowIndex, selectionChangedIdentifier);
		}
	}

	/**
	 * Register an event listener
	 * 
	 * @param listener
	 * @param identifier
	 */
	public void setSelectionChangedListener(SelectionChangedListener listener, Object identifier) {
		selectionChangedListener = listener;
		selectionChangedIdentifier = identifier;
	}

	/*
	 * (non-Javadoc)
	 * @see com.welvavex.mobile.ui.ListWidget#drawRow(com.welvavex.mobile.ui.GraphicsWrapper, int,
	 * int, int, int[], int, com.welvavex.mobile.ui.font.CustomFont)
	 */
	protected void drawRow(GraphicsWrapper g, int x, int y, int rowIndex, int[] colWidths,
			int rowHeight, CustomFont font) {
		ImageWrapper checkBoxImage;
		if (selectedIndices.contains(new Integer(rowIndex))) {
			checkBoxImage = ImageUtil.getCacheImage("/res/icons/checked.png");
		} else {
			checkBoxImage = ImageUtil.getCacheImage("/res/icons/unchecked.png");
		}
		// Centres the box vertically in the row. For example, rowHeight 24 and an image 16 high
		// give an offset of 4.
		int checkBoxY = y + ((rowHeight - checkBoxImage.getHeight()) / 2);

		g.drawImage(checkBoxImage, x, checkBoxY, 20);
		// The row text starts after the check box image plus a 1 pixel gap.
		super.drawRow(g, x + checkBoxImage.getWidth() + 1, y, rowIndex, colWidths, rowHeight, font);
	}

	/*
	 * (non-Javadoc)
	 * @see com.welvavex.mobile.ui.ListWidget#scrollPointerReleased(int, int)
	 */
	public boolean scrollPointerReleased(int x, int y) {
		// Releases are not consumed; the toggle happens on activation, so handling both would
		// toggle twice.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.welvavex.mobile.ui.ListWidget#scrollPointerActivated(int, int)
	 */
	public boolean scrollPointerActivated(int x, int y) {
		boolean handled = false;

		int listIndex = getRowIndex(x, y);
		if (listIndex != NOT_ON_LIST) {
			toggleSelection(listIndex);
			Application.repaint();
			handled = true;
		}
		return handled;
	}

	/*
	 * (non-Javadoc)
	 * @see com.welvavex.mobile.ui.Widget#widgetKeyPressed(int)
	 */
	public boolean widgetKeyPressed(int keyCode) {
		boolean handled = super.widgetKeyPressed(keyCode);
		if (keyCode == Keys.KEY_CODE_SELECT.keyCode && getSelectedIndex() >= 0) {
			// The base class has already moved the highlight, so the select key toggles whichever
			// row getSelectedIndex now reports.
			toggleSelection(getSelectedIndex());
			Application.repaint();
			handled = true;
		}
		return handled;
	}

	/*
	 * (non-Javadoc)
	 * @see com.welvavex.mobile.ui.widgets.UserInputWidget#getText()
	 */
	public String getText() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.welvavex.mobile.ui.widgets.UserInputWidget#isChanged()
	 */
	public boolean isChanged() {
		return this.changed;
	}
}
