package com.welvavex.mobile.ui;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.keys.Keys;
import com.welvavex.mobile.ui.font.CustomFont;
import com.welvavex.mobile.ui.widgets.UserInputWidget;
import com.welvavex.mobile.util.ImageUtil;

/**
 * class RadioButtonWidget provides a list widget that allows only one selection
 */
public class RadioButtonWidget extends ListWidget implements UserInputWidget {
	/**
	 * selected holds the index of the selected button.
	 * <p>
	 * defaults to 0
	 */
	private int selected;

	/**
	 * the row number for the item selected originally
	 */
	private int originalSelected;

	/**
	 * Image to draw in front of list item
	 */
	protected ImageWrapper radioButtonImage;

	/**
	 * Registered listener
	 */
	private SelectionChangedListener selectionChangedListener = null;

	/**
	 * Identifier to use with the listener
	 */
	private Object selectionChangedIdentifier = null;

	/**
	 * Size of image.
	 */
	private int imageHeight;

	/**
	 * RadioButtonWidget constructor
	 * 
	 * @param parent
	 *            container, not used
	 * @param columns
	 *            number.
	 * @param showHeader
	 */
	public RadioButtonWidget(ApplicationContainer parent, int columns, boolean showHeader) {
		super(columns, showHeader);
		// Only the checked image's height is used to size rows, in getCellHeight.
		imageHeight = ImageUtil.getCacheImage("/res/icons/radio-checked.png").getHeight();
	}

	/**
	 * RadioButtonWidget constructor
	 * 
	 * @param columns
	 *            number.
	 * @param showHeader
	 */
	public RadioButtonWidget(int columns, boolean showHeader) {
		this(Application.getApplicationContainer(), columns, showHeader);
	}

	/**
	 * Is a row selected.
	 */
	public boolean isSelected(int rowIndex) {
		// selected starts at 0, so row 0 counts as selected before any call.
		return rowIndex == this.selected;
	}

	/**
	 * Set the row selected.
	 * 
	 * @param rowIndex
	 */
	public void setSelected(int rowIndex) {
		this.changeSelected(rowIndex);
		// Resets the baseline, so isChanged is false right after this call. Taps and the select key
		// use changeSelected on its own, so their changes make isChanged true.
		this.originalSelected = this.getSelected();
	}

	/**
	 * Set the row selected and dispatch event.
	 * 
	 * @param rowIndex
	 */
	public void changeSelected(int rowIndex) {
		// With a single item, choosing the already selected row clears the selection to -1,
		// letting a lone radio button be toggled off.
		if (getSize() == 1 && selected == rowIndex) {
			selected = -1;
		} else {
			selected = rowIndex;
		}

		// Dispatch event
		if (selectionChangedListener != null) {
			// The listener receives the requested row, even when the selection was just cleared to
			// -1.
			selectionChangedListener.onSelectionChanged(rowIndex, selectionChangedIdentifier);
		}
	}

	/**
	 * Get the selected row index.
	 * 
	 * @return row index
	 */
	public int getSelected() {
		return this.selected;
	}

	/*
	 * (non-Javadoc)
	 * @see com.welvavex.mobile.ui.widgets.UserInputWidget#getText()
	 */
	public String getText() {
		// Yields "-1" when nothing is selected.
		return new StringBuffer().append("").append(this.selected).toString();
	}

	/*
	 * (non-Javadoc)
	 * @see com.welvavex.mobile.ui.widgets.UserInputWidget#isChanged()
	 */
	public boolean isChanged() {
		return this.selected != this.originalSelected;
	}

	/*
	 * (non-Javadoc)
	 * @see com.welvavex.mobile.ui.ListWidget#getCellHeight(int, int, com.welvavex.mobile.ui.font.CustomFont)
	 */
	protected int getCellHeight(int row, int col, CustomFont font) {
		int height = super.getCellHeight(row, col, font);
		if (col == 0) {
			// Column 0 must be at least as tall as the radio image so the button fits in the row.
			height = Math.max(height, imageHeight);
		}
		return height;
	}

	/**
	 * Overrides the ListWidget drawRow method to draw the radio button image in front of the
	 * text.
	 */
	protected void drawRow(GraphicsWrapper g, int x, int y, int rowIndex, int[] colWidths,
			int rowHeight, CustomFont font) {
		this.drawButton(g, x, y, rowIndex, rowHeight);

		// radioButtonImage is assigned in drawButton, so it must run first. The text starts after
		// the image plus a 2 pixel gap.
		super.drawRow(g, x + radioButtonImage.getWidth() + 2, y, rowIndex, colWidths, rowHeight,
				font);
	}

	/**
	 * Draws selected or unselected button.
	 * 
	 * @param g
	 * @param x
	 * @param y
	 * @param rowIndex
	 * @param rowHeight
	 */
	protected void drawButton(GraphicsWrapper g, int x, int y, int rowIndex, int rowHeight) {
		if (this.isSelected(rowIndex)) {
			radioButtonImage = ImageUtil.getCacheImage("/res/icons/radio-checked.png");
		} else {
			radioButtonImage = ImageUtil.getCacheImage("/res/icons/radio-unchecked.png");
		}

		// Centres the button vertically. For example, rowHeight 20 and an image 12 high give an
		// offset of 4.
		int radioButtonY = y + ((rowHeight - radioButtonImage.getHeight()) / 2);

		g.drawImage(radioButtonImage, x + 1, radioButtonY, 20);

	}

	/*
	 * (non-Javadoc)
	 * @see com.welvavex.mobile.ui.ListWidget#widgetPointerReleased(int, int)
	 */
	public boolean widgetPointerReleased(int x, int y) {
		// Releases are ignored; selection happens on activation only.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.welvavex.mobile.ui.ListWidget#widgetPointerActivated(int, int)
	 */
	public boolean widgetPointerActivated(int x, int y) {
		boolean handled = false;

		int listIndex = getRowIndex(x, y);
		// getRowIndex gives a negative value for points outside the rows.
		if (listIndex > -1) {
			changeSelected(listIndex);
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
		if (keyCode == Keys.KEY_CODE_SELECT.keyCode) {
			// Uses changeSelected, which keeps originalSelected, so a select-key change shows in
			// isChanged.
			changeSelected(getSelectedIndex());
			Application.repaint();
			handled = true;
		}
		return handled;
	}

	/**
	 * setSelectionChangedListener will register a selection changed listener to recieve updates.
	 * 
	 * @param listener
	 * @param identifier
	 */
	public void setSelectionChangedListener(SelectionChangedListener listener, Object identifier) {
		this.selectionChangedListener = listener;
		this.selectionChangedIdentifier = identifier;
	}
}
