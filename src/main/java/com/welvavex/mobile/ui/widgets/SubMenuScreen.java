/*
 * Shows a PopupMenu's items as a full-screen list and keeps a static table of the open submenu
 * screens, keyed by their menu. openSubMenu records the first caller as the base page when no
 * submenu is open, builds the screen and displays it; building the screen asks the menu to fill
 * the list. Selecting a row either opens a nested screen, when the row holds a PopupMenu, or
 * passes the row to the menu, whose status bits decide whether every submenu closes. back removes
 * this screen's entry and shows its opener, and refreshMenus rebuilds every open screen.
 */
package com.welvavex.mobile.ui.widgets;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.keys.Keys;
import com.welvavex.mobile.ui.ContextMenu;
import com.welvavex.mobile.ui.ListWidget;
import com.welvavex.mobile.ui.MenuListener;
import com.welvavex.mobile.ui.PopupMenu;
import com.welvavex.mobile.ui.PrimaryWidget;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A pop up menu
 */

public class SubMenuScreen extends ListWidget implements PrimaryWidget, PopupMenu {
    
    /**
     * Page that was showing when the first submenu opened; closeAllSubMenus(true) returns to it,
     * and it is shared by all screens.
     */
    private static PrimaryWidget basePage = null;
    
    /**
     * Maps each open PopupMenu to its screen; opening the same menu again replaces its entry.
     */
    private static Hashtable menuTable = new Hashtable();    
    private PrimaryWidget back = null;
    private PopupMenu menu = null;
    
    private static final String menuItemLabelSelect = MenuListener.DEFAULT_SELECT_LABEL;
    
    /**
     * Private, so every screen is created through openSubMenu and is registered in the table.
     */
    private SubMenuScreen(PopupMenu menu, PrimaryWidget back) {
        super(Application.getApplicationContainer(), 1, false);
        this.back = back;
        this.menu = menu;
        // The wrapped menu fills the list rows, while getMenu returns this screen, so the menu bar
        // shows only the select entry from this class's addMenuItems.
        menu.addMenuItems(this);
        setTitle(menu.getMenuLabel());
    }
    
    public void back() {
        removeMenu(this.menu);
        Application.setWidget(this.back);
    }
    
    public boolean forceWidgetToggleDisplay() {
        return false;
    }    
    
    public String getBackText() {
        return MenuListener.DEFAULT_BACK_LABEL;
    }
    
    public PopupMenu getMenu() {
        return this;
    }
    
    public String getCenterSoftkeyText() {
        return "";
    }
    
    public ContextMenu getContextMenu() {
        return null;
    }
    
    public void addMenuItems(ListWidget list) {
        list.append(new Object[] {menuItemLabelSelect}, menuItemLabelSelect);
    }

    public String getMenuLabel() {
        return MenuListener.DEFAULT_MENU_LABEL;
    }

    public int menuItemSelected(int commandType, Object identifier) {
        int status = 0;
        
        // A reference comparison is enough because addMenuItems passes this same constant as the
        // identifier.
        if (identifier == menuItemLabelSelect) {
            status = selectMenuItem();
        }

        return status;
    }
    
    private int selectMenuItem() {
        int status;
        if (getItem(getSelectedIndex())[0] instanceof PopupMenu) {
            // The nested screen gets this screen as its back target, so back walks up one level at
            // a time.
            openSubMenu((PopupMenu)getItem(getSelectedIndex())[0], this);
            status = 0;
        } else {
            // Bit 1 of the status closes all submenus and bit 2 means the page already changed.
            // For example, status 1 closes and returns to the base page, while status 3 closes and
            // leaves the current widget shown.
            status = this.menu.menuItemSelected(1, getSelectedIdentifier());
            boolean closeMenu = (status & 1) == 1;
            boolean pageChanged = (status & 2) == 2;
            if (closeMenu) {
                closeAllSubMenus(!pageChanged);
            }
        }
        return status;
    }

    
    public boolean widgetKeyPressed(int key) {
        boolean handled = false;

        // A key that Keys maps to action 25 selects the current row and its status is dropped;
        // other keys go to the list's own handling.
        if (Keys.performsAction(25, key)) {           
            selectMenuItem();
            handled = true;
        }
        if (!handled) {
            handled = super.widgetKeyPressed(key);
        }

        return handled;
    }     
    
    public boolean showMenuBar() {
        return true;
    }    
    
    public boolean showTitle() {
        return true;
    }
    
    public void refresh() {
        int oldSelectedIndex = getSelectedIndex();
        removeAll();
        this.menu.addMenuItems(this);
        // The old selection is kept only if it is still in range; with old index 4 and 3 new rows,
        // the selection is left as the rebuilt list sets it.
        if (getSize() > oldSelectedIndex) {
            setSelectedIndex(oldSelectedIndex);
        }
    }
    
    public static void openSubMenu(PopupMenu menu, PrimaryWidget back) {
        // An empty table means this is the top-level submenu, so its opener becomes the page to
        // return to.
        if (menuTable.size() == 0) {
            basePage = back;
        }
        SubMenuScreen subMenu = new SubMenuScreen(menu, back);
        menuTable.put(menu, subMenu);
        Application.setWidget(subMenu);
    }
    

    public static void removeMenu(PopupMenu menu) {
        menuTable.remove(menu);
    }
    
    public static void closeAllSubMenus(boolean returnToBasePage) {
        // Forgets every screen at once; with false, the widget now shown stays on screen.
        menuTable.clear();
        if (returnToBasePage) {
            Application.setWidget(basePage);
        }
    }
    
    public static void refreshMenus() {    
        Enumeration enumeration = menuTable.keys();
        while (enumeration.hasMoreElements()) {
            Object key = enumeration.nextElement();
            SubMenuScreen page = (SubMenuScreen)menuTable.get(key);
            page.refresh();
        }
        // One repaint after all screens are rebuilt.
        Application.repaint();
    }
    
}
