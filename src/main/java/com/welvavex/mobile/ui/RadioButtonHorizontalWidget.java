package com.welvavex.mobile.ui;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.keys.Keys;
import com.welvavex.mobile.ui.font.CustomFont;
import com.welvavex.mobile.util.ImageUtil;

/**
 * list widget that allows only one selection for a horizontal list
 */
public class RadioButtonHorizontalWidget extends RadioButtonWidget {

	/**
	 * The radio image width plus a 4 pixel gap, added to every item's width in scrollPaint.
	 */
	private int radioButtonColWidth;

	/**
	 * RadioButtonHorizontalWidget constructor
	 * 
	 * @param columns
	 *            number.
	 * @param showHeading
	 */
	public RadioButtonHorizontalWidget(int columns, boolean showHeading) {
		super(columns, showHeading);
		// Measured from the checked image only, so the unchecked image is expected to be no wider.
		this.radioButtonColWidth = ImageUtil.getCacheImage("/res/icons/radio-checked.png")
				.getWidth() + 4;
		listItemBorder = false;
		setRowPadding(StyleSheet.PaddingTextBox);
		setMargin(StyleSheet.MarginTextBox);
	}

	/*
	 * (non-Javadoc)
	 * @see com.welvavex.mobile.ui.ListWidget#getListHeight()
	 */
	public int getListHeight() {
		// All items sit on one line, so the height is that of the tallest visible row. The result
		// is 0 when no row is visible.
		int max = 0;
		for (int row = 0; row < rows.size(); row++) {
			if (isVisible(row)) {
				max = Math.max(max, getRowHeight(row));
			}
		}
		return max;
	}

	/*
	 * (non-Javadoc)
	 * @see com.welvavex.mobile.ui.ListWidget#getYOffset()
	 */
	public int getYOffset() { // align list to centre
		// For example, margin 2 and a list height of 20 give an offset of 12.
		return margin + getListHeight() / 2;
	}

	/*
	 * (non-Javadoc)
	 * @see com.welvavex.mobile.ui.ListWidget#getColumnWidths(int)
	 */
	protected int[] getColumnWidths(int viewWidth) {
		int[] colWidths = new int[columnCount];
		int widthLeft = viewWidth;
		for (int i = 0; i < columnCount; i++) {
			// Columns are sized in priority order, and each is offered only the width still left.
			// With viewWidth 100, if the first column takes 60, the next is offered 40.
			colWidths[colPriority[i]] = getColumnWidth(colPriority[i], widthLeft, false);
			widthLeft -= colWidths[colPriority[i]];
		}
		return colWidths;
	}

	/* (non-Javadoc)
	 * @see com.welvavex.mobile.ui.ListWidget#scrollPaint(com.welvavex.mobile.ui.GraphicsWrapper, int, int, int, int)
	 * does not scroll yet
	 */
	public LayoutInfo scrollPaint(GraphicsWrapper g, int left, int top, int width, int height) {
		int x = left + margin;
		int y = top + margin;

		int[] colWidths = getColumnWidths(width - margin * 2);
		int totalColWidth = 0;
		for (int i = 0; i < columnCount; i++) {
			totalColWidth += colWidths[i];
		}
		totalColWidth += radioButtonColWidth;

		int rowHeight = getListHeight();
		// A null g means measure only. Sizes and the returned layout are still computed, but
		// nothing is drawn and no touch region is moved.
		if (g != null) {
			g.setColor(this.bgColor);
			g.fillRect(left, top, width, (margin * 2) + rowHeight);
		}
		int number = 1;
		for (int row = 0; row < rows.size(); row++) {
			// only show visible elements as determined by base class
			if (isVisible(row)) {
				// draw the row when asked for a graphics object to draw one, other wise, just calc
				// sizes (g == null)
				if (g != null) {
					CustomFont font;
					if (selectedIndex == row) {
						g.setColor(this.highlightBgColor);
						g.fillRect(x, y, totalColWidth, rowHeight);
						font = itemOnFont;
					} else {
						font = itemOffFont;
					}
					// will draw the radio button image and text
					this.drawRow(g, x, y, row, colWidths, rowHeight, font, number, selectedIndex == row);
					((TouchRegion)this.itemRegions.elementAt(row)).setX(x);
					((TouchRegion)this.itemRegions.elementAt(row)).setY(y);
					((TouchRegion)this.itemRegions.elementAt(row)).setRegionWidth(totalColWidth);
					((TouchRegion)this.itemRegions.elementAt(row)).setRegionHeight(rowHeight);
				}
				// actually calculate the size of the item so things get placed next to each other
				x += totalColWidth;
				//put a divider after each item
				if (this.listItemBorder) {
					// listItemBorder is cleared in the constructor, so no divider is drawn unless
					// it is set again.
					g.setColor(this.borderColor);
					g.drawLine(x, y, x,	y + rowHeight);
				}
				// A 4 pixel gap after every visible item, including the last, so the returned
				// width covers it.
				x += 4;
				number++;
			} else {
				// just don't listen for touches
				((TouchRegion)this.itemRegions.elementAt(row)).clearRegion();
			}
		}
		// return the width and the height of all the elements drawn horizontally
		int i = x - left;
		x = margin;
		// Width runs from left to past the last gap. Height is a margin on each side plus
		// rowHeight; for example, margin 2 and rowHeight 20 give 24.
		return new LayoutInfo(top, left, i , x * 2 + rowHeight);
	}

	/* (non-Javadoc)
	 * @see com.welvavex.mobile.ui.Widget#widgetKeyPressed(int)
	 */
	public boolean widgetKeyPressed(int keyCode) {
		boolean handled;
		if (keyCode == Keys.KEY_CODE_UP.keyCode || keyCode == Keys.KEY_CODE_DOWN.keyCode) {
			// The first up or down key enters the list at item 0. The next one clears the
			// selection and reports the key unhandled.
			if (selectedIndex == -1) { // select first row on the first up or down key
				selectedIndex = 0;
				setupYOffset();
				handled = true;
			} else {
				selectedIndex = -1;
				handled = false;
			}
		} else if (keyCode == Keys.KEY_CODE_LEFT.keyCode) {
			// Items lie side by side, so left and right drive the base class's up and down
			// movement.
			handled = upAction();
		} else if (keyCode == Keys.KEY_CODE_RIGHT.keyCode) {
			handled = downAction();
		} else {
			handled = super.widgetKeyPressed(keyCode);
		}
		if (handled) {
			Application.repaint();
		}
		return handled;
	}

	/**
	 * repeat the key pressed event.
	 * 
	 * @return true if the event was handled, otherwise false
	 */
	public boolean widgetKeyRepeated(int keyCode) {
		// Held keys behave exactly like repeated presses.
		return this.widgetKeyPressed(keyCode);
	}
}
