package com.welvavex.mobile.ui;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.keys.Keys;
import com.welvavex.mobile.ui.font.CustomFont;

/** List Widget supports the following keyboard shortcuts:
 *
 *  Right / Down : next item
 *  Left / Up :  previous item
 *  action key : if an item listener is defined, the item listener is called.
 *  number keys 1 - 9 : select the row with that number.
 *
 */
public class ListWidgetNumbered extends ListWidget implements Widget {

   /**
    * Box sizes come from numberFont: height is baseline + 3, width is the width of "0" + 2, so it
    * holds a single digit.
    */
   protected int boxHeight;  
   protected int boxWidth;   
   
   /**
    * Space reserved left of each row: box width plus 2.
    */
   protected int boxColumnWidth;

   public CustomFont numberFont;

   protected boolean supportsTouch;

   public ListWidgetNumbered(int columns, boolean headerVisible) {
	   super(columns, headerVisible);
	   numberFont = StyleSheet.FontSmallBlack;
       boxHeight = numberFont.getBaselinePosition() + 3;
       boxWidth = numberFont.stringWidth("0") + 2;
       boxColumnWidth = boxWidth + 2;
       // Touch platforms never draw number boxes.
       supportsTouch = Application.getPlatformProvider().supportsTouchEvents();
   }
   
   @Override
   public boolean selectNumber(int number) {
	   // When the base class selects the row, a select key is sent to the container so the row is
	   // activated at once. Returns false in every case, so number keys are reported as unhandled.
	   if (super.selectNumber(number)) {
		   Application.repaint();
		   Application.getApplicationContainer().keyPressed(Keys.KEY_CODE_SELECT.keyCode); 
	   }
	   return false;
    }
   
   @Override
   public boolean widgetKeyPressed(int keyCode) {
	   // Number actions are checked only when the base handler did not take the key.
	   boolean valueChanged = super.widgetKeyPressed(keyCode);
	   if (!valueChanged) {
		   // Key actions 27 to 35 select rows 1 to 9
		   if (Keys.performsAction(27, keyCode)) {
			   valueChanged = selectNumber(1);
		   } else if (Keys.performsAction(28, keyCode)) {
			   valueChanged = selectNumber(2);
		   } else if (Keys.performsAction(29, keyCode)) {
			   valueChanged = selectNumber(3); 
		   } else if (Keys.performsAction(30, keyCode)) {
			   valueChanged = selectNumber(4);
		   } else if (Keys.performsAction(31, keyCode)) {
			   valueChanged = selectNumber(5);
		   } else if (Keys.performsAction(32, keyCode)) {
			   valueChanged = selectNumber(6);
		   } else if (Keys.performsAction(33, keyCode)) {
			   valueChanged = selectNumber(7);
		   } else if (Keys.performsAction(34, keyCode)) {
			   valueChanged = selectNumber(8);
		   } else if (Keys.performsAction(35, keyCode)) {
			   valueChanged = selectNumber(9);
		   }
	   }

      return valueChanged;
   }

   protected int[] getColumnWidths(int viewableWidth) {
	  // Columns are sized on the width left after the number column.
	  int[] colWidths = super.getColumnWidths(viewableWidth - boxColumnWidth, center, false);
      return colWidths;
   }
   
    /**
     * Draw a row.
     * 
     * @param g graphics object.
     * @param leftEdge left edge coordinate of the row to draw.
     * @param y top coordinate of the row to draw.
     * @param index index of the row being drawn.
     * @param columnWidths Column widths to draw the row within.
     * @param rowHeight Height of the row.
     * @param font Font used to draw the row.
     * @param selectionNumber Number which, when pressed, selects the row.
     *   Set to -1 if we do not display a selection number.
     * @param active true if this row is active.
     */
    @Override
    protected void drawRow(GraphicsWrapper g, int leftEdge,int y, int index,
  		  int[] columnWidths, int rowHeight, CustomFont font, int selectionNumber, boolean active) {
      // Boxes are drawn only for numbers 1 to 9 and only without touch support.
      if ((selectionNumber >= 1) && (selectionNumber <= 9) && !supportsTouch) {
          // Vertically centres the digit, e.g. y 100, rowHeight 30, font height 12 give 100 + 15 -
          // 6 = 109.
          int midpoint = rowHeight / 2 + y - (numberFont.getHeight() / 2);
          if (active) {
              g.setColor(0x00FFFF);
          }
          else {
              g.setColor(0xFFFF00);
          }
          //draw filled box
          g.fillRoundRect(leftEdge, midpoint - 1, boxWidth + 1, boxHeight + 1, 4, 10);
          //draw black roundrect
          g.setColor(0x000000);

          // The fill is one pixel larger than the outline so it reaches the outline's edge.
          g.drawRoundRect(leftEdge, midpoint - 1, boxWidth, boxHeight, 4, 10);
          numberFont.drawString(g, selectionNumber + "", leftEdge + 2, midpoint, 20);
      }
      // The row is drawn after the box; the Object[] overload shifts it right by boxColumnWidth.
      super.drawRow(g,leftEdge, y, index, columnWidths, rowHeight, font, selectionNumber, active);
    }

    /**
     * Draw a row.
     * 
     * @param g graphics object.
     * @param leftEdge left edge coordinate of the row to draw.
     * @param y top coordinate of the row to draw.
     * @param index row data being drawn.
     * @param columnWidths Column widths to draw the row within.
     * @param rowHeight Height of the row.
     * @param font Font used to draw the row.
     */
    @Override
    protected void drawRow(GraphicsWrapper g, int leftEdge,int y, Object[] index,
      int[] columnWidths, int rowHeight, CustomFont font) {
      // Shift right to make room for the select number.
      super.drawRow(g, leftEdge + boxColumnWidth,y, index, columnWidths, rowHeight, font);
    }
}
