/*
 * Lists a setting's possible values as rows and preselects the row whose mapped value equals the
 * item's current string. When Select is pressed, it stores the chosen row's mapped value, tells an
 * optional handler, and returns to the previous widget. The values table maps each displayed label
 * to the string that gets stored. Rows are appended in the order the table enumerates its keys,
 * and getValue reads a row's label back for the lookup.
 */
package com.welvavex.mobile.config;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.keys.Keys;
import com.welvavex.mobile.ui.ContextMenu;
import com.welvavex.mobile.ui.ListWidget;
import com.welvavex.mobile.ui.MenuListener;
import com.welvavex.mobile.ui.PopupMenu;
import com.welvavex.mobile.ui.PrimaryWidget;
import com.welvavex.mobile.ui.Widget;
import com.welvavex.mobile.ui.WidgetHandler;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class SettingsValueListScreen extends ListWidget implements PopupMenu, PrimaryWidget {

    protected ConfigurationItem configItem;
    private PrimaryWidget back;
    protected Hashtable values;
    private String originalValue;

    private Widget widgetHandler;

    public SettingsValueListScreen(PrimaryWidget back, ConfigurationItem configItem, String title, Hashtable possibleValues) {
        super(1, false);

        setTitle(title);

        this.back = back;
        this.configItem = configItem;
        this.values = possibleValues;

        Enumeration e = values.keys();
        // toString goes through getStringValue, so this is the persisted value if there is one,
        // and otherwise the default.
        originalValue = configItem.toString();
        int i = 0;
        while (e.hasMoreElements()) {
            String keyValue = e.nextElement().toString();
            Object[] fi = { keyValue };
            this.append(fi, null);
            
            // If several labels map to equal values, the last one enumerated ends up selected; if
            // none match, no row is selected here.
            if (values.get(keyValue).toString().equals(originalValue)) {
                setSelectedIndex(i);
            }
            i++;
        }
    }

    public void addMenuItems(ListWidget list) {
        Object[] fits = { MenuListener.DEFAULT_BACK_LABEL };
        list.append(fits, MenuListener.DEFAULT_BACK_LABEL);
        fits = new Object[] { MenuListener.DEFAULT_SAVE_LABEL };
        list.append(fits, MenuListener.DEFAULT_SAVE_LABEL);
    }

    public String getMenuLabel() {
        return null;
    }

    public int menuItemSelected(int index, Object itemObj) {
        return 0;
    }

    public boolean widgetKeyPressed(int keyCode) {
        // Select is handled here only when the base list did not consume the key. The steps then
        // run in order: store the value, notify the handler, then switch back.
        boolean handled = super.widgetKeyPressed(keyCode);
        if (!handled) {
            if (keyCode == Keys.KEY_CODE_SELECT.keyCode) {
                // Column 0 of the selected row holds the label, and the label is looked up in
                // values to get the string to store. That string is persisted when the item was
                // built with persist true.
                configItem.setStringValue(values.get(getValue(getSelectedIndex(), 0)).toString());
                if (widgetHandler != null) {
                   ((WidgetHandler)widgetHandler).closed(this);
                }
                back();
                handled = true;
            }
        }
        return handled;
    }

    public void back() {
        if (back != null) {
            Application.setWidget(back);
        }
    }

    public String getBackText() {
        return MenuListener.DEFAULT_BACK_LABEL;
    }

    public PopupMenu getMenu() {
        return null;
    }

    public boolean showMenuBar() {
        return true;
    }

    public boolean showTitle() {
        return true;
    }
    
    public boolean forceWidgetToggleDisplay() {
        return false;
    }

    /**
     * @return The widget from which the setting is being changed.
     */
    public Widget getWidgetHandler() {
        return widgetHandler;
    }

    /**
     * Sets the widget that will be notified when the setting is changed.
     * @param  widgetHandler  Must implement WidgetHandler.
     */
    public void setWidgetHandler(Widget widgetHandler) {
        this.widgetHandler = widgetHandler;
    }

    public String getCenterSoftkeyText() {
        return "";
    }
    
    public ContextMenu getContextMenu(){
        return null;
    }
}
