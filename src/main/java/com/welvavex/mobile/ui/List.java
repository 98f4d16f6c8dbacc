package com.welvavex.mobile.ui;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.font.CustomFont;
import com.welvavex.mobile.ui.widgets.ScrollContainer;
import com.welvavex.mobile.ui.widgets.ScrollableWidget;
import com.welvavex.mobile.util.ImageUtil;
import com.welvavex.mobile.util.TextUtil;

import java.util.Vector;

/**
 * Graphical list object for tabular data. A list consists of zero or more rows and one or more columns. Each row is identified by an object
 * (the row identifier) and each column has a title. Rows consist of multiple values, one per column. A row may hold fewer elements than there
 * are columns; missing elements are treated as empty cells.
 * <p>
 * If column widths cannot be filled completely by their contents, then the data is left-justified with blank space on the right. Column widths
 * are calculated from each column's data based on its type:
 * <ul>
 * <li>Text data has its width and height calculated using the specific drawing characteristics of the <code>Font</code>.</li>
 * <li>Image data has its width and height examined and taken into consideration.</li>
 * <li>Widget data has its width and height examined and taken into consideration.</li>
 * </ul>
 * If the header is shown, the column header's width is taken into account as well. The maximum value is used, limited by the available width.
 * <p>
 * Row heights will also vary. Following are the rules to calculate the row height:
 * <ul>
 * <li>All cell elements for a given row are inspected.</li>
 * <li>The rows height is set to the largest cell element's height plus the row padding.</li>
 * </ul>
 */
public class List extends ScrollContainer implements ScrollableWidget {

	// The default index for the case when nothing is selected.
	public static final int DEFAULT_UNSELECTED_INDEX = -1;

	// Default wrap behavior.
	public static boolean DEFAULT_WRAP_BEHAVIOR = true;

	public int bgColor = StyleSheet.ColorMenuBackground;
	public int skippedBgColor = StyleSheet.ColorMenuBackgroundSkipped;
	public int highlightBgColor = StyleSheet.ColorMenuBackgroundActive;
	public int headerBgColor = StyleSheet.ColorMenuHeader;
	public int headerBorderColor = StyleSheet.ColorMenuHeaderBorder;
	public CustomFont headerFont = StyleSheet.FontDefault;
	public CustomFont itemOnFont = StyleSheet.FontHighlight;
	public CustomFont itemOffFont = StyleSheet.FontDefault;
	public CustomFont itemSkippedFont = StyleSheet.FontDefault;
	public boolean listItemBorder = StyleSheet.BorderMenuItem;
	protected boolean center = false;
	public int borderColor = StyleSheet.ColorMenuBorder;
	protected int dragSpan = 2;
	protected int headerHeight = 0;
	protected int selectedIndex = DEFAULT_UNSELECTED_INDEX;
	protected int margin = StyleSheet.MarginMenu;
	protected int rowPad = StyleSheet.MarginMenuItem;
	protected int colPad = StyleSheet.MarginMenuItemCol;
	protected boolean allowInitialPaint = true;
	protected boolean allowBackgroundHighlight = true;

	protected boolean doLayout = true;

	private int width = 0;

	/**
	 * Scales image and text heights in getCellHeight; widget heights are used as painted.
	 */
	private double multiplier = Application.getPlatformProvider().getHeightMultiplier();
	protected boolean handleWrap = true;
	private boolean showHeader;

	/**
	 * Number of columns.
	 */
	protected int columnCount;

	// Column names.
	private String[] colName;

	// Column display priorities.
	protected int[] colPriority;

	//Row data.
	protected Vector rows;

	//Identifiers for rows.
	private Vector identifiers;

	/*row visibility. if a row has its visibility set to false, it will not be rendered, and will not be selectable.*/
	protected Vector visibility;
	/* TouchRegions for each list item */
	protected Vector itemRegions;
	private Vector selectionSkipped;

	/**
	 * Allow list to wrap around when you hit the bottom or top of the screen.
	 */
	protected boolean wrapCursor;

	/**
	 * Whether the item at selectedIndex is currently highlighted.
	 */
	private boolean selectedIndexIsHighlighted;

	/**
	 * Constructs a list.
	 * @param columns	Number of columns in the list.
	 * @param showHeader	Whether or not to display a header row.
	 */
	public List(int columns, boolean showHeader) {
		super(false, true);
		this.showHeader = showHeader;
		border = StyleSheet.BorderMenu;
		columnCount =  columns;
		colName = new String[columns];
		colPriority = new int[columns];
		// Default priorities follow column order, so the rightmost column takes the remaining
		// width.
		for (int i = 0; i < columns; i++) {
			colName[i] = "";
			colPriority[i] = i;
		}
		rows = new Vector();
		identifiers = new Vector();
		visibility = new Vector();
		itemRegions = new Vector();
		selectionSkipped = new Vector();
		wrapCursor = DEFAULT_WRAP_BEHAVIOR;
		// Computed only here. setShowHeader and initialize do not change it.
		if(showHeader)
			headerHeight = headerFont.getHeight() + rowPad*2;
	}

	/**
	 * Set the height multiplier applied to cell heights.
	 */
	public void setMultiplier(double multip) {
		// Affects heights measured after this call; paint does not lay out again until doLayout is
		// set or the width changes.
		this.multiplier = multip;
	}


	/**
	 * Returns the height of the header.
	 * @return the height of the header.
	 */
	public int getHeaderHeight(){
		return headerHeight;
	}

	/**
	 * Initializes this list. Reinitializes vectors and other data structures.
	 * @param columns	Number of columns in the list.
	 * @param showHeader	Whether or not to display a header row.
	 */
	protected void initialize(int columns, boolean showHeader) {
		// All five row vectors are rebuilt together so they stay the same length.
		colName = null;
		colPriority = null;
		rows = null;
		identifiers = null;
		visibility = null;
		itemRegions = null;
		selectionSkipped = null;
		this.showHeader = showHeader;
		bgColor = StyleSheet.ColorMenuBackground;
		skippedBgColor = StyleSheet.ColorMenuBackgroundSkipped;
		highlightBgColor = StyleSheet.ColorMenuBackgroundActive;
		headerBgColor = StyleSheet.ColorMenuHeader;
		headerBorderColor = StyleSheet.ColorMenuHeaderBorder;
		headerFont = StyleSheet.FontDefault;
		listItemBorder = StyleSheet.BorderMenuItem;
		borderColor = StyleSheet.ColorMenuBorder;
		dragSpan = 2;
		selectedIndex = DEFAULT_UNSELECTED_INDEX;
		margin = StyleSheet.MarginMenu;
		colPad = StyleSheet.MarginMenuItemCol;
		rowPad = StyleSheet.MarginMenuItem;
		doLayout = true;
		columnCount =  columns;
		colName = new String[columns];
		colPriority = new int[columns];
		for (int i = 0; i < columns; i++) {
			colName[i] = "";
			colPriority[i] = i;
		}
		rows = new Vector();
		identifiers = new Vector();
		visibility = new Vector();
		itemRegions = new Vector();
		selectionSkipped = new Vector();
		wrapCursor = DEFAULT_WRAP_BEHAVIOR;
		// Selection is reset to -1 above, so this recentres on offset 0.
		setupYOffset();
	}

	/**
	 * Adds a row to the list.
	 * @param row	The row data.
	 * @param identifier	An identifier for the row.
	 * @param visible	Visibility of the row. Visible will be displayed in the paint function.
	 * @param skipped Whether the row is skipped when moving the selection.
	 */
	public synchronized int append(Object[] row, Object identifier, boolean visible, boolean skipped) {
		// Selection is set only when the list is empty and autoSelect is on. A skipped first row
		// puts the index at 1, the index the next appended row will get.
		if (rows.size() == 0 && ConfigurationManager.autoSelect.get()){
			if(skipped)
				selectedIndex = 1;
			else
				selectedIndex = 0;
		}
		// rows, identifiers, visibility, itemRegions and selectionSkipped are parallel. Every add,
		// insert and remove must touch all five at the same index, or lookups by index will
		// mismatch.
		rows.addElement(row);
		identifiers.addElement(identifier);
		visibility.addElement(new Boolean(visible));
		itemRegions.addElement(new TouchRegion());
		selectionSkipped.addElement(new Boolean(skipped));
		return rows.size()-1;
	}

	/**
	 * Adds a row to the list.
	 * @param row	The row data.
	 * @param identifier	An identifier for the row.
	 * @param visible	Visibility of the row. Visible will be displayed in the paint function.
	 */
	public synchronized int append(Object[] row, Object identifier, boolean visible) {
		if (rows.size() == 0 && ConfigurationManager.autoSelect.get())
			selectedIndex = 0;
		rows.addElement(row);
		identifiers.addElement(identifier);
		visibility.addElement(new Boolean(visible));
		itemRegions.addElement(new TouchRegion());
		selectionSkipped.addElement(new Boolean(false));
		return rows.size()-1;
	}

	/**
	 * Adds a visible row to the list.
	 * @param row	The row data.
	 * @param identifier	An identifier for the row.
	 */
	public int append(Object[] row, Object identifier) {
		return append(row, identifier, true);
	}

	/**
	 * Adds a String item to the list with its identifier equal to itself. This is a convenience method to allow addition of items that do not
	 * really have identifiers.
	 * @param label	String to add to the list.
	 */
	public int append(String label) {
		return append(new Object[] { label }, label);
	}

	/**
	 * Add an item with given image and label.
	 * @param label Text label for the item.
	 * @param image Icon for the item.
	 */
	public int append(String label, ImageWrapper image) {
		return append(new Object[] { image, label }, label);
	}

	/**
	 * Add an item with given image and label. The image is taken from the image cache of <tt>ImageUtil</tt>.
	 * @param label Text label for the item.
	 * @param imagePath Path for the image to the item.
	 */
	public int append(String label, String imagePath) {
		return append(label, ImageUtil.getCacheImage(imagePath));
	}

	/**
	 * Rows shorter than columnCount read as null, which measures as 0 and is not drawn.
	 */
	protected Object getCell(int row, int col) {
		Object[] rowData = (Object[])rows.elementAt(row);
		return (rowData.length <= col) ? null : rowData[col];
	}

	protected int getCellWidth(int row, int col, CustomFont font, int max) {
		Object cell = getCell(row, col);
		return getCellWidth(cell, font, max);
	}

	/**
	 * PopupMenu is tested before Widget, so a PopupMenu is measured by its label text. A widget is
	 * measured by painting it into a NullGraphicsWrapper limited to max wide.
	 */
	protected int getCellWidth(Object cell, CustomFont font, int max) {
		return (cell == null) ? 0 :
				(cell instanceof ImageWrapper) ? ((ImageWrapper)cell).getWidth() :
				(cell instanceof PopupMenu) ? font.stringWidth(((PopupMenu)cell).getMenuLabel()) :
				(cell instanceof Widget) ? ((Widget)cell).paint(new NullGraphicsWrapper(),0,0,max,10000).getWidth() :
					font.stringWidth(cell.toString());
	}

	protected int getCellHeight(int row, int col, CustomFont font) {
		Object cell = getCell(row, col);
		return getCellHeight(cell, font);
	}

	/**
	 * Image and text heights are scaled by multiplier, widget heights are not. Example: font
	 * height 20 and multiplier 1.5 give 30.
	 */
	protected int getCellHeight(Object cell, CustomFont font) {
		return (cell == null) ? 0 :
			(cell instanceof ImageWrapper) ? (int)(((ImageWrapper)cell).getHeight() * multiplier) :
			(cell instanceof Widget) ? ((Widget)cell).paint(new NullGraphicsWrapper(), 0, 0, 10000, 10000).getHeight() :
			(int) (font.getHeight()*multiplier);
	}

	/**
	 * Find the height of the supplied rows.
	 * If row is negative (-1 for example), a height of 0 will be assumed.
	 * @param row	The row index.
	 * @return Height of row.
	 */
	public int getRowHeight(int row) {
		// Measured with itemOffFont whatever font the row is drawn with. Example: rowPad 3 and a
		// tallest cell of 20 give 26.
		if (row < 0) return 0;
		int max = 0;
		for (int i = 0; i < columnCount; i++)
			max = Math.max(max, getCellHeight(row, i, itemOffFont));
		return 2 * rowPad + max;
	}

	/**
	 * Get column width. Parses through the rows (only the selectable ones if <code>skipNonselectableItems</code> is set) and the header,
	 * then returns the max of the existing data, limited to <code>max</code>.
	 * @param col Column index.
	 * @param max 	Maximum allowable width for the column cell.
	 * @param skipNonselectableItems Whether rows that are not selectable are ignored.
	 * @return Width of the column.
	 */
	protected int getColumnWidth(int col, int max, boolean skipNonselectableItems) {
		int width = 0;
		// The header title is measured with headerFont, so a long title can widen the column up to
		// max.
		if (showHeader)
			width = getCellWidth(colName[col], headerFont, max);
		for (int i = 0; i < rows.size(); i++) {
			// Reduces to isSelectable(i) || !skipNonselectableItems. Cells are measured with
			// itemSkippedFont for every row.
			if ((isSelectable(i) || !skipNonselectableItems && !isSelectable(i))) {
				width = Math.max(width, getCellWidth(i, col, itemSkippedFont, max));
			}
		}
		return Math.min(width, max);
	}

	/**
	 * Get the height of the list.
	 * @return Height of the list.
	 */
	public int getListHeight() {
		int y = 0;
		if (showHeader) {
			// The extra 1 is the header border line; scrollPaint advances y by the same amount.
			// headerHeight from the constructor leaves it out.
			y += headerFont.getHeight() + rowPad*2 + 1;
		}
		for (int row = 0; row < rows.size(); row++) {
			if (isVisible(row)) {
				y += getRowHeight(row);
			}
		}
		return y;
	}

	/**
	 * Get Y offset. Looks up selected index, and checks if each item before it is visible. If the item is visible, then the row's height is
	 * added to <code>yPosition</code>. Half of the selected row's height is added at the end.
	 * 
	 * This method returns the Y offset and does not assign any value to class member of a Container.
	 * @return Y offset for the list.
	 * @see #getRowHeight(int)
	 */
	public int getYOffset() {
		// Sums the heights of visible rows above the selection, plus half the selected row.
		// Example: two visible rows of 26 above a selected row of 30 give 52 + 15 = 67. The
		// selected row's own visibility is not checked.
		int yPosition;
		if (selectedIndex == DEFAULT_UNSELECTED_INDEX)
			yPosition = 0;
		else {
			yPosition = 0;
			for(int i = 0; i < selectedIndex; i++) {
				if(((Boolean)visibility.elementAt(i)).booleanValue())
					yPosition += getRowHeight(i);
			}
			yPosition += getRowHeight(selectedIndex) / 2;
		}
		return yPosition;
	}

	/**
	 * Set up Y offset. This method utilizes getYOffset and keeps that position near the center of the view.
	 * @see #getYOffset()
	 */
	public void setupYOffset() {
		keepYPositionNearCenter(getYOffset());
	}

	/**
	 * The up key action method. Handles the iteration and determines selected index.
	 * @return True for an action to be done, false otherwise.
	 * @see com.welvavex.mobile.ui.Widget#upAction()
	 */
	public boolean upAction() {
		// If no rows, don't handle the input.
		if (rows.size() == 0 || !hasSelectableRow())
			return false;

		// There's the special case with default UNSELECTED ONLY when list has rows.
		if (selectedIndex == DEFAULT_UNSELECTED_INDEX) {
			// So, we set selectedIndex to be rows.size() for up to choose the last row.
			selectedIndex = rows.size();
		}

		// To avoid error when selectedIndex >= rows.size()
		int origIndex = selectedIndex;
		if(origIndex >= rows.size()) origIndex = 0;

		// The loop ends only on a row that is visible and not skipped, or by returning false.
		do {
			// There is another row before the selected row to select.
			selectedIndex--;

			// With handleWrap off, selectedIndex is -1 at this point, so the list is left
			// unselected.
			if (selectedIndex < 0) {	// if selectedIndex calculated was -1
				if (handleWrap) {
					// Without cursor wrap, the search resumes from the starting row and keeps
					// moving up from there.
					selectedIndex = (wrapCursor ? rows.size() - 1 : origIndex);
				} else {
					// don't process the input, because we reached the top of the list
					return false;
				}
			}
		} while ( !(((Boolean)visibility.elementAt(selectedIndex)).booleanValue()) ||
				((Boolean)selectionSkipped.elementAt(selectedIndex)).booleanValue()); //If row is not visible or it should be skipped, do again

		setupYOffset();
		return true;
	}

	/**
	 * The down key action method. Handles the iteration and determines the selected index.
	 * @return True if event needs to take place, false otherwise.
	 * @see com.welvavex.mobile.ui.Widget#downAction()
	 */
	public boolean downAction() {
		// If no rows, don't handle the input.
		if (rows.size() == 0 || !hasSelectableRow())
			return false;

		// From no selection, the first increment lands on row 0.
		int origIndex = selectedIndex;
		// To avoid error when selectedIndex >= rows.size()
		if(origIndex == DEFAULT_UNSELECTED_INDEX || origIndex >= rows.size()) origIndex = 0;

		do {
			selectedIndex++;

			// if selectedIndex calculated was == rows.size()
			if (selectedIndex >= rows.size()) {
				if (handleWrap) {
					selectedIndex = (wrapCursor ? 0 : origIndex);
				} else {
					// don't process the input, because we reached the bottom of the list
					selectedIndex = DEFAULT_UNSELECTED_INDEX;
					return false;
				}
			}
		} while ( !(((Boolean)visibility.elementAt(selectedIndex)).booleanValue()) ||
				((Boolean)selectionSkipped.elementAt(selectedIndex)).booleanValue()); //If row is not visible or it should be skipped, do again

		setupYOffset();
		return true;
	}

	/**
	 * Select visible item by number. Searches for and selects the visible item with the given one-based number.
	 * @param number one-based number of the visible item to select.
	 * @return True if number is valid, false otherwise.
	 */
	public boolean selectNumber(int number) {
		for (int i = 0; i < rows.size(); i++) {
			// number counts visible rows only, one-based; skipped rows are counted and can be
			// selected. Example: row 0 hidden, rows 1 and 2 visible: selectNumber(2) selects row
			// 2. A number of 0 or less never matches.
			if (((Boolean)visibility.elementAt(i)).booleanValue() && (--number == 0)) {
				selectedIndex = i;
				setupYOffset();
				return true;
			}
		}
		return false;
	}

	/**
	 * Set new priorities for the columns.
	 * @param colPriority The new column priorities.
	 */
	public void setColumnPriorities(int[] colPriority) {
		// The array is stored by reference, so later changes to it by the caller affect layout.
		this.colPriority = colPriority;
	}

	/**
	 * Set a column title for a given column index.
	 * @param column	The column index.
	 * @param title			The new title.
	 */
	public void setColumnTitle(int column, String title) {
		colName[column] = title;
	}

	/**
	 * Column widths for viewable list.
	 * @param viewWidth	Width of the view.
	 * @return An integer array containing column widths.
	 */
	protected int[] getColumnWidths(int viewWidth, boolean center, boolean skipNonselectableItems) {
		// Columns are sized in priority order, and each may use at most the width still left after
		// the columns before it. The last column in priority order takes all remaining width
		// unless center is set. Example: viewWidth 200, priorities {1,0}, column 1 content 80:
		// column 1 gets 80 and column 0 gets 120. colPriority must list each index
		// 0..columnCount-1 once.
		int[] colWidths = new int[columnCount];
		int widthLeft = viewWidth;
		for (int i = 0; i < columnCount; i++) {
			if (i < columnCount-1 || center) {
				colWidths[colPriority[i]] = getColumnWidth(colPriority[i], widthLeft, skipNonselectableItems);
			} else {
				colWidths[colPriority[i]] = widthLeft;
			}
			widthLeft -= colWidths[colPriority[i]];
		}
		return colWidths;
	}

	/**
	 * number and highlighted are dropped here. scrollPaint always calls this overload, so a
	 * subclass overriding it receives them.
	 */
	protected void drawRow(GraphicsWrapper g, int x, int y, int rowIndex, int[] colWidths, int rowHeight, CustomFont font, int number, boolean highlighted) {
		drawRow(g, x, y, rowIndex, colWidths, rowHeight, font);
	}

	/**
	 * Draw a row. Calculate the position for the row and then paint it.
	 * @param g	Graphics context.
	 * @param x	The x coordinate to draw the row.
	 * @param y	The y coordinate to draw the row.
	 * @param rowIndex The index of the row to draw.
	 * @param colWidths Widths of the columns.
	 * @param rowHeight Height of the row.
	 * @param font	Current font that the rows's data will be displayed with.
	 */
	protected void drawRow(GraphicsWrapper g, int x, int y, int rowIndex, int[] colWidths, int rowHeight, CustomFont font) {
		Object[] row = (Object[])rows.elementAt(rowIndex);
		drawRow(g, x, y, row, colWidths, rowHeight, font);
	}

	/**
	 * Draw a row. Calculate the position for the row and then paint it.
	 * @param g	Graphics context.
	 * @param x	The x coordinate to draw the row.
	 * @param y	The y coordinate to draw the row.
	 * @param row The row data.
	 * @param colWidths Widths of the columns.
	 * @param rowHeight Height of the row.
	 * @param font	Current font that the rows's data will be displayed with.
	 */
	protected void drawRow(GraphicsWrapper g, int x, int y, Object[] row, int[] colWidths, int rowHeight, CustomFont font) {
		int top = y;
		for (int col = 0; col < columnCount; col++) {
			int colWidth = colWidths[col];
			Object cell = null;
			if(row.length > col)
				cell = row[col];
			int height = getCellHeight(cell, font);
			// Centres the cell vertically. Example: rowHeight 26 and cell height 20 give top + 3.
			int i = top + (rowHeight/2 - height/2);
			if (cell != null) {
				drawCell(g, x, i, cell, colWidth, rowHeight, font);
			}
			// x advances even for empty cells, so later columns stay aligned with the header.
			x += colPad + colWidths[col];
		}
	}

	/**
	 * Draw a cell. Handles image, widget or popupmenu types; any other cell is drawn as text.
	 * @param g Graphics context.
	 * @param x X coordinate of the beginning.
	 * @param y Y coordinate of the beginning.
	 * @param cell Cell data.
	 * @param colWidth Width of the column to draw.
	 * @param rowHeight Height of the row.
	 * @param font Current font that the data will be drawn with.
	 */
	protected void drawCell(GraphicsWrapper g, int x, int y, Object cell, int colWidth, int rowHeight, CustomFont font) {
		if (cell instanceof ImageWrapper) {
			//Displays the icon in the content
			g.drawImage((ImageWrapper)cell, x, y, 20);
		} else if (cell instanceof Widget) {
			((Widget)cell).paint(g, x, y, colWidth, rowHeight);
		} else {
			String text;
			//Gets the text of the cell
			if (cell instanceof PopupMenu) 
				text = ((PopupMenu)cell).getMenuLabel();
			else
				text = cell.toString();

			//Draw the text 
			font.drawString(g, TextUtil.getStringThatFits(text, font, colWidth), x, y, 20);
			if (cell instanceof PopupMenu) {}
		}
	}
	/**
	 * get the selected index.
	 * @return	The selected index.
	 */
	public int getSelectedIndex()
	{
		return selectedIndex;
	}

	/**
	 * Retrieve the index of a particular identifier.
	 * @param identifier	Identifier to look for in the <code>identifiers</code> vector.
	 * @return	Index of the <code>identifier</code> or <b>-1</b> if not found.
	 */
	public int getIndexOfIndentifier(Object identifier) {
		return identifiers.indexOf(identifier);
	}

	/**
	 * Returns the identifier of the selected row.
	 * @return	The identifier.
	 */
	public Object getSelectedIdentifier() {
		// An empty list or no selection both give null.
		return (identifiers.size() > 0 && selectedIndex != DEFAULT_UNSELECTED_INDEX) ? identifiers.elementAt(selectedIndex) : null;
	}

	/**
	 * Returns the selected row.
	 * @return	The row data.
	 */
	public Object[] getSelectedItem() {
		return (selectedIndex != DEFAULT_UNSELECTED_INDEX) ? (Object[])rows.elementAt(selectedIndex) : null;
	}

	/**
	 * Returns a row item by its index.
	 * @param idx	Row index.
	 * @return	The row data.
	 */
	public Object[] getItem(int idx){
		return (Object[])rows.elementAt(idx);
	}

	/**
	 * Get the identifier associated with an item.
	 * @param idx	Row index.
	 * @return	The identifier.
	 */
	public Object getIdentifier(int idx){
		return identifiers.elementAt(idx);
	}

	/**
	 * Returns the touch region of an item.
	 * @param idx	Item index.
	 * @return	The touch region of the item.
	 */
	public TouchRegion getItemRegion(int idx) {
		return (TouchRegion)itemRegions.elementAt(idx);
	}

	/**
	 * Get the touch regions of all items.
	 * @return a vector of regions of the items.
	 */
	public Vector getRegions() {
		return itemRegions;
	}

	/**
	 * Returns the Item associated with this row identifier.
	 * @param identifier	The row identifier.
	 * @return	The row data.
	 */
	public Object getItemByIdentifier(Object identifier) {
		Object retVal = null;
		// Stops at the first match, since retVal stays non-null once a row is found.
		for (int i=0; i < identifiers.size() && retVal == null; i++) {
			if (identifiers.elementAt(i).equals(identifier)) {
				Object[] retVal1 = getItem(i);
				retVal =  retVal1;
			}
		}
		return retVal;
	}

	/**
	 * Remove all rows from our data structures.
	 */
	public void removeAll() {
		rows.removeAllElements();
		identifiers.removeAllElements();
		visibility.removeAllElements();
		itemRegions.removeAllElements();
		selectionSkipped.removeAllElements();
		// With no rows left, no index is valid, so the selection is cleared.
		selectedIndex = DEFAULT_UNSELECTED_INDEX;
	}

	/**
	 * Paint the current list on the graphics context. <br/>
	 * When a layout is pending or the width changed, the list is painted once and setupYOffset is called, so that the
	 * following paint uses the corrected offset.
	 * @see com.welvavex.mobile.ui.widgets.ScrollContainer#scrollPaint(com.welvavex.mobile.ui.GraphicsWrapper, int, int, int, int)
	 */
	public LayoutInfo paint(GraphicsWrapper g, int left, int top, int width, int height) {

		// Cleared on every paint; scrollPaint sets it again only if the selected row falls inside
		// the painted band.
		selectedIndexIsHighlighted = false;
		// When a layout is pending or the width changed, one pass is painted so sizes are known,
		// and the offset is recentred before the real pass.
		if (doLayout || this.width!=width) {
			super.paint(g, left, top, width, height);
			setupYOffset();
		}
		doLayout = false;
		this.width=width;
		return super.paint(g, left, top, width, height);
	}

	/**
	 * Override scrollPaint to handle logic such as column priorities and visibility.
	 * @param g	Graphic context to use.
	 * @param left	Left coordinate to start paint.
	 * @param top	Top coordinate to start paint.
	 * @param width Width to paint
	 * @param height Height to paint
	 */
	public LayoutInfo scrollPaint(GraphicsWrapper g, int left, int top, int width, int height) {
		// left most position of the item
		int x = left;
		x += margin;

		// vertical position
		int y = top;

		CustomFont font;

		// Paint headers.
		int[] colWidths = getColumnWidths(width - margin * 2 - colPad * columnCount, center, true);
		// Selectable rows use widths measured over selectable rows only, honouring center. Rows
		// that are not selectable use widths measured over all rows, with the last priority column
		// taking the rest. Example: width 240, margin 4, colPad 2, 3 columns gives 240 - 8 - 6 =
		// 226.
		int[] nonSelectableColWidths = getColumnWidths(width - margin * 2 - colPad * columnCount, false, false);
		if (showHeader) {
			int headerHeight = headerFont.getHeight() + 2 * rowPad;
			g.setColor(headerBgColor);
			g.fillRect(left, top, width, headerHeight);
			g.setColor(headerBorderColor);
			g.drawLine(left, top + headerHeight, left + width, top + headerHeight);
			// Header titles go through the same row drawing, so they line up with the
			// selectable-row column widths.
			drawRow(g, x, top+2, colName, colWidths, headerHeight, headerFont);
			y += headerHeight+1;
		}

		// One-based number of the visible row being painted.
		int number = 1;

		// Get the last visible row.
		int lastVisibleRow = rows.size()-1;
		// Stops at index 0 without testing it, so row 0 is the fallback when no later row is
		// visible. The result is used only to leave out the bottom border of the last row when the
		// list has a border.
		for (; lastVisibleRow > 0; lastVisibleRow--) {
			if (isVisible(lastVisibleRow)) { //If row visibility is set to true.
				break;
			}
		}

		// Paint the rows.
		for (int row = 0; row < rows.size(); row++) {
			if (isVisible(row)) { //If row visibility is set to true.
				int rowHeight = getRowHeight(row);
				// Rows partly inside the band are painted. Rows outside still advance y, so the
				// returned height covers the whole list.
				if (y >= top - rowHeight && y <= top + height) {
					if (selectedIndex == row)
						selectedIndexIsHighlighted = true;
					if (selectedIndex == row && allowBackgroundHighlight) {
						g.setColor(highlightBgColor);
						font = itemOnFont;
					} else if (!isSelectable(row)) {
						g.setColor(skippedBgColor);
						font = itemSkippedFont;
					} else {
						g.setColor(bgColor);
						font = itemOffFont;
					}
					g.fillRect(left, y, width, rowHeight);
					if (center) {
						int totalColWidth = 0;
						for (int i = 0; i < colWidths.length; i++)
							totalColWidth += colWidths[i];
						// Centring is recomputed per row from the selectable-row widths, and the
						// touch region below uses the shifted x.
						x = (width - totalColWidth)/2 + left - 2;
					}

					if (!isSelectable(row)) {
						drawRow(g, x, y, row, nonSelectableColWidths, rowHeight, font, number, selectedIndex == row);
					} else {
						drawRow(g, x, y, row, colWidths, rowHeight, font, number, selectedIndex == row);
					}

					// The border of the last visible row is drawn only when the list itself has no
					// border.
					if (listItemBorder && (border == 0 || row != lastVisibleRow)) {
						g.setColor(borderColor);
						g.drawLine(left, y + rowHeight - 1, x + width - margin, y + rowHeight - 1);
					}
					//Set region (touch on the regions)
					((TouchRegion)itemRegions.elementAt(row)).setX(x);
					((TouchRegion)itemRegions.elementAt(row)).setY(y);
					((TouchRegion)itemRegions.elementAt(row)).setRegionWidth(width);
					((TouchRegion)itemRegions.elementAt(row)).setRegionHeight(rowHeight);
				}
				y += rowHeight;
				number++;
			} else {
				((TouchRegion)itemRegions.elementAt(row)).clearRegion();
			}
		}
		// The height is that of all visible rows plus the header, including rows scrolled out of
		// view.
		return new LayoutInfo(top, left, width, y - top);
	}

	/**
	 * Row padding for vertical spacing amount between rows.
	 * @param pad Vertical spacing.
	 */
	public void setRowPadding(int pad){
		rowPad = pad;
	}

	/**
	 * Column padding for horizontal spacing amount between columns. This method is same
	 * as <code>setColumnPaddind</code> but properly spelled.
	 * @param pad	Horizontal spacing number between columns.
	 * @see #setColumnPaddind(int)
	 */
	public void setColumnPadding(int pad){
		colPad = pad;
	}

	/**
	 * Column padding for horizontal spacing amount between columns. This method is same
	 * as <code>setColumnPadding</code> but miss-spelled.
	 * @param pad	Horizontal spacing number between columns.
	 * @see #setColumnPadding(int)
	 */
	public void setColumnPaddind(int pad){
		colPad = pad;
	}

	/**
	 * Set menu margin. List margin off the left or right side of the view.
	 * @param margin The margin.
	 */
	public void setMargin(int margin) {
		this.margin = margin;
	}

	/**
	 * True to center. Centers the rendering.
	 * @param center True to center, false otherwise.
	 */
	public void centerItems(boolean center) {
		this.center = center;
	}

	/**
	 * Get the number of rows in the list. Does not check visibility.
	 * @return Number of rows.
	 */
	public int getSize() {
		return rows.size();
	}

	/**
	 * Get the count of rows that are visible.
	 * @return The visible rows.
	 */
	public int getVisibleSize() {
		int result = 0;
		for (int i = 0; i < rows.size(); i++) {
			if (((Boolean)visibility.elementAt(i)).booleanValue()) {
				result++;
			}
		}
		return result;
	}

	/**
	 * Returns the rows of the list.
	 * @return	Row data.
	 */
	public Vector getRows() {
		return rows;
	}

	/**
	 * Returns the specific element of a row.
	 * @param row	The row index.
	 * @param col	The column index.
	 * @return	The element data.
	 */
	public Object getValue(int row, int col) {
		// Unlike getCell, a column past the end of a short row throws here.
		return ((Object[])rows.elementAt(row))[col];
	}

	/**
	 * Inserting a Row into list at specified index location.
	 * 
	 * @param int index - position to Insert new value
	 * @param Object[] row - Object statement to be Inserting
	 * @param Object identifier - Object statement identifier to be Inserting
	 * @param boolean visible - is visible after inserting
	 * @param boolean skipped - is not selectable after inserting, If yes true other wise false
	 */
	public void insert(int index, Object[] row, Object identifier, boolean visible, boolean skipped){
		// Inserts with skipped false, then overwrites that flag at the same index.
		insert(index, row, identifier, visible);
		selectionSkipped.setElementAt(new Boolean(skipped), index);
	}

	/**
	 * Inserting Row into list at specified index location
	 * 
	 * @param int index - position to Insert new value
	 * @param Object[] row - Object statement to be Inserting
	 * @param Object identifier - Object statement identifier to be Inserting
	 * @param boolean visible - is visible after inserting
	 */
	public void insert(int index, Object[] row, Object identifier, boolean visible){
		rows.insertElementAt(row, index);
		identifiers.insertElementAt(identifier, index);
		visibility.insertElementAt(new Boolean(visible), index);
		itemRegions.insertElementAt(new TouchRegion(), index);
		selectionSkipped.insertElementAt(new Boolean(false), index);
	}

	/**
	 * Inserting Row into list at specified index location
	 * 
	 * @param int index - position to Insert new value
	 * @param Object[] row -  Object statement to be Inserting
	 * @param Object identifier - Object statement identifier to be Inserting
	 */
	public void insert(int index, Object[] row, Object identifier){
		insert(index, row, identifier, true);
	}
	/**
    * Remove(delete) the item at the specified position
    * @param int index Specify the index of item need to be deleted
	 */
	public void remove(int index)
	{
		rows.removeElementAt(index);
		identifiers.removeElementAt(index);
		visibility.removeElementAt(index);
		itemRegions.removeElementAt(index);
		selectionSkipped.removeElementAt(index);
		if (selectedIndex >= rows.size())
			selectedIndex = rows.size() - 1;
	}

	/**
	 * Tests if the specified object is a row identifier in this list.
	 * @param identifier possible identifier.
	 * @return true if and only if the specified object is a row identifier in this list.
	 */
	public boolean contains(Object identifier) {
		return identifiers.contains(identifier);
	}


	/**
	 * Sets the selectedIndex of the list. Note that this is not the identifier of the object but the index.
	 * @param elementNum index of the element to select.
	 */
	public void setSelectedIndex(int elementNum)
	{
		selectedIndex = elementNum;
	}

	private boolean hasSelectableRow() {
		for (int i = 0; i < rows.size(); i++)
			if (isVisible(i) && isSelectable(i))
				return true;
		return false;
	}

	protected void fixSelectedIndex() {
		// If the selected index is no longer visible, then select something visible and selectable.
		if (selectedIndex != DEFAULT_UNSELECTED_INDEX && (!isVisible(selectedIndex) || !isSelectable(selectedIndex))) {
			// The nearest usable row above is preferred, then the nearest below. If none is
			// visible and selectable, the selection is left as it was.
			for (int i = selectedIndex - 1; i >= 0; i--) 
				if (isVisible(i) && isSelectable(i)) {
					setSelectedIndex(i);
					return;
				}

			for (int i = selectedIndex + 1; i < rows.size(); i++) 
				if (isVisible(i) && isSelectable(i)) {
					setSelectedIndex(i);
					return;
				}
		}
	}

	/**
	 * Set the content of every column of a row at a specified index
	 * 
	 * @param int rowIdx - position to change the row content
	 * @param Object rowContent - object statement to replace the content in the row
	 */
	public void setRowContents(int rowIdx, Object[] rowContent) {    	
		rows.setElementAt(rowContent, rowIdx);
	}
	/**
	 * Set this line's visibility
	 * @param index - zero-based index into the row for which we must set the visibility
	 * @param visible  - visibility for the specified line
	 */
	public void setVisible(int index, boolean visible) {
		visibility.setElementAt(new Boolean(visible), index);
	}

	/**
	 * Return this line's visibility
	 * @param index - zero-based index into the row for which we must get the visibility
	 */
	public boolean isVisible(int index) {
		return ((Boolean)visibility.elementAt(index)).booleanValue();
	}

	/**
	 * Is the row harnessed by this index selectable?
	 * @param index Row index.
	 * @return True or false.
	 */
	public boolean isSelectable(int index) {
		// selectionSkipped holds the inverse: true means the row cannot be selected.
		return !((Boolean)selectionSkipped.elementAt(index)).booleanValue();
	}

	/**
	 * Can use select the row harnessed by this index? 
	 * @param index Row index.
	 * @param selectable True or False.
	 */
	public void setSelectable(int index, boolean selectable) {
		// Stored inverted, to match selectionSkipped.
		selectionSkipped.setElementAt(new Boolean(!selectable), index);
	}

	/**
	 * Returns the height of the selected row in the list.
	 * @return the height of the row or -1 if list is empty and nothing is selected
	 */
	public int getSelectedRowHeight() {
		// Returns -1 only when the list is empty and unselected. With rows but no selection,
		// getRowHeight(-1) gives 0.
		return (rows.size() == 0 && selectedIndex == DEFAULT_UNSELECTED_INDEX) ? -1 : getRowHeight(selectedIndex);
	}

	/**
	 * Set show header
	 * @param showHeader Whether or not to display a header row.
	 */
	public void setShowHeader(boolean showHeader){
		this.showHeader = showHeader;
	}

	public boolean scrollPointerActivated(int x, int y) {
		// The list does not consume pointer input; false leaves it to other handlers.
		return false;
	}

	/**
	 * @see com.welvavex.mobile.ui.widgets.ScrollContainer#scrollPointerDragged(int, int)
	 */
	public boolean scrollPointerDragged(int x, int y) {
		return false;
	}

	public boolean scrollPointerPressed(int x, int y) {
		return false;
	}

	public boolean scrollPointerReleased(int x, int y) {
		return false;
	}

	/**
	 * Set whether the list handles moving past its first or last row. If not, such a move is not processed.
	 * 
	 * @param handleWrap Handle moving past the ends of the list.
	 */
	public void setHandleWrap(boolean handleWrap) {
		this.handleWrap = handleWrap;
	}

	/**
	 * Set whether list will allow wrapping to top and bottom.
	 * 
	 * @param wrapCursor true, if list wraps. 
	 * false, if cursor stops at the ends of the list.
	 */
	public void setWrapCursor(boolean wrapCursor) {
		this.wrapCursor = wrapCursor;
	}

	/**
	 * Query whether or not the item at the selected index is highlighted.
	 * 
	 * @return True if the item at the selected index is highlighted.
	 */
	public boolean isSelectedIndexHighlighted() {
		return selectedIndexIsHighlighted;
	}

}
