/*
 * Shows every LocationManager from LocationManager.getAll() as a one-column list and lets the user
 * make the selected one active through the list's own popup menu. Each row's identifier is the
 * manager object itself, and the manager that is active when the list is built starts selected.
 * Choosing Set Active installs the selected manager, turns its tracking on and returns to the
 * previous screen.
 */
package com.welvavex.mobile.ui;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.ui.resources.ResourceManager;

import java.util.Vector;

/**
 * Set the active location source.
 * @see LocationManager
 */
public class LocationManagerChooser extends ListWidget implements PrimaryWidget, PopupMenu {

	/**
	 * Identity token for the Set Active menu item; menuItemSelected compares by reference, so only
	 * this object matches.
	 */
	private Object menuItemSet = new Object();

   private PrimaryWidget lastWidget;
   
   /**
    * Creates the location source list from the LocationManager.
    *
    * @param lastWidget Previous screen.
    */
   public LocationManagerChooser(PrimaryWidget lastWidget) {
      super(Application.getApplicationContainer(), 1, false);
      this.lastWidget = lastWidget;

      Vector lms = LocationManager.getAll();
      for (int i = 0; i < lms.size(); ++i) {
         LocationManager lm = (LocationManager) lms.elementAt(i);
         int index = append(new Object[] { lm.getName() }, lm);
         if (lm == LocationManager.getActiveLocationManager()) {
            // this is the current active location, highlight it to the user.
            setSelectedIndex(index);
         }
      }
   }
   
   @Override
   public void addMenuItems(ListWidget menu) {
	   menu.append(new Object[]{"Set Active"}, menuItemSet);
   }

   @Override
   public int menuItemSelected(int commandType, Object identifier) {
	   if (identifier == menuItemSet) {
		   LocationManager lm = LocationManager.getActiveLocationManager();
		   // The selected row's identifier is the LocationManager object appended in the
		   // constructor.
		   lm = (LocationManager)getSelectedIdentifier();
		   LocationManager.setInstance(lm);
		   lm.setTracking(true);
		   back();
	   }
       return 3;
   }

   @Override
   public String getTitle() {
      return ResourceManager.getString("gpsSource");
   }   

   @Override
   public void back() {
      // Going back, which the Cancel label offers, leaves the active source unchanged.
      Application.setWidget(lastWidget);
   }

   @Override
   public String getBackText() {
      return MenuListener.DEFAULT_CANCEL_LABEL;
   }

   public boolean forceWidgetToggleDisplay() {
	   return false;
   }

   @Override
   public PopupMenu getMenu() {
       return this;
   }

   @Override
   public boolean showMenuBar() {
       return true;
   }

   @Override
   public boolean showTitle() {
       return true;
   }

   @Override
   public String getMenuLabel() {
       return MenuListener.DEFAULT_MENU_LABEL;
   }

   @Override
   public String getCenterSoftkeyText() {
       return "";
   }

@Override
public ContextMenu getContextMenu() {
	return null;
}

}
