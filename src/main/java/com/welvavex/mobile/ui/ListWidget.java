package com.welvavex.mobile.ui;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.keys.Keys;

/** List Widget supports the following keyboard shortcuts:
 *
 *  Right / Down : next item
 *  Left / Up :  previous item
 *  action key : if an item listener is defined, the item listener is called.
 *
 */
public class ListWidget extends List implements Widget {
	
   /** Constant indicating that the rowIndex is not selectable.*/
   public static int NOT_SELECTABLE = -1;
   /** Constant indicating that the screen coordinates are not within the list items.*/
   public static int NOT_ON_LIST = -2;

   /** Listener for menuItem */
   private ListEventListener listListener;
   /** ListWidget title */
   protected String title = "";

   /** Active status */
   protected boolean active = false;

   /**
    * Create a new list widget.
    *
    * @param columns number of columns in list widgetSpec
    * @param headerVisible flag to indicate if the header is visible.
    */
   public ListWidget(int columns, boolean headerVisible) {
      super(columns, headerVisible);
   }

   /**
    * Create a new list widget.
    *
    * @param parent application container (not used)
    * @param columns number of columns in list widgetSpec
    * @param headerVisible flag to indicate if the header is visible.
    */
   public ListWidget(ApplicationContainer parent, int columns, boolean headerVisible) {
	   this(columns, headerVisible);
   }

   /**
    * Execute key action associated with list scrolling.
    *
    * @param keyCode Key code of key pressed, or repeated.
    * @return true if the key was handled
    */
   @Override
   public boolean widgetKeyPressed(int keyCode) {
      // Up/Left move to the previous item and Down/Right to the next. Select counts as handled
      // only when a listener is set, so without one the key falls through unhandled.
      boolean itemChanged = false;
      if (keyCode == Keys.KEY_CODE_UP.keyCode || keyCode == Keys.KEY_CODE_LEFT.keyCode) {
          itemChanged = upAction();
      } else if (keyCode == Keys.KEY_CODE_DOWN.keyCode || keyCode == Keys.KEY_CODE_RIGHT.keyCode) {
          itemChanged = downAction();
      } else if (keyCode == Keys.KEY_CODE_SELECT.keyCode) {
         if (listListener != null) {
            itemChanged = true;
            listListener.onItemActivated();
         }
      }

      // Only a handled key repaints, so keys passed on to other handlers cause no redraw.
      if (itemChanged) {
    	  Application.repaint();
      }
      return itemChanged;

   }

   @Override
   public boolean widgetKeyRepeated(int keyCode) {
      // Repeats act as fresh presses, so holding a direction key keeps scrolling.
      return widgetKeyPressed(keyCode);
   }

   @Override
   public boolean widgetKeyReleased(int keyCode) {
      // Releases are never consumed.
      return false;
   }

   /**
    * Returns the index of the first visible row region that contains the point. Returns
    * NOT_SELECTABLE when that row cannot be selected, and NOT_ON_LIST when no region matches or
    * there are no regions yet. Region order is taken to match row order.
    */
   public int getRowIndex(int x,int y) {
	   if (getRegions() != null) {
		   for (int i=0;i<getRegions().size();i++) {
			   if (((TouchRegion) getRegions().elementAt(i)).contains(x,y) && isVisible(i)) {
				   // This row contains the point
				   return (isSelectable(i))?i:NOT_SELECTABLE;
			   }
		   }
	   }
	   return NOT_ON_LIST;
   }

   /**
    * Process touch event on the given ui object.
    *
    * @param x widget relative x coordinate
    * @param y widget relative y coordinate
    */
   protected boolean pressed(int x, int y) {
      // A tap on an unselectable row is still reported as handled. A tap on the selected row
      // activates it, and a tap on any other row selects it.
      int listIndex = getRowIndex(x,y);
      boolean valueChanged = false;
      if (listIndex == NOT_SELECTABLE) {
         valueChanged = true;
      } else if (listIndex != NOT_ON_LIST) {
         if (listIndex == getSelectedIndex()) {
            if (listListener != null) {
               listListener.onItemActivated();
               valueChanged = true;
            } else if (!valueChanged && widgetKeyPressed(Keys.KEY_CODE_SELECT.keyCode)) {
            	valueChanged = true;
            } else {
            	Application.repaint();
            }
         } else {
            setSelectedIndex(listIndex);
            Application.repaint();
            valueChanged = true;
         }
      }
      return valueChanged;
   }

   @Override
   public boolean scrollPointerPressed(int x, int y) {
	   boolean packetHandled = false;
	   int listIndex = getRowIndex(x,y);

	   // Only a selectable row on the list gives tactile feedback and takes the selection.
	   if ((listIndex != NOT_SELECTABLE) && (listIndex != NOT_ON_LIST)) {
		   Application.getPlatformProvider().generateTactileFeedback();
		   setSelectedIndex(listIndex);
		   Application.repaint();
		   packetHandled = true;
	   }
	   return packetHandled;
   }

   @Override
   public boolean scrollPointerDragged(int x, int y) {
	   // Drags and releases are always consumed.
	   return true;
   }

   @Override
   public boolean scrollPointerReleased(int x, int y) {
	   return true;
   }

   @Override
   public boolean scrollPointerActivated(int x, int y) {
	   // Activation goes through pressed(), so tapping the already selected row activates it.
	   return pressed(x, y);
   }

   /**
    * Set the list listener.
    *
    * @param listListener listener notified when an item is activated
    */
   public void setListEventListener(ListEventListener listListener) {
      this.listListener = listListener;
   }

   /**
    * Get the list title
    *
    * @return list title
    */
   public String getTitle() {
      return title;
   }

   /**
    * Set the list title.
    *
    * @param title list title string.
    */
   public void setTitle(String title) {
      this.title = title;
   }

   /**
    * Return List Widget status.
    *
    * @return list active status
    */
   @Override
   public boolean isActive() {
      return active;
   }

   /**
    * Set list widget active status.
    *
    * @param active list active status
    */
   @Override
   public void setActive(boolean active) {
      this.active = active;
      // Deactivating clears the selection and repaints. Activating selects the first row only when
      // nothing is selected, and does not repaint.
      if (!active) {
         setSelectedIndex(-1);
         Application.repaint();
      } else {
         if (getSelectedIndex() == -1) {
            setSelectedIndex(0);
         }
      }
   }   
}
