package com.welvavex.mobile.ui;

import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.ImageUtil;

/**
 * A menu item with a name, an icon and a list index.
 */
public abstract class MenuItem {

   /** The text for the menu item. */
   private String  menuItemName; 

   /** The icon for the menu item. */
   private String  iconName;

   /** The list index corresponding to this menu item.*/
   private int listIndex;

   /**
    * Creates a menu item whose icon name is empty.
    */
   public MenuItem(String name, int listIndex) {
	   this(name, "", listIndex);
   }
   
   /**
    * Creates a menu item.
    * @param name The name on the menu item.
    * @param iconName resource name of the icon to display with the name.
    * @param listIndex The list index corresponding to this menu item.
    */

   public MenuItem(String name, String iconName, int listIndex) {
      menuItemName = name;
      this.iconName = iconName;
      this.listIndex = listIndex;
   }
   
   /**
    * Get the text for the menu item.
    * @return The menu item name.
    */
   public String getName() {
      return menuItemName;
   }
   
   /**
    * Return the icon for the menu item.
    *
    * @return The image for the menu icon.
    */
   public ImageWrapper getImage() {
      // The icon name is a resource key; its resolved string is the path handed to the image
      // cache.
      return ImageUtil.getCacheImage(ResourceManager.getString(iconName));
   }

   public String getImagePath() {
       // Resolves the same key as getImage without loading the image.
       return ResourceManager.getString(iconName);
   }

   /**
    * Return the list index corresponding to this menu item.
    * @return The list index corresponding to this menu item.
    */
   public int getListIndex() {
	   return listIndex;
   }
   
   /**
    * Launch the widget for the menu item.
    */
   public abstract void launch();
 
}
