/*
 * Adapts the frame-based application container to an Android activity. It turns the active
 * widget's popup and context menus into the vectors that Android options and context menus read,
 * and maps a chosen index back to an identifier, a nested menu or a submenu screen. Repaints, menu
 * closing, dialogs, toasts and pointer events are posted to one Handler, so they run on the thread
 * that created it. Alert widgets wait in a SparseArray keyed by their hashCode, which is also the
 * dialog id given to showDialog, until getAlertWidget takes them out. While modalDialogOpen is
 * set, pointer events are dropped.
 */
package com.welvavex.mobile.android.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.widget.Toast;

import com.welvavex.mobile.DisplayScreen;
import com.welvavex.mobile.IConfirmationListener;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.ui.AlertWidget;
import com.welvavex.mobile.ui.ConfirmationWidget;
import com.welvavex.mobile.ui.ContextMenu;
import com.welvavex.mobile.ui.FrameApplicationContainer;
import com.welvavex.mobile.ui.FrameWidget;
import com.welvavex.mobile.ui.List;
import com.welvavex.mobile.ui.ListWidget;
import com.welvavex.mobile.ui.PopupMenu;
import com.welvavex.mobile.ui.PrimaryWidget;
import com.welvavex.mobile.ui.TabbedCollectionWidget;
import com.welvavex.mobile.ui.Widget;
import com.welvavex.mobile.ui.widgets.SubMenuScreen;

import java.util.Vector;

/**
 * Application container specific for Android devices.
 *
 */
public class AndroidApplicationContainer extends FrameApplicationContainer {

    /**
     * Static handoff read by AndroidListActivity.onCreate, so it must be assigned before that
     * activity starts.
     */
    public static PrimaryWidget sWidget;

    // update the view
    public static final int UPDATE_VIEW = 4919;

    // close menu
    public static final int CLOSE_MENU = UPDATE_VIEW + 1;

    /**
     * Created on the first displayProgressDialog and reused by later calls.
     */
    private ProgressDialog mProgressDialog;

    // current top menu and context menu
    private PopupMenu currentMenu = null;

    private ContextMenu currentContextMenu = null;

    // popup menu and context menu items
    private ListWidget menuItemList = null;

    private ListWidget contextMenuItemList = null;

    // commands list refreshed when menu list is updated
    private Vector<String> commandLabels;

    /**
     * Labels, icons and items gain an entry only for one- or two-column rows, while identifiers
     * gain one for every row, so index i refers to the same row in all four only when each row has
     * one or two columns.
     */
    private Vector<String> commandIcons;

    private Vector<Object> commandIdentifiers;

    private Vector<Object> commandItems;
    
    /**
     * Identifiers of the current context menu's rows, refilled by createContextMenu and emptied
     * after each selection.
     */
    private Vector<Object> contextMenuIdentifiers;

    // Android activity for which this container is being created
    public Activity activity = null;

    // android handler to handle the UI thread
    Handler updateHandler = new Handler() {
        // A Handler built with no Looper argument uses the creating thread's Looper, so this runs
        // on the thread that constructed the container.
        @Override
        public void handleMessage(Message msg) {
            // msg.what holds the WHAT constant
            if (msg.what == CLOSE_MENU) {
            	try {
            		// Any exception from closing the options menu is printed and swallowed, so the
            		// handler keeps processing later messages.
            		activity.closeOptionsMenu();
            	} catch(Exception ex) {
            		ex.printStackTrace();
            	}
            } else if (msg.what == UPDATE_VIEW) {
                canvas.repaint();
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Maps a widget's hashCode, the same int passed to activity.showDialog, to its widget until
     * getAlertWidget removes it.
     */
    private SparseArray<AlertWidget> mAlertWidgets;

    /**
     * Set inside the posted runnables just before showDialog and cleared by closeModalDialog or
     * setShowModalDialog.
     */
    protected boolean modalDialogOpen = false;

    /**
     * Constructor of AndroidApplicationContainer
     */
    public AndroidApplicationContainer(DisplayScreen canvas, Activity activity) {
        super(canvas);
        this.canvas = canvas;
        this.activity = activity;
        canvas.initFonts();
        // Current list of menu commands
        commandLabels = new Vector<String>();
        commandIcons = new Vector<String>();
        commandIdentifiers = new Vector<Object>();
        commandItems = new Vector<Object>();
        contextMenuIdentifiers = new Vector<Object>();
        // These flags are static, so they change wrap and menu behaviour for every list, tabbed
        // collection and frame widget in the process, not only this container.
        super.softKeysEnabled = false;
        List.DEFAULT_WRAP_BEHAVIOR = false;
        TabbedCollectionWidget.ALLOW_WRAPPING = false;
        FrameWidget.SHOW_MENU_WITH_SINGLE_ITEM = true;
    }

    /**
     * Retrieves current the menu labels
     * 
     * @return current menu command labels
     */
    public Vector<String> getCommandLabels() {
        return commandLabels;
    }

    /**
     * Retrieves current the menu icons
     * 
     * @return current menu command icons
     */
    public Vector<String> getCommandIcons() {
        return commandIcons;
    }

    /**
     * Retrieves current the menu commands
     * 
     * @return current menu command identifiers
     */
    public Vector<Object> getCommandObjects() {
        return commandIdentifiers;
    }

    private String getMenuItemLabel(Object item) {
        // PopupMenu items show their menu label, and any other item shows its toString(); a String
        // row "Save" shows as "Save".
        String itemLabel = item.toString();
        if (item != null && item instanceof PopupMenu) {
            itemLabel = ((PopupMenu) item).getMenuLabel();
        }

        return itemLabel;
    }

    private String getContextMenuItemLabel(Object item) {
        String itemLabel = item.toString();
        if (item != null && item instanceof ContextMenu) {
            itemLabel = ((ContextMenu) item).getContextMenuLabel();
        }

        return itemLabel;
    }

    /**
     * Commands are rebuilt first, so when the superclass refresh runs, the vectors already
     * describe the current widget's menu.
     */
    public void refreshMenu() {
        updateCommands();
        super.refreshMenu();
    }

    /**
     * Creates commands data based on the current activated form
     */
    private void updateCommands() {
        Debug.debugWrite("AAC: updateCommands()");
        // All four vectors are cleared first, so they stay empty when there are no frames, no
        // widget or no menu. For a row {icon, "Save"}, the icon's toString() goes to icons, "Save"
        // to labels and items. A one-column row {"Open"} gets a null icon.
        try {
            commandLabels.removeAllElements();
            commandIcons.removeAllElements();
            commandIdentifiers.removeAllElements();
            commandItems.removeAllElements();
            if (frames != null) {
                PrimaryWidget w = frames.getWidget();
                if (w != null) {
                    currentMenu = w.getMenu();
                    if (currentMenu != null) {
                        menuItemList = new ListWidget(1,
                                false);
                        currentMenu.addMenuItems(menuItemList);
                        int len = menuItemList.getSize();
                        for (int i = 0; i < len; i++) {
                            Object[] menuRow = menuItemList.getItem(i);
                            if (menuRow.length == 1) {
                                commandLabels.add(getMenuItemLabel(menuRow[0]));
                                commandItems.add(menuRow[0]);
                                commandIcons.add(null);
                            }
                            else if (menuRow.length == 2) {
                                commandIcons.add(menuRow[0].toString());
                                commandLabels
                                        .add(getMenuItemLabel(menuRow[1]));
                                commandItems.add(menuRow[1]);
                            }

                            // The list widget's identifier is what menuItemSelected later hands
                            // back to the menu.
                            commandIdentifiers
                                    .add(menuItemList.getIdentifier(i));
                        }
                    }
                    else {
                        menuItemList = null;
                    }
                }
            }
        }
        catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Analyzes selected menu item
     * 
     * @param indx
     *            of current selected item
     * @return true if invoked
     */
    public boolean menuItemSelected(int indx) {

        Debug.debugWrite("AndroidApplicationContainer: "
                + "menuItemSelected(): index=" + indx + "size="
                + commandIdentifiers.size());
        // An in-range index returns true even when currentMenu is null and nothing is dispatched.
        if (indx < commandIdentifiers.size()) {
            if (currentMenu != null) {

                Debug.debugWrite("AAC: current Menu is from :"
                        + currentMenu.getClass()
                        + " commandIdentifiers.get(indx)="
                        + commandIdentifiers.get(indx).getClass());

                // A ContextMenu item closes the options menu and sets openSubMenu, so
                // createContextMenu keeps this menu instead of the widget's own. The display
                // screen must be an AndroidScreen for the cast. A PopupMenu opens a submenu
                // screen, and anything else goes to the current menu with its identifier.
                if (commandItems.get(indx) instanceof ContextMenu) {

                    currentContextMenu = (ContextMenu) commandItems.get(indx);
                    activity.closeOptionsMenu();
                    openSubMenu = true;
                    activity
                            .openContextMenu((AndroidScreen) getDisplayScreen());
                }
                else if (commandItems.get(indx) instanceof PopupMenu) {
                    PopupMenu popupMenu = (PopupMenu) commandItems.get(indx);
                    Debug.debugWrite("Calling popupmenu=" + popupMenu.getClass());
                    SubMenuScreen.openSubMenu(popupMenu, getWidget());
                }
                else {
                    int ret = currentMenu.menuItemSelected(1, commandIdentifiers.get(indx));
                    Debug.debugWrite("Return from MenuItemSelected=" + ret);
                }
            }

            return true;
        }
        else {
            return false;
        }
    }

    public void openContextMenu() {
        activity.openContextMenu((AndroidScreen) getDisplayScreen());
    }

    // openSubMenu flag is used to indicate if a sub context/options
    // menu is opened.
    public boolean openSubMenu;

    /**
     * Analyzes selected context menu item
     * 
     * @param indx
     *            of current selected item
     * @return true if invoked
     */
    public boolean contextMenuItemSelected(int indx) {

        Debug.debugWrite("AndroidApplicationContainer: "
                + "contextMenuItemSelected(): index=" + indx);

        // A nested ContextMenu becomes current and the menu is reopened with openSubMenu set, so
        // createContextMenu builds from it. A plain item is passed to the current context menu and
        // ends the submenu chain.
        if (indx < contextMenuIdentifiers.size()) {
            if (currentContextMenu != null) {
                
                if (contextMenuIdentifiers.get(indx) instanceof ContextMenu){
                	currentContextMenu = (ContextMenu) contextMenuIdentifiers.get(indx);
					// Cleared before reopening; createContextMenu refills it from the new current
					// menu.
					contextMenuIdentifiers.removeAllElements();
					activity.closeContextMenu();
					openSubMenu = true;
					activity.openContextMenu((AndroidScreen) getDisplayScreen());
                }
                else {
                	openSubMenu = false;
                	currentContextMenu.contextMenuItemSelected(1, contextMenuIdentifiers.get(indx));
                	contextMenuIdentifiers.removeAllElements();
                }
            }

            return true;
        }
        return false;
    }

    public boolean openMenu() {
        // Requires frames to be set.
        return frames.openMenu();
    }

    public void repaint() {
        // Posting UPDATE_VIEW makes the repaint run on the handler's thread, whichever thread
        // calls this.
        Message msg = new Message();
        msg.what = UPDATE_VIEW;
        updateHandler.sendMessage(msg);
    }

    public void setTitle(String title) {
        activity.setTitle(title);
    }

    public void closeMenu() {
        Message msg = new Message();
        msg.what = CLOSE_MENU;
        updateHandler.sendMessage(msg);
    }

    public void setContextMenuOpen(boolean isCtxtMenuOpen) {
        super.setContextMenuOpen(isCtxtMenuOpen);
        // Closing the context menu also ends any submenu chain, so the next createContextMenu
        // starts again from the widget's own context menu.
        if (!isCtxtMenuOpen) {
            openSubMenu = false;
        }
    }

    public String getContextMenuTitle() {
        Debug.debugWrite("AAC: getContextMenuTitle");
        return (currentContextMenu != null) ? currentContextMenu
                .getContextMenuTitle() : null;
    }

    public void createContextMenu() {
        if (frames != null) {
            PrimaryWidget w = frames.getWidget();

            // The widget must be non-null here, since its class is read for the debug line.
            Debug.debugWrite("AAC: createContextMenu: current w is: " + w.getClass().getName());
            // With openSubMenu set, the nested menu picked in menuItemSelected or
            // contextMenuItemSelected is kept instead of the widget's own context menu.
            if (!openSubMenu) {
            	currentContextMenu = w.getContextMenu();
            	contextMenuIdentifiers.removeAllElements();
            }

            if (currentContextMenu != null) {
                contextMenuItemList = new ListWidget(1,
                        false);
                
                // Cleared again so that a reopened submenu never appends to the previous menu's
                // identifiers.
                contextMenuIdentifiers.removeAllElements();

                Debug.debugWrite("AAC: createContextMenu: "
                                + "adding items into list widget");

                currentContextMenu.addContextMenuItems(contextMenuItemList);

                int len = contextMenuItemList.getSize();

                Debug.debugWrite("AAC: createContextMenu: len: " + len);
                for (int i = 0; i < len; i++) {

                    Debug.debugWrite("AAC: createContextMenu: item: "
                            + contextMenuItemList.getIdentifier(i).getClass().getName());
                    contextMenuIdentifiers.add(
                            contextMenuItemList.getIdentifier(i));
                }
            }
            else {
                contextMenuItemList = null;
            }
        }
    }

    public Vector<String> getContextMenuLabels() {
        Debug.debugWrite("AAC: getContextMenuLabels: ");

        Vector<String> labels = new Vector<String>();

        // Labels come from the first column of each row of the list built by createContextMenu.
        // Nested ContextMenu items show their context menu label. Without a list, the result is an
        // empty vector.
        if (contextMenuItemList != null) {

            int len = contextMenuItemList.getSize();
            Debug.debugWrite("AAC: getContextMenuLabels: len: " + len);
            for (int i = 0; i < len; i++) {

                labels.add(getContextMenuItemLabel(contextMenuItemList
                        .getItem(i)[0]));

                Debug.debugWrite("AAC: getContextMenuLabels: label: "
                        + labels.elementAt(i));
            }
            return labels;
        }

        return labels;
    }

    /**
     * @return the activity
     */
    public Activity getActivity() {
        return activity;
    }

    public void confirm(String title, String message,
            IConfirmationListener confirmationListener, String confirmAction) {
        final AlertWidget alertWidget = new ConfirmationWidget(title, message,
                confirmationListener, confirmAction);

        if (mAlertWidgets == null) {
        	mAlertWidgets = new SparseArray<AlertWidget>();
        }
        // The hashCode key matches the dialog id passed to showDialog, so getAlertWidget can find
        // this widget from that id.
        mAlertWidgets.put(alertWidget.hashCode(), alertWidget);

        updateHandler.post(new Runnable() {
            public void run() {

                modalDialogOpen = true;
                activity.showDialog(alertWidget.hashCode());
            }
        });
    }

    /**
     * Returns the widget and removes it, so a second lookup with the same id gets null from the
     * SparseArray. The lazy creation lets this be called before any dialog was shown.
     */
    public AlertWidget getAlertWidget(int hashCode) {
        if (mAlertWidgets == null) {
        	mAlertWidgets = new SparseArray<AlertWidget>();
        }
        final AlertWidget alertWidget = mAlertWidgets.get(hashCode);
        mAlertWidgets.remove(hashCode);
        return alertWidget;
    }

    public void displayModalDialog(final Widget widget) {
        // Only AlertWidgets become Android dialogs; other widgets use the superclass display.
        if (widget instanceof AlertWidget) {
            if (mAlertWidgets == null) {
            	mAlertWidgets = new SparseArray<AlertWidget>();
            }
            mAlertWidgets.put(widget.hashCode(), (AlertWidget) widget);

            updateHandler.post(new Runnable() {
                public void run() {

                    modalDialogOpen = true;
                    activity.showDialog(widget.hashCode());
                }
            });
        }
        else {
            super.displayModalDialog(widget);
        }
    }
    
    public void toast(String title, String message, int durationInSecs) {
    	// The duration is ignored; the message is shown as an alert toast.
    	alert(title, message);
    }

    public AlertWidget alert(final String title, final String message) {
        updateHandler.post(new Runnable() {
            public void run() {

                String toastMessage = message;
                // A title of "Error" and a message "x" give "Error: x"; a null or empty title
                // leaves the message alone.
                if (title != null && !title.equals("")) {
                    toastMessage = title + ": " + message;
                }
                // display (large) amount of data
                Toast.makeText(activity, toastMessage, Toast.LENGTH_LONG).show();
                // Messages over 150 characters get a second LENGTH_LONG toast queued, keeping the
                // text on screen about twice as long.
                if (toastMessage.length() > 150){
               		Toast.makeText(activity, toastMessage, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Always returns null, since no AlertWidget is created.
        return null;
    }

    @Override
    public void pointerDragged(final int x, final int y) {
        // The modal check happens when the event arrives, not when the posted runnable runs, so
        // events queued just before a dialog opens are still delivered.
        if (!isModalDialogShown()) {
            updateHandler.post(new Runnable() {
                public void run() {
                    // do dragged event conducting on UI thread
                    AndroidApplicationContainer.super.pointerDragged(x, y);
                }
            });
        }
    }

    @Override
    public void pointerPressed(final int x, final int y) {
        if (!isModalDialogShown()) {
            updateHandler.post(new Runnable() {
                public void run() {
                    // do pressed event conducting on UI thread

                    AndroidApplicationContainer.super.pointerPressed(x, y);
                }
            });
        }
    }

    @Override
    public void pointerReleased(final int x, final int y) {
        if (!isModalDialogShown()) {
            updateHandler.post(new Runnable() {
                public void run() {
                    // do released event conducting on UI thread
                    AndroidApplicationContainer.super.pointerReleased(x, y);
                }
            });
        }
    }

    @Override
    public void pointerActivated(final int x, final int y) {
        if (!isModalDialogShown()) {
            updateHandler.post(new Runnable() {
                public void run() {
                    // do activated event conducting on UI thread
                    AndroidApplicationContainer.super.pointerActivated(x, y);
                }
            });
        }
    }

    public boolean isModalDialogShown() {
        return modalDialogOpen;
    }

    public void setShowModalDialog(boolean dialogOpen) {
        modalDialogOpen = dialogOpen;
    }

    public void closeModalDialog(Widget widget) {
        // Uses the same hashCode id that showDialog received. removeDialog also drops the
        // activity's cached dialog, so a later showDialog with that id builds it anew.
        activity.removeDialog(widget.hashCode());
        modalDialogOpen = false;
    }

    public void post(Runnable runnable) {
        updateHandler.post(runnable);
    }
    
    /**
     * The first run creates an indeterminate, cancelable dialog, and later runs show the same
     * instance again.
     */
    final Runnable mShowDialog = new Runnable() {
        public void run() {
            if (mProgressDialog == null) {
                mProgressDialog = ProgressDialog.show(activity, "Please Wait",
                        "Processing...", true, true);
            } else {
                mProgressDialog.show();
            }
        }
    };
    
    public void displayProgressDialog() {
        updateHandler.post(mShowDialog);
    }

    public void dismissProgressDialog() {
        // Needs an earlier displayProgressDialog; the handler runs posts in order, so a display
        // followed by a dismiss creates the dialog before dismissing it.
        updateHandler.post(new Runnable() {
            public void run() {
                mProgressDialog.dismiss();
            }
        });
    }
}
