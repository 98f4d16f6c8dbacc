package com.welvavex.mobile.ui;

import com.welvavex.mobile.ui.font.CustomFont;
import com.welvavex.mobile.util.TextUtil;

import java.util.Vector;

/**
 * Two-column list: column 0 is a label, column 1 a value drawn inside a bordered box. The selected
 * row puts the label above a box spanning both columns.
 */
public class ListWidgetEmphasized extends ListWidget {

	protected boolean narrowLayout;
	
	public ListWidgetEmphasized(ApplicationContainer parent, boolean headerVisible) {
		// Always two columns; drawRow reads both column widths.
		super(parent, 2, headerVisible);
		itemOffFont = StyleSheet.FontLarge;
		itemOnFont = StyleSheet.FontLarge;
		// Highlight colour equals the background, so selection shows through the changed layout
		// rather than a coloured band.
		highlightBgColor = bgColor;
		rowPad = 3;
		listItemBorder = false;
	}

    /**
     * Draw the row.
     *
     * @param g graphics object.
     * @param x_start x coordinate of the top left corner of the row.
     * @param y_start y coordinate of the top left corner of the row.
     * @param index index of the row being drawn.
     * @param columnWidths Column widths to draw the row within.
     * @param rowHeight Height of the row.
     * @param font Font used to draw the row.
     * @param selectionNumber Number which, when pressed, selects the row.
     *   Set to -1 if we do not display a selection number.
     * @param active true if this row is active.
     */
    @Override
    protected void drawRow(GraphicsWrapper g, int x_start,int y_start, int index,
  		  int[] columnWidths, int rowHeight, CustomFont font, int selectionNumber, boolean active) {
    	Object[] rowData = (Object[])rows.elementAt(index);
    	int y = y_start + rowPad;
    	// Content is inset by rowPad top and bottom, e.g. rowHeight 40 and rowPad 3 give a
    	// 34-pixel area starting 3 below y_start.
    	int height = rowHeight - (2 * rowPad);
    	int width = columnWidths[0] + columnWidths[1];
    	int height1 = height;
    	int width1 = width;
        // Rows with fewer than two cells draw nothing.
        if (rowData.length >= 2 && columnWidths.length >= 2) {
      	  if (active) {
      		  headerFont.drawString(g,  rowData[0].toString() + ":", x_start, y, 20);
    		  y += headerFont.getHeight();
    		  height1 -= (headerFont.getHeight());
      		  g.setColor(StyleSheet.ColorMenuBorder);
      		  g.setStrokeStyle(1);
      		  g.drawRect(x_start, y, width1, height1);
      		  g.setStrokeStyle(0);
      		  g.setColor(StyleSheet.ColorMenuBackgroundActive);
      		  g.fillRect(x_start + 1, y + 1, width1 - 1, height1 - 1);

      		  if (rowData[1].toString().indexOf("\n") != -1) {
      			  Vector newLines = TextUtil.split(rowData[1].toString(), "\n");
      			  int linesCount = newLines.size() * 2;
      	         for (int i = 0; i < newLines.size(); i++) {
    	        	 String valueData = (String)newLines.elementAt(i);
    	        	 // Each line is clipped to the box width, then centred horizontally.
    	        	 valueData = TextUtil.getStringThatFits(valueData, itemOnFont, width1);
    	        	 itemOnFont.drawString(g, valueData,
    	        			 (x_start + (width1 - itemOnFont.stringWidth(valueData)) / 2), 
    	        			 (y + (height1 - itemOnFont.getHeight() * newLines.size()) / 2), 20);
    	        	 y = y + itemOnFont.getHeight() ;
    	         }
      		  } else {
      			 String valueData = TextUtil.getStringThatFits(rowData[1].toString(), itemOnFont, width1);
    			 itemOnFont.drawString(g, valueData,
    					 (x_start + (width1 - itemOnFont.stringWidth(valueData)) / 2), 
    					 (y + (height1 - itemOnFont.getHeight()) / 2), 20);
      		  }
      	  } else {
     		  // Narrow layout stacks the label above the box as the active row does. Otherwise the
     		  // label sits in column 0, ending at its right edge, and the box fills column 1.
     		  if (narrowLayout) {
         		  headerFont.drawString(g, rowData[0].toString() + ":", x_start, y, 20);
        		  y += headerFont.getHeight();
        		  height1 -= (headerFont.getHeight());
       		  } else {
       			  String dataHeader = rowData[0].toString() + ":";
       			  // Drops characters from the end until the label fits column 0.
       			  while (headerFont.stringWidth(dataHeader) > columnWidths[0]) {
       				  dataHeader = dataHeader.substring(0, dataHeader.length() - 1);
       			  }
       			  headerFont.drawString(g, dataHeader, x_start + columnWidths[0], y + (height1 / 2) - (headerFont.getHeight() / 2), 24);  
       		      // The box starts one margin right of column 0 and is narrowed by the same
       		      // margin.
       		      x_start += columnWidths[0] + StyleSheet.MarginTextBox;
       		      width1 = columnWidths[1] - StyleSheet.MarginTextBox;
       		  }
     		  g.setColor(StyleSheet.ColorMenuBorder);
      		  g.setStrokeStyle(1);
      		  g.drawRect(x_start, y, width1, height1);
     		  g.setStrokeStyle(0);
     		  g.setColor(StyleSheet.ColorMenuBackgroundInactive);
     		  g.fillRect(x_start + 1, y + 1, width1 - 1, height1 - 1);

    		  if (rowData[1].toString().indexOf("\n") != -1) {
    			  Vector newLines = TextUtil.split(rowData[1].toString(), "\n");
    			  int linesCount = newLines.size() * 2;
    	         for (int i = 0; i < newLines.size(); i++) {
  	        	 String valueData = (String)newLines.elementAt(i);
    	        	 // Inactive text is left-aligned and inset by PaddingTextBox on both sides.
    	        	 valueData = TextUtil.getStringThatFits(valueData, itemOffFont, width1 - (StyleSheet.PaddingTextBox * 2));
    	        	 itemOffFont.drawString(g, valueData, x_start + StyleSheet.PaddingTextBox, y + (height1 - itemOffFont.getHeight() * newLines.size()) / 2, 20);
    	        	 y += itemOffFont.getHeight();
    	         }
    		  } else {
    			  String valueData = TextUtil.getStringThatFits(rowData[1].toString(), itemOffFont, width1 - (StyleSheet.PaddingTextBox * 2));
    			  itemOffFont.drawString(g, valueData, x_start + StyleSheet.PaddingTextBox, height1 / 2 + y - (itemOffFont.getHeight() / 2), 20);
    		  }
      	  }
        }
    }

    /**
     * Get the minimum height required to draw the given row.
     *
     * @param index index of the row in question.
     * @return minumum height required to draw the given row.
     */
    @Override
    public int getRowHeight(int index) {
    	// Height must match drawRow's layout. The selected row, or any row in narrow layout, adds
    	// a header line. Example: font 20, 2 lines, header 12, rowPad 3, padding 2 gives 40 + 12 +
    	// 6 + 4 = 62.
    	Object[] rowData = (Object[])rows.elementAt(index);
    	int rowHeight = 0;
    	int lineCount = 1;
    	// Only String values are counted for lines; any other value counts as one line.
    	if (rowData[1] != null && rowData[1] instanceof String) {
    		lineCount = getNumberOfLines(rowData[1].toString());
    	}
    	if (selectedIndex == index) {
    		rowHeight = (itemOnFont.getHeight() * lineCount) + headerFont.getHeight() + (rowPad * 2) + (2 * StyleSheet.PaddingTextBox);
    	} else {
    		if (narrowLayout) {
    			rowHeight = (itemOffFont.getHeight() * lineCount) + headerFont.getHeight() + (rowPad * 2) + (2 * StyleSheet.PaddingTextBox);
       	  	} else {
       	  		rowHeight = (itemOffFont.getHeight() * lineCount) + (rowPad * 2) + (2 * StyleSheet.PaddingTextBox);
       	  	}
       	}
    	return rowHeight;
    }

    /**
     * Return the number of lines in multi-lined text.
     * 
     * @param text text to examine
     * @return number of lines, at least 1
     */
    private int getNumberOfLines(String text) {
    	Vector newLines = null;
    	int lineCount = -1;
        // Null text, or text without "\n", is one line; otherwise the count is the number of
        // pieces split returns.
        if (text != null && text.indexOf("\n") != -1) {
        	newLines = TextUtil.split(text, "\n");
        	lineCount = newLines.size();
        } else {
        	lineCount = 1;
        }
    	return lineCount;
    }
}
