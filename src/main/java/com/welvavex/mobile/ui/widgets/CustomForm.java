package com.welvavex.mobile.ui.widgets;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.IConfirmationListener;
import com.welvavex.mobile.ui.ContextMenu;
import com.welvavex.mobile.ui.ListWidget;
import com.welvavex.mobile.ui.MenuListener;
import com.welvavex.mobile.ui.PopupMenu;
import com.welvavex.mobile.ui.PrimaryWidget;
import com.welvavex.mobile.ui.Widget;

import java.util.Vector;

/**
 * Use this class to create your custom forms.
 *
 */
public class CustomForm extends MultiWidget implements PrimaryWidget, PopupMenu,
                                                       IConfirmationListener {

    /**
     * Previous Widget being displayed
     */
    protected PrimaryWidget back;

    /**
     * Label of the back soft key
     */
    private String backText;

    /**
     * Title of the Form
     */
    protected String title;

    /**
     * Custom form commands
     */
    Vector commands = new Vector();

    /**
     * The listener
     */
    CustomFormListener listener;

    /**
     * Whether to ask for confirmation before leaving a form with unsaved changes
     */
    private boolean checkChanged;

    /**
     * Constructor
     *
     * @param title
     *            - form title
     * @param back
     *            - Widget to display when the back key is pressed.
     */
    public CustomForm(String title, PrimaryWidget back) {
        // back may be null. goBack then depends on the back label.
        this.title = title;
        this.back = back;
    }

    /**
     * Navigate back to the previous widget.
     */
    protected void goBack() {
        // With no back widget, only a back label of "Quit", in any case, closes the application.
        // Any other label does nothing.
        if (back != null) {
            Application.setWidget(back);
        } else if ("Quit".equalsIgnoreCase(backText)) {
            Application.close();
        }
    }

    /**
     * Overriding the back function to display alerts based on the form contents
     * has changed or not.
     */
    public void back() {
        // A confirmation is shown only when checking is switched on and the form reports changes.
        // The answer comes back through confirmAction with action "discard".
        if (checkChanged && isChanged()) {
            Application.getApplicationContainer().confirm("Discard Changes?",
                                                          "Your changes have not been saved.\nDo you wish to discard changes?", this,
                                                          "discard");
        } else {
            goBack();
        }
    }

    /**
     * Called when the user answers a confirmation.
     * 
     * @param ok
     *            - boolean for user confirmed the action
     * @param action
     *            - the action that was asking the confirmation
     */
    public void confirmAction(boolean ok, String action) {
        // The action string must match the one passed in back(). A negative answer leaves the form
        // showing.
        if (action.equals("discard") && ok) {
            goBack();
        }
    }

    /**
     * Add a widget to the form.
     *
     * @param widget
     *            - any widget implemented width.
     */
    public void append(Widget widget) {
        // A text box is preceded by a SimpleTextWidget holding its field name, added just before
        // the box itself. Both use layout 0.
        if (widget instanceof CustomTextBoxWidget) {
            addWidget(new SimpleTextWidget(((CustomTextBoxWidget) widget).fieldName), 0);
        }
        addWidget(widget, 0);
    }

    /**
     * Add a widget to the form in a row or column format.
     *
     * @param widget
     *            - any widget implemented with.
     * @param layout
     *            - layout constant
     */
    public void append(Widget widget, int layout) {
        // Same label-then-box pairing as above, and both are added with the given layout.
        if (widget instanceof CustomTextBoxWidget) {
            addWidget(new SimpleTextWidget(((CustomTextBoxWidget) widget).fieldName), layout);
        }
        addWidget(widget, layout);
    }

    /**
     * Adds a command to the CustomForm.
     *
     * @param cmd
     *            - command to be added.
     */
    public void addCommand(CustomFormCommand cmd) {
        // Duplicates are not rejected. Callers can check first with containsCommand.
        commands.addElement(cmd);
    }

    /**
     * Contains the same command added to the CustomForm.
     *
     * @param cmd
     *            - command to be checked.
     * @return value returned is true when the form contains the same command.
     */
    public boolean containsCommand(CustomFormCommand cmd) {
        // Commands are matched by label only, case-sensitively, whatever their type.
        boolean found = false;
        int size = commands.size();

        for (int i = 0; i < size; i++) {
            CustomFormCommand command = (CustomFormCommand) commands.elementAt(i);

            if (command.getLabel().equals(cmd.getLabel())) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Remove all commands added to the CustomForm.
     */
    public void removeAllCommands() {
        commands.removeAllElements();
    }

    /**
     * Set the listener to handle the form commands.
     *
     * @param listener
     */
    public void setCommandListener(CustomFormListener listener) {
        this.listener = listener;
    }

    /**
     * @see PrimaryWidget
     */
    public boolean showMenuBar() {
        return true;
    }

    /**
     * @see PrimaryWidget
     */
    public boolean showTitle() {
        return true;
    }

    /**
     * @see PrimaryWidget
     */
    public String getTitle() {
        return title;
    }

    /**
     * Set the back softkey text
     *
     * @param backText
     *            - softkey text to be set
     */
    public void setBackText(String backText) {
        this.backText = backText;
    }

    /**
     * @see PrimaryWidget
     * @return String - the back softkey label
     */
    public String getBackText() {
        // An explicit label comes first. With no back widget the label is empty, otherwise it is
        // the default back label.
        return backText != null ? backText : back == null ? "" : MenuListener.DEFAULT_BACK_LABEL;
    }

    /**
     * @see PrimaryWidget
     */
    public PopupMenu getMenu() {
        // The form acts as its own popup menu.
        return this;
    }

    /**
     * @see PopupMenu
     */
    public String getCenterSoftkeyText() {
        return "";
    }

    /**
     * @see PrimaryWidget
     */
    public ContextMenu getContextMenu() {
        return null;
    }

    /**
     * Add all the menu items.
     *
     * @param list
     *            - ListWidget that will contain the menu items.
     */
    public void addMenuItems(ListWidget list) {
        int size = commands.size();

        for (int i = 0; i < size; i++) {
            CustomFormCommand cmd = (CustomFormCommand) commands.elementAt(i);
            // Each row shows the label and carries the command as its identifier, which is handed
            // back to menuItemSelected.
            list.append(new Object[] { cmd.getLabel() }, cmd);
        }
    }

    /**
     * @see PopupMenu
     */
    public String getMenuLabel() {
        return MenuListener.DEFAULT_MENU_LABEL;
    }

    /**
     * Passes a selected menu item to the listener.
     *
     * @param commandType
     *            - Type of command being selected.
     * @param identifier
     *            - the selected command, or null.
     */
    public int menuItemSelected(int commandType, Object identifier) {
        int result = 0;
        // A null selection returns 0 without calling the listener. A non-null one must be a
        // CustomFormCommand, and a listener must be set.
        if (identifier == null) {
            result = 0;
        } else {
            listener.commandAction((CustomFormCommand) identifier, this);
            result = 1;
        }
        return result;
    }

    /**
     * @param checkChanged
     *            - boolean for check form if it's changed or not
     */
    public void setCheckChanged(boolean checkChanged) {
        this.checkChanged = checkChanged;
    }
}
