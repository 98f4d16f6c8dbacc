/*
 * Keeps tree rows in one flat Vector and paints them top to bottom inside a scroll container. A
 * FolderItem places its children in that same Vector right after itself and shows or hides them by
 * toggling their visibility. Indentation comes from how many parents a row has. Selection is an
 * index into the rows that keys and pointer events move, skipping hidden or unselectable rows, and
 * changing it recentres the scroll on the selected row unless asked not to. Each painted row
 * records its touch region, and the pointer handlers test against it.
 */
package com.welvavex.mobile.ui;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.keys.Keys;
import com.welvavex.mobile.ui.font.CustomFont;
import com.welvavex.mobile.ui.font.FontManager;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.ui.widgets.ScrollContainer;
import com.welvavex.mobile.ui.widgets.ScrollableWidget;
import com.welvavex.mobile.util.TextUtil;

import java.io.IOException;
import java.util.Vector;

public class TreeView extends ScrollContainer implements ScrollableWidget {
	public static boolean DEFAULT_WRAP_BEHAVIOR = true;
	public static final int DEFAULT_UNSELECTED_INDEX = -1;
	
	
	public int bgColor = StyleSheet.ColorBackground;
	public int highlightBgColor = StyleSheet.ColorMenuBackgroundActive;
	public int headerBgColor = StyleSheet.ColorMenuHeader;
	public int headerBorderColor = StyleSheet.ColorMenuHeaderBorder;
	public CustomFont itemOnFont = StyleSheet.FontHighlight;
	/**
	 * Bold variants take their size from the matching normal font; the highlighted one keeps
	 * itemOnFont's colour, while the unhighlighted one uses the stylesheet's default font colour.
	 */
	public CustomFont itemOnBoldFont = FontManager.getFont(64, 1, itemOnFont.getSize(), itemOnFont.getColor());
	public CustomFont itemOffFont = StyleSheet.FontDefault;
	public CustomFont itemOffBoldFont = FontManager.getFont(64, 1, itemOffFont.getSize(), StyleSheet.ColorFontDefault);
	public boolean listItemBorder = StyleSheet.BorderMenuItem;
	public int borderColor = StyleSheet.ColorMenuBorder;
	
	protected String emptyMessage;
	
	//Starts unselected so that nothing appears selected in the tree view.
	//On devices without touch support the first row is selected when painted.
	protected int  selectedIndex = DEFAULT_UNSELECTED_INDEX;
	protected int  margin = StyleSheet.MarginMenu;
	protected int  colPad = StyleSheet.MarginMenuItemCol;           //padding between columns
	protected boolean doLayout = true;
	/**
	 * Width used at the last paint; a different width on the next paint forces the layout pass
	 * again.
	 */
	private int width = 0;
	private double multiplier = Application.getPlatformProvider().getHeightMultiplier();
	
	protected Vector rows;
	/**
	 * When true, moving past the last row goes to the first row, and moving before the first row
	 * goes to the last.
	 */
	protected boolean wrapCursor;
	protected int rowPad;            //padding around row; height = rowPad + itemFont.getHeight + rowPad
	protected boolean pureTouchScreenHandset;

	public TreeView() {
		super(false, true);
		border = StyleSheet.BorderMenu;
		
		rows       = new Vector();
		wrapCursor = DEFAULT_WRAP_BEHAVIOR;
		
		// Touch devices get larger row padding (15 instead of 3), which makes each row taller by
		// 24 pixels in total.
		if (Application.getPlatformProvider().supportsTouchEvents()) {
			rowPad = 15;
		} else {
			rowPad = 3;
		}
		pureTouchScreenHandset = ConfigurationManager.getPureTouchHandset();
	}

	public void setMultiplier(double multip)
	{
		multiplier = multip;
	}
	
	protected void initialize(int columns, boolean showHeader) {
		
		//help gc
		rows = null;
		
		bgColor          = StyleSheet.ColorBackground;
		highlightBgColor = StyleSheet.ColorMenuBackgroundActive;
		itemOnFont       = StyleSheet.FontHighlight;
		itemOffFont      = StyleSheet.FontDefault;
		listItemBorder   = StyleSheet.BorderMenuItem;
		borderColor      = StyleSheet.ColorMenuBorder;

		
		selectedIndex    = DEFAULT_UNSELECTED_INDEX;
		margin           = StyleSheet.MarginMenu;
		colPad           = StyleSheet.MarginMenuItemCol;
		
		if (Application.getPlatformProvider().supportsTouchEvents()) {
			rowPad = 15;
		} else {
			rowPad = 3;
		}
		doLayout = true;
		
		rows = new Vector();
		wrapCursor = DEFAULT_WRAP_BEHAVIOR;
        setupYOffset();
	}
	
	public void append(ListItem item) {
        rows.addElement(item);
	}
	
	/**
	 * Hidden rows report zero height, so collapsed folder children take no space in the list
	 * height or the scroll offset.
	 */
	public int getRowHeight(int rowIdx) {
		ListItem row = ((ListItem)rows.elementAt(rowIdx));
		return (row.isVisible()?row.getHeight():0);
	}
	
	public int getListHeight() {
		
		// The margin is counted above and below the rows.
		int height = margin * 2;
		for (int rowIdx = 0; rowIdx < rows.size(); rowIdx++) {
			height += getRowHeight(rowIdx);
		}
		return height;
	}	
	
	/**
	 * Returns whatever the selected row's select() returns; a plain ListItem gives false and a
	 * FolderItem gives true, and it is false when nothing is selected.
	 */
	public boolean itemSelected() {
		ListItem selectedItem = getSelectedItem();
		if (selectedItem != null) {
			return selectedItem.select();
		}
		return false;
	}
	
	/**
	 * Computes the pixel y of the selected row's middle and centres the view there. For example,
	 * with row heights 30, 30 and 40 and row 2 selected, the position is 30+30+40/2 = 80. With no
	 * valid selection it centres at 0.
	 */
	private void setupYOffset() {
		
		int yPosition = 0;
		if (selectedIndex >= 0 && selectedIndex < rows.size()) {
			
			for (int i=0;i<selectedIndex;i++) {
				yPosition += getRowHeight(i);
			}
			yPosition += getRowHeight(selectedIndex)/2;
		}
		
		centerAtYPosition(yPosition);
	}

	
	
	public int indexOf(ListItem listItem) {
		return rows.indexOf(listItem);
	}
	/**
	 * @return false if the list is empty, otherwise true
	 */
	@Override
	public boolean upAction()
	{
		return moveSelection(-1);
	}
	
	/**
	 * @return false if the list is empty, otherwise true
	 */	
	@Override
	public boolean downAction()
	{
		return moveSelection(1);
	}
	
	/**
	 * Moves the selection to the next visible, selectable row in the given direction.
	 * @return false if the list is empty, otherwise true
	 */
	private boolean moveSelection(int direction)
	{
		// Only single steps are supported; any other value fails at once rather than skipping
		// rows.
		if ((direction != 1) && (direction != -1))
			throw new IllegalArgumentException("Only 1 and -1 are allowed as inputs to the TreeView.moveSelection method.");
		
		if (rows.size() == 0)
		{
			return false;
		}
		int newIndex = selectedIndex;
		int checked = 0;
		boolean keepLooking = true;
		// Advances one row per pass and wraps the index when wrapCursor is set. Once a visible,
		// selectable row is found, the next pass commits it through setSelectedIndex. Example:
		// with 3 rows, selection at 2, direction 1, row 0 hidden and row 1 selectable, the index
		// goes 3 to 0 (wrapped), then to 1, which is found and selected. If no row qualifies,
		// checked reaches rows.size(), or the index returns to the start, and the selection stays
		// as it was.
		do
		{
			if (!keepLooking)
			{
				setSelectedIndex(newIndex);
				return true;
			}
			newIndex += direction;
			if (wrapCursor)
			{
				if (newIndex >= rows.size()){
					newIndex = 0;
				}else if (newIndex < 0){
					newIndex = rows.size() - 1;
				}
			}
			else if (newIndex < 0 || newIndex >= rows.size())
			{
				//here means we're at a boundary and can't move the selection any more
				return true;
			}
			ListItem listItem = (ListItem)rows.elementAt(newIndex);
			if (listItem.isVisible() && 
					listItem.isSelectable())
			{
				//this is now valid, we're good
				keepLooking = false;
			}
		} while (newIndex != selectedIndex && (!keepLooking || ++checked < rows.size()));
		return true;
	}
	
	
	
	public ListItem getSelectedItem() {
		if (selectedIndex >= 0 && selectedIndex < rows.size()) {
		    return (ListItem) rows.elementAt(selectedIndex);
		}
		return null;
	}
	
	public ListItem getItemAt(int index) {
		if(index >= 0 && index < rows.size()) {
			return (ListItem) rows.elementAt(index);
		}
		return null;
	}
	
	public int getSelectedIndex() {
		if (selectedIndex < 0 || selectedIndex >= rows.size()) {
			return -1;
		}
		return selectedIndex;
	}
	
	public void removeAll() {
		rows.removeAllElements();		
	}
	
	/**
     * Paint the TreeView.
	 */
	@Override
	public LayoutInfo paint(GraphicsWrapper g, int left, int top, int width, int height) {
		
		// On the first paint after initialize or after a width change, one extra paint pass runs
		// before the scroll offset is recomputed. The paint that is returned then runs with the
		// offset in place.
		if (doLayout || this.width != width) {
			super.paint(g, left, top, width, height);
			this.setupYOffset();
		}
		
		doLayout = false;
		this.width = width;
		return super.paint(g, left, top, width, height);
	}

	/**
     * Paint the TreeView within a ScrollContainer
	 */
	@Override
	public LayoutInfo scrollPaint(GraphicsWrapper g, int left, int top, int width, int height) {
		
		int x = left + margin;
		int y = top;
		g.setColor(bgColor);
		g.fillRect( left, top, width, height );
		
		// On devices without touch, row 0 is selected on the first paint. This goes through
		// setSelectedIndex, so the scroll offset is recomputed during painting.
		if (selectedIndex == DEFAULT_UNSELECTED_INDEX && !Application.getPlatformProvider().supportsTouchEvents()) {
			setSelectedIndex(0);
		}
		
        for (int rowIdx = 0; rowIdx < rows.size(); rowIdx++) {
        	
        	/* Paint row */
        	ListItem row = ((ListItem)rows.elementAt(rowIdx));
         
        	if (row.isVisible()) {
	            // The height of -1 is passed straight to the row; each row works out its own
	            // height and returns it in its LayoutInfo.
	            LayoutInfo rowLayout = row.paint(g, x, y, width, -1);
	            y += rowLayout.getHeight();
	            
	            if (listItemBorder) {
	            	/* Paint border */
	            	g.setColor(borderColor);
	            	// The separator spans from the list's left edge, undoing the margin added to
	            	// x, across the full width.
	            	g.drawLine((x - margin), y, (x + width), y);
	            }
        	}
        }
        // The empty message appears only when there are no rows at all, not when every row is
        // hidden.
        if (rows.size() == 0 && emptyMessage != null ) {
			TextUtil.writeTextSafely(g, x, y+margin, width, height, itemOffFont, emptyMessage);
        }

        // x is reused here to hold the total painted height, which is the distance y moved from
        // top.
        x = y - top;
        return new LayoutInfo(top, left, width, x);
	}
	
	public void setRowPadding(int pad) {
		rowPad = pad;
	}
	
	public void setColumnPadding(int pad) {
		colPad = pad;
	}
	
	public void setMargin(int margin) {
		this.margin = margin;
	}
	
	public int getSize() {
		return rows.size();
	}
	
	public Vector getRows() {
		return rows;
	}
	
	public void insert(ListItem item, int index) {
		rows.insertElementAt(item, index);
	}
	
	public void remove(ListItem item) {
		rows.removeElement(item);
	}
	
	public void removeItemAt(int index) {
		rows.removeElementAt(index);
	}
	
	public boolean contains(ListItem item) {
		return rows.contains(item);
	}
	
	public void setSelectedIndex(int selectedIndex) {
		setSelectedIndex(selectedIndex, false);
	}
	
	/**
	 * Clears the old row's selected flag before setting the new index, so at most one row through
	 * this path is flagged selected. Passing true skips recentring the scroll.
	 */
	public void setSelectedIndex(int selectedIndex, boolean supressScrollAdjustment) {
		ListItem item = getSelectedItem();
		if (item != null) {
			item.setSelected(false);
		}
		this.selectedIndex = selectedIndex;
		item = getSelectedItem();
		if (item != null) {
			item.setSelected(true);
		}
		
		if (!supressScrollAdjustment) {
			setupYOffset();
		}
	}
	
	
	public void setRowContents(int rowIdx, Object []rowContent) {
		
		rows.setElementAt(rowContent,rowIdx);
	}
	
	
	
	public class ListItem {
		protected ImageWrapper img = null;
	    protected String text = null;
	    private boolean visible = true;
	    private boolean selectable = true;
	    private boolean selected = false;
	    private boolean bold = false;
	    private ListItem parent = null;
	    private String imagePath;
	    public TouchRegion region = new TouchRegion(true);
		
		
		public ListItem(String imagePath, String text) {
			this.text = text;
			this.imagePath = imagePath;
		}
		
		private void setParent(ListItem listItem) {
			parent = listItem;
		}
		
		/**
		 * Row height is the highlighted font's height plus padding above and below, or the image
		 * height plus the same padding if that is larger. For example, a 16 px font with rowPad 3
		 * gives 22, and a 24 px image raises it to 30.
		 */
		public int getHeight() {
			
			int fontHeight = itemOnFont.getHeight() + (rowPad * 2);
			int imageHeight;
			int height = fontHeight;
			
			// The image is loaded on first use. A failed load is ignored and leaves img null, so
			// the load is tried again on the next call.
			if (img == null && imagePath != null) { 
				try {
					img = Application.getPlatformProvider().createImage(imagePath);
				} catch (IOException e) {}
			}	
			if (img != null) {
				imageHeight = img.getHeight() + (rowPad * 2);
				height = Math.max(fontHeight, imageHeight);
			}

			return height;
		}
		
		public boolean isVisible() {
			return visible;
		}
		
		public void setVisible(boolean visible) {
			this.visible = visible;
			// Hidden rows also stop responding to touch through their region.
			region.setSensitivity(isVisible());
		}
		
		public boolean isSelectable() {
			return selectable;
		}
		
		public void setBold(boolean bold) {
			this.bold = bold;
		}
		
		public boolean isBold() {
			return bold;
		}
		
		public LayoutInfo paint(GraphicsWrapper g, int x, int y, int width, int height) {
			int currentX = x;
			int currentY = y;
			currentY += rowPad;
			int depth = 0;
			ListItem tmp = this;
			
			

			//The row is padded on the top and bottom (2 * rowPad), and is
			//the font height or the image height, whichever is bigger
			int rowHeight =  (2 * rowPad) + itemOffFont.getHeight();
        
			if (img != null)
			{
				rowHeight = Math.max(rowHeight, (2 * rowPad) + img.getHeight());
			}

			LayoutInfo rowLayout = new LayoutInfo(y, x, width, rowHeight);
			
			if (isSelected()) {
				
				
				
				g.setColor(highlightBgColor );
				g.fillRect(rowLayout.getLeft(), rowLayout.getTop(), rowLayout.getWidth(), rowLayout.getHeight());
			}
	        
			// Get "depth" of drawing location so the tree is rendered correctly
			while (tmp.parent != null) {
				depth++;
				tmp = tmp.parent;
			}
	
			currentX+=rowPad;
			currentX += (depth*25);
			
			if (img == null && imagePath != null) { 
				try {
					img = Application.getPlatformProvider().createImage(imagePath);
				} catch (IOException e) {}
			}
			if (img != null) {
				// The image is centred vertically in the row.
				int imgY = y + ((rowHeight - img.getHeight())/2);
				g.drawImage(img, currentX, imgY, 20);
				currentX += img.getWidth();
				currentX+=rowPad;
			}
	        
			CustomFont font;
			
			if (isSelected()) {
				if (!bold) {
					font = itemOnFont;
				}else {
					font = itemOnBoldFont;
				}
			}else {
				if (!bold) {
					font = itemOffFont;
				}else {
					font = itemOffBoldFont;
				}
			}
			
			if (getText() != null) {
				int textY = y + ((rowHeight - font.getHeight())/2);
				// Text is cut to fit the full row width as measured from the row's left edge, not
				// from the indented start.
				font.drawString(g, TextUtil.getStringThatFits(getText(), font, rowLayout.getWidth()), currentX, textY, 20);
			}

	        //set the sensitivity for this item
	        region.setRegion(rowLayout.getLeft(), rowLayout.getTop(), rowLayout.getWidth(), rowLayout.getHeight() );
	        
	        
			
			return rowLayout;
		}
		
		public boolean isSelected() {
			return selected;
		}
		
		public void setSelected(boolean selected) {
			this.selected = selected;
		}
		
	    public ListItem getParent() {
	    	return parent;
	    }
	    
	    public boolean select() { return false; }
	    
	    public boolean keyPressed(int keyCode,TreeView list) {
	    	boolean handled = false;
	    	// Left moves the selection to the parent row, but only if the parent is present in the
	    	// given list.
	    	if (keyCode == Keys.KEY_CODE_LEFT.keyCode) {
	    		if (parent != null) {
	    			int idx = list.indexOf(parent);
	    			if (idx > -1) {
	    				list.setSelectedIndex(idx);
	    				handled = true;
	    				Application.repaint();
	    			}
	    		}
	    	}
	    	
	    	return handled;
	    }

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public ImageWrapper getImg() {
			return img;
		}

		public void setImg(ImageWrapper img) {
			this.img = img;
		}
	}
	
	/**
	 * Represents a folder in TreeView; can set as parent and can contain 
	 * child ListItem objects.  It can open/close and paint appropriate images
	 */
	public class FolderItem extends ListItem {
		ImageWrapper openImg = null;
		ImageWrapper closedImg = null;
		boolean open = false;
		Vector items;
	    private String folderName;
		
		/**
		 * Constructor
		 * @param text - text to display in the folder item
		 */
		public FolderItem(String text) {
			// The folder's closed icon path becomes the ListItem image path. img is still null
			// here because ListItem loads images lazily, so closedImg is null too. Closing the
			// folder resets img to null, and the next getHeight or paint reloads the closed icon
			// from that path.
			super(ResourceManager.getString("img_icon_folder"), text);
			closedImg = img;
			try {
	        	openImg = Application.getPlatformProvider().createImage(ResourceManager.getString("img_icon_folder_open"));
	        } catch (IOException e) { }  
	        
	        items = new Vector();
	        folderName = text;
		}
		
		private String updateText() {
            // The displayed text is the folder name followed by the child count, for example
            // "Docs(3)". getText rebuilds it on every call, so the count stays current.
            text = folderName + "(" + items.size() + ")";
			return text;
		}
		
		@Override
		public String getText() {
			return updateText();
		}
		
		private boolean isAncestorOf(ListItem item) {
			for (ListItem p = item.getParent(); p != null; p = p.getParent()) {
				if (p == this) {
					return true;
				}
			}
			return false;
		}
		
		private void showItems(boolean parentShown) {
			// Children are shown only if every enclosing folder is shown and this folder is open.
			// The call recurses, so closing an outer folder hides all nested rows while each inner
			// folder keeps its own open flag.
			boolean show = parentShown && open;
			for (int i=0;i<items.size();i++) {
				ListItem child = (ListItem)items.elementAt(i);
				child.setVisible(show);
				if (child instanceof FolderItem) {
					((FolderItem)child).showItems(show);
				}
			}
		}
		
		/**
		 * Method to add a sub item to a folder.  
		 * @param item - the item to add
		 * @param list - the entire tree view.  This is necessary for inserting
		 * 				 the item into the tree (we must know what index to insert
		 *               the item in).  If list is null, the item will just be 
		 *               added to the internal items vector.
		 */
		public void addItem(ListItem item, TreeView list) {
			int targetIdx = -1;
			if (list != null) {

				// A new child goes right after the folder's current last child and its descendants
				// in the list, or right after the folder itself when it has none.
				if (items.size() > 0) {
					// Example: the folder is at row 2, its last child is a subfolder at row 3, and
					// that subfolder's child is at row 4. targetIdx starts at 4, and row 4
					// descends from this folder, so it moves to 5, where the new child is
					// inserted.
					targetIdx = list.indexOf((ListItem)items.lastElement()) + 1;
					while (targetIdx < list.getSize() && isAncestorOf(list.getItemAt(targetIdx))) {
						targetIdx++;
					}
				}
				else {
					targetIdx = list.indexOf((ListItem)this) + 1;
				}
				
			}
			items.addElement(item);
			// A new child is visible only if the folder is currently open. If list is null, only
			// the internal vector is updated.
			item.setVisible(open);
			item.setParent(this);
			if (targetIdx != -1) {
				list.insert(item, targetIdx);
			}
			
			updateText();
		}
		
		public void setOpen(boolean open) {
			this.open = open;
			if (open) {
				img = openImg;
			}else {
				img = closedImg;
			}
			// Direct children follow this folder's state, and nested folders apply their own open
			// flag beneath it.
			for (int i=0;i<items.size();i++) {
				((ListItem)items.elementAt(i)).setVisible(open);
				if (items.elementAt(i) instanceof FolderItem) {
					((FolderItem)items.elementAt(i)).showItems(open);
				}
			}
			
		}
		
		/**
		 * For a folder item, selecting it toggles it open or closed.
		 */
		@Override
		public boolean select() {
			setOpen(!open);
			
			Application.repaint();
			return true;
		}
		
		
		
		/**
		 * Changes only the folder's own child list; the rows already in the TreeView are left as
		 * they are, and so is the count text until getText is next called.
		 */
		public void removeAllItems() {
                    items.removeAllElements();
		}
		
	    @Override
	    public boolean keyPressed(int keyCode,TreeView list) {
	    	boolean handled = false;
	    	// Left closes an open folder. On a closed folder, Left falls through to ListItem and
	    	// moves to the parent. Right opens a closed folder, or, if the folder is already open
	    	// and has children, moves the selection to the first child.
	    	if (keyCode == Keys.KEY_CODE_LEFT.keyCode && open) {
	    		setOpen(false);
	    		handled = true;
	    	}
	    	else if (keyCode == Keys.KEY_CODE_RIGHT.keyCode) {
	    		if (!open) {
	    			setOpen(true);
	    			handled = true;
	    		}
	    		else if (items.size() > 0) {
	    			list.setSelectedIndex(list.indexOf((ListItem)items.firstElement()));
	    			handled = true;
	    		}
	    	}
	    	if (handled) {
	    		Application.repaint();
	    	}
	    	else {
	    		handled = super.keyPressed(keyCode,list);
	    	}
	    	return handled;
	    }

		/**
		 * Like removeAllItems, this affects only the folder's child vector and not the TreeView
		 * rows.
		 */
		public void remove(ListItem listItem) {
			items.removeElement(listItem);
		}
	}


	
	@Override
	public boolean scrollPointerActivated(int x, int y)
	{
		boolean result = false;
		for (int i=0;i<rows.size();i++)
		{
			ListItem row = (ListItem)rows.elementAt(i);
			// A touch acts only on a row that is already selected. The press handler selects the
			// row, and activation on that same row then calls itemSelected.
			if (row.isVisible() && 
			   row.isSelectable() &&
				row.region.contains(x,y) &&
				row.isSelected()){
				itemSelected();
				result = true;
				break;
			}			        	        
		}		

		return result;
	}
	
	@Override
	public boolean scrollPointerDragged(int x, int y)
	{
		return false;
	}
	
	@Override
	public boolean scrollPointerPressed(int x, int y)
	{
		boolean result = false;
		for (int i=0;i<rows.size();i++){
			ListItem row = (ListItem)rows.elementAt(i);
			
			if (row.isVisible() && 
					row.isSelectable() &&
				    row.region.contains(x,y)){
				// Passes true so that the view is not recentred on the touched row.
				setSelectedIndex(i,true);
				Application.repaint();
				result = true;
				break;
			}			        	        
		}
		return result;
	}
	
	@Override
	public boolean scrollPointerReleased(int x, int y)
	{
		return false;
	}
	
        
        
        @Override
        public boolean widgetKeyPressed(int keyCode) {
	        boolean handled = false;
	        // The selected item is read before any up or down move. Keys that are not handled are
	        // passed to that item, so Left and Right reach the row that was selected when the key
	        // arrived.
	        ListItem selectedItem = getSelectedItem();
	        
	        if (keyCode == Keys.KEY_CODE_UP.keyCode){
				handled = true;
	        	upAction();
	        	Application.repaint();
			}else	        
	        if (keyCode == Keys.KEY_CODE_DOWN.keyCode){
				handled = true;
	        	downAction();
	        	Application.repaint();
	        }else if(keyCode == Keys.KEY_CODE_SELECT.keyCode){
	        	// SELECT counts as handled only when the item's select() returns true. For a plain
	        	// ListItem it returns false, so the key then goes to the item's keyPressed.
	        	handled = itemSelected();
	        }
	        
	        //Give the selected item a chance to handle keys not handled above
	        if (!handled && selectedItem != null) {
	        	handled = selectedItem.keyPressed(keyCode, this);
	        }
	        
	        return handled;
        } 

        @Override
        public boolean widgetKeyRepeated(int keyCode) {
        	// Repeats are handled like presses, so holding Up or Down keeps moving the selection.
        	return widgetKeyPressed(keyCode);
        }

        @Override
        public boolean widgetKeyReleased(int keyCode) {
        	return false;
        }
}
