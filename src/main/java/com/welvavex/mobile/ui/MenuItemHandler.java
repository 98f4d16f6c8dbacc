package com.welvavex.mobile.ui;

/** Handles selected menu items.*/

public interface MenuItemHandler extends MenuListener {
  /**
   * Handle a selected menu item.
   * @param identifier identifier of the selected menu item
   * @param commandType type of the command
   */
  public void handleMenuItem(Object identifier, int commandType);
}
