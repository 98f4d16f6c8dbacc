/*
 * Frames one primary widget on screen and routes painting and input through layers stacked above
 * it: a queue of modal dialogs, a stack of open popup and context menu lists, and a queue of toast
 * messages. Key and pointer handlers offer each event to the head dialog first, then the topmost
 * menu list, then the framed widget, and finally to the softkeys, which open the options menu or
 * go back. updateSoftkeyCommand fills the softkey labels that drawSoftKeyCommand paints, and
 * painting records the static touch regions that the pointer handlers test, so labels, drawing and
 * hit testing must run in that order. On touch handsets other than Android, a Timer-driven inner
 * task opens a context menu after a long press on a highlighted row and, on Nokia, closes it
 * again. Popup menu lists are cached per PopupMenu and rebuilt in place by refreshMenu.
 */
package com.welvavex.mobile.ui;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.config.SettingsValueListScreen;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.debug.DebugScreen;
import com.welvavex.mobile.keys.Keys;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.ui.widgets.MultiWidget;
import com.welvavex.mobile.util.Film;
import com.welvavex.mobile.util.TextUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * FrameWidget, which holds a single widget plus an options menu and a frame
 */
public class FrameWidget {

    /**
     * Frame modes are bit combinations of FRAME_TITLE, FRAME_TABS and FRAME_SOFTKEYS: 7 = 1|2|4
     * sets all three, 5 = 1|4 is title plus softkeys without tabs, 4 is softkeys alone and 0 is no
     * frame.
     */
    public static final int     FRAME_MODE_ALL = 7;
    public static final int     FRAME_MODE_NO_TABS = 5;
    public static final int     FRAME_MODE_NONE = 0;
    public static final int     FRAME_MODE_SOFTKEY_ONLY = 4;

    protected static final int  FRAME_TITLE = 1;
    protected static final int  FRAME_TABS = 2;
    protected static final int  FRAME_SOFTKEYS = 4;
    /**
     * Sentinel for titleYCoordinate; drawTitle only moves the title text when the coordinate
     * differs from this value.
     */
    public static final int     INITIAL_TITLE_Y_COORDINATE = -1000;

    /**
     * Determines whether the menu will be opened / displayed when it only contains one item.
     */
    public static boolean SHOW_MENU_WITH_SINGLE_ITEM = false;
    /**
     * drawOverlays compares menuOrientation with MENU_TOP to pin the options menu to the top of
     * the overlay area; any other value lets the softkey anchor and flip state decide where the
     * menu goes.
     */
    public static boolean MENU_TOP = true;
    public static boolean MENU_BOTTOM = false;
    /**
     * Static, so shared by every FrameWidget; toggled in widgetKeyPressed, and while true
     * drawTitle paints nothing.
     */
    protected static boolean fullScreen = false;
    public static boolean drawTextBox = true;
    /**
     * When set away from INITIAL_TITLE_Y_COORDINATE, drawTitle places the title text at this value
     * plus MarginTitleBar instead of at the frame top plus MarginTitleBar.
     */
    public static int titleYCoordinate = INITIAL_TITLE_Y_COORDINATE;
    
    /**
     * Static hit targets shared by all instances, rebuilt by drawSoftKeyCommand and drawFrame on
     * each paint; a null region means that key or bar is not drawn, and every hit test checks for
     * null before calling contains.
     */
    protected static TouchRegion leftSoftKeyRegion = null;
    protected static TouchRegion rightSoftKeyRegion = null;
    protected static TouchRegion centerSoftkeyRegion = null;
    /**
     * The top and bottom frame margins, created in the constructor and tested by useDebugScreen
     * for the tap sequence that opens the debug screen.
     */
    protected static TouchRegion debugTopRegion = null;
    protected static TouchRegion debugBottomRegion = null;
    protected static TouchRegion bottomBarRegion = null;
    protected static TouchRegion titleBarRegion = null;

    private static boolean menuOrientation = MENU_BOTTOM;

    /**
     * Border width given to cached popup menu lists, and the amount drawFrame shifts its content
     * outline to the left.
     */
    private static int POPUP_BORDER_WIDTH = 1;

    protected int originalFrameMode;
    /**
     * hideFrameBorders changes this for exactly one outline; drawFrame restores
     * StyleSheet.ColorFrameBorder right after drawing with it.
     */
    private int frameBorderColor = StyleSheet.ColorFrameBorder;
    /**
     * Last key code seen by widgetKeyPressed, printed in the bottom-right readout while debugging
     * is enabled.
     */
    private int debugLastKeyPressed = 0;

    protected boolean active = false;
    protected PrimaryWidget widget;
    /**
     * Receives selections from the topmost open menu; openMenu and openContextMenu set it,
     * closeMenu restores it from the next entry down on the same stack or leaves it null.
     */
    protected MenuListener menuListener = null;

    /**
     * Maps each PopupMenu to the ListWidget built for it; setupMenu fills and trims it, and
     * refreshMenu empties it when no popup is open.
     */
    private Hashtable menuCache = new Hashtable();
    /**
     * Where the current gesture began; used for the drag threshold, for picking the context menu
     * row on activation, and to tell whether a release in a bar started outside the bars.
     */
    private int pointerPressX;
    private int pointerPressY;

    /**
     * Area passed to the last drawOverlays call, kept so the context menu rectangle can be
     * recomputed for hit testing outside painting.
     */
    private int drawOverlaysLeft;
    private int drawOverlaysTop;
    private int drawOverlaysWidth;
    private int drawOverlaysHeight;
    /**
     * Rectangle of the topmost menu as last computed by drawOverlays or
     * coordinatesWithinContextMenuBoundaries.
     */
    private int menuX;
    private int menuY;
    private int menuWidth;
    private int menuHeight;
    /**
     * Set once a drag moves further than the touch activation threshold from the press point,
     * which cancels the long-press timer; reset on every press.
     */
    private boolean draggedBeyondDragThreshold;
    /**
     * Replaced by startContextMenuTimer on each scheduling, so at most one context menu task is
     * pending; the references stay non-null after cancellation.
     */
    private Timer contextMenuTimer;
    private ContextMenuTimerTask contextMenuTimerTask;

    /**
     * Long-press timing in milliseconds: the first highlight check runs 2000/8 = 250 ms after a
     * press, further checks every 2000/4 = 500 ms until the row is highlighted, and the context
     * menu opens 2000 ms after that.
     */
    private final int CONTEXT_MENU_LONG_PRESS_TIME = 2000;
    /**
     * On Nokia handsets a timed context menu closes itself 4000 ms after opening unless a press
     * inside it has cleared allowMenuToBeClosed.
     */
    private final int CONTEXT_MENU_SELECTION_TIME = 4000;

    /**
     * Modal dialog box queue. Only dialog box at position #0 is allowed to display and get events.
     */
    private Vector modalDialogQueue = new Vector();
    /**
     * FIFO of ToastWidget; drawOverlays paints only the head and drops it once its display time
     * has completed.
     */
    private Vector toastMessageQueue = new Vector();
    /**
     * Resource string loaded lazily on the first paint that needs the banner.
     */
    private String notAvailableForPublicRelease;

    /**
     * Read once at construction; -1 places a label at the softkey margin, any other value is the
     * distance from the left or right screen edge at which the label is drawn and its touch region
     * centered.
     */
    private int landscapeLeftSoftkeyOffset = (int) ConfigurationManager.landscapeLeftSoftkeyOffset.get();
    private int landscapeRightSoftkeyOffset = (int) ConfigurationManager.landscapeRightSoftkeyOffset.get();
    private int portraitLeftSoftkeyOffset = (int) ConfigurationManager.portraitLeftSoftkeyOffset.get();
    private int portraitRightSoftkeyOffset = (int) ConfigurationManager.portraitRightSoftkeyOffset.get();

    /**
     * Written both here and by ContextMenuTimerTask: allowMenuToBeClosed lets the timed close and
     * the release-time cancel happen, allowMenuToBeOpened lets queued highlight checks and opens
     * proceed.
     */
    private boolean allowMenuToBeClosed;
    private boolean allowMenuToBeOpened;
                    
    protected int softkeyBarAnchor;
    /**
     * Title bar height is the top margin minus MarginTitleBar above and below; for example
     * MarginFrameTop 30 and MarginTitleBar 3 give 24.
     */
    private final int TITLE_HEIGHT = StyleSheet.MarginFrameTop - (StyleSheet.MarginTitleBar * 2);

    /**
     * Labels filled by updateSoftkeyCommand and read by drawSoftKeyCommand; null or empty means
     * the key and its touch region are not drawn.
     */
    private String rightKeyText = null;
    private String leftKeyText = null;
    private String centerSoftKeyLabel;
    protected ApplicationContainer parent;

    /**
     * Last pointer positions per event kind, recorded only while debugging and painted as marker
     * squares by drawOverlays.
     */
    private int lastPointPressedx;
    private int lastPointPressedy;
    private int lastPointActivatedx;
    private int lastPointActivatedy;
    private int lastPointReleasedx;
    private int lastPointReleasedy;
    private int lastPointScrolledx;
    private int lastPointScrolledy;
    /**
     * True when updateSoftkeyCommand swapped the labels; the key and touch handlers then treat the
     * left softkey as the menu key and the right one as back.
     */
    private boolean softkeysFlipped;
    /**
     * Set by handleBackEvent; the next setWidget or displayModalDialog clears the incoming
     * widget's selection and then resets the flag.
     */
    private boolean backPressedSelected;
    /**
     * Set when a press lands while a menu is open, so the activation that follows is not sent to
     * the softkeys or the framed widget; cleared on each press and at the end of
     * widgetPointerActivated.
     */
    private boolean suppressPointerActivating = false;

    // this state vector is used to access a debug screen with a series of bottom/top taps
    private int state = 0;

    protected int childIndex = 0;

    /**
     * Starts from the flipSoftKeys setting; setSoftkeyFlip overrides it and the change shows at
     * the next updateSoftkeyCommand.
     */
    private boolean flipSoftkeys;
    private boolean supportsTouch;
    /**
     * On pure touch handsets menus use a plain ListWidget instead of a numbered one and selections
     * are cleared when menus close or screens change.
     */
    private boolean pureTouchScreenHandset;
    
    /**
     * listWidgetStack holds the list of every open menu, popup or context, and alone decides
     * isMenuOpen; menuStack and contextMenuStack hold the PopupMenu and ContextMenu sources and
     * give closeMenu the next listener.
     */
    private Stack listWidgetStack;
    private Stack menuStack;
    private Stack contextMenuStack;
    
    /**
     * Reads the flip, touch and pure-touch settings once and sizes the static debug tap regions
     * from the parent's width and height at construction time.
     */
    public FrameWidget(ApplicationContainer parent)
    {
        this.parent = parent;
        // softkey bar at the bottom of the screen
        this.softkeyBarAnchor = 32;
        this.flipSoftkeys = ConfigurationManager.flipSoftKeys.get();
        this.supportsTouch = Application.getPlatformProvider().supportsTouchEvents();
        this.pureTouchScreenHandset = ConfigurationManager.getPureTouchHandset();
        listWidgetStack = new Stack();
        menuStack = new Stack();
        contextMenuStack = new Stack();
        // Static, so each new FrameWidget replaces the regions used by every instance.
        debugTopRegion = new TouchRegion(0, 0, parent.getWidth(), StyleSheet.MarginFrameTop);
        debugBottomRegion = new TouchRegion(0,
                parent.getHeight() - StyleSheet.MarginFrameBottom,
                parent.getWidth(), StyleSheet.MarginFrameBottom);
    }

    /**
     * Switches the orientation of the popup menu to display at the top or bottom
     * of the handset screen.
     *
     * @param menuOrientation - present the menu by the top (MENU_TOP) or bottom (MENU_BOTTOM)
     */
    public static void setMenuOrientation(boolean menuOrientation) {
        // Static, so the orientation applies to menus of all FrameWidget instances on their next
        // paint.
        FrameWidget.menuOrientation = menuOrientation;
    }

    /**
     * May be set to 32 (softkey bar at the bottom) or 8 (softkey bar at the right side)
     */
    public void setSoftkeyBarAnchor(int anchor){
        // drawSoftKeyCommand draws softkeys only for 32 or 8; drawTitle uses the rounded title bar
        // only for 32 and shifts the title 20 px right for 8.
        this.softkeyBarAnchor = anchor;
    }
    
    public int getSoftkeyBarAnchor(){
        return softkeyBarAnchor;
    }

    /**
     * Allows the softkey flip to be ignored when the config option is turned
     * on.
     */
    public void setSoftkeyFlip(boolean flip)
    {
        this.flipSoftkeys = flip;
    }
    
    /**
     * Paints the layers above the frame contents in order, each over the previous: the grayed-out
     * head dialog, the topmost menu list, debug and memory readouts, debug touch markers, the
     * release banner and the head toast. It also records the area for later hit testing.
     */
    public void drawOverlays(GraphicsWrapper g, int left, int top, int width, int height) {
        if (this.modalDialogQueue.size() > 0) {
            // The whole area is grayed before the head dialog paints so the content behind it is
            // dimmed.
            Film.grayOut(left, top, width, height, g);
            ((Widget) this.modalDialogQueue.elementAt(0)).paint(g, left, top, width, height);
        }
        this.drawOverlaysLeft = left;
        this.drawOverlaysTop = top;
        this.drawOverlaysWidth = width;
        this.drawOverlaysHeight = height;

        // Only the topmost list is painted; menus lower on the stack stay hidden until it closes.
        if (this.listWidgetStack.empty() == false)
        {
            ListWidget menu = (ListWidget) this.listWidgetStack.peek();
            this.menuX = 0;
            this.menuY = 0;
            // The menu takes 3/4 of the width and at most 3/4 of the height; for a 240x320 area
            // that is 180 wide and min(240, list height) tall.
            this.menuWidth = width * 3/4;
            this.menuHeight = Math.min(height * 3/4, menu.getListHeight());

            // A context menu is centered in the area and becomes vertically scrollable only when
            // its rows overflow, estimated as row count times the height of row 0; for example 8
            // rows of 30 px give 240, which scrolls inside a 200 px menu.
            if (parent.isContextMenuOpen()) {
                menuX = ((width - menuWidth) / 2) + left;
                menuY = ((height - menuHeight) / 2) + top;
                int heightOfAllRows = menu.getSize() * menu.getRowHeight(0);

                if (heightOfAllRows <= menuHeight) {
                    menu.setScrollable(false, false);
                } else {
                    menu.setScrollable(false, true);
                }
                // The list gets its on-screen rectangle so its own pointer handling can map
                // coordinates to rows.
                menu.setTouchRegion(menuX, menuY, menuWidth, menuHeight);
            } else {
                // Android centers the options menu horizontally; other platforms align it to the
                // right edge of the area.
                if (ConfigurationManager.isAndroid.get()) {
                    menuX = ((width - menuWidth) / 2) + left;
                } else {
                    menuX = left + width - menuWidth;
                }
                
                if (this.menuOrientation == MENU_TOP) {
                    menuY = top;
                } else if ((this.softkeyBarAnchor == 8 && !this.softkeysFlipped) || (this.softkeyBarAnchor == 8 && ConfigurationManager.landscapeFlipSoftKeys.get())) {
                    menuY = (StyleSheet.MarginFrameTop) + top;
                } else {
                    // Otherwise the menu hugs the bottom of the area; flipped bottom softkeys put
                    // the menu key on the left, and this case, like BlackBerry, moves the menu to
                    // the left edge.
                    menuY = top + height - menuHeight;
                    if ((this.softkeysFlipped && this.softkeyBarAnchor == 32) || ConfigurationManager.isBlackberry.get()) {
                        menuX = 0;
                    }
                }
            }

            // The clip is saved, narrowed to the menu rectangle and restored so the later overlays
            // can still paint across the whole area.
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            g.setClip(menuX, menuY, menuWidth, menuHeight);
            menu.paint(g, menuX, menuY, menuWidth, menuHeight);
            g.setClip(clipX, clipY, clipW, clipH);
        }

        // Bottom-right readout holding the last key code and/or total and free heap in KB, e.g.
        // "53 t=2048 f=512", on a filled box as wide as the text.
        if (Debug.isEnabled()
             || ConfigurationManager.memoryInfoEnabled.get())
        {
            g.setColor(0);
            String s = "";
            if (Debug.isEnabled())
                s += Integer.toString(debugLastKeyPressed);
            if (ConfigurationManager.memoryInfoEnabled.get())
                s += " t=" + Runtime.getRuntime().totalMemory()/1024 + " f=" + Runtime.getRuntime().freeMemory()/1024;
            int strWidth = StyleSheet.FontSoftKey.stringWidth(s);
            g.fillRect(width - strWidth, height - StyleSheet.FontSoftKey.getHeight(), strWidth, StyleSheet.FontSoftKey.getHeight());
            StyleSheet.FontSoftKey.drawString(g, s, width - strWidth, height, 36);
        }

        // Outlines the softkey touch regions and marks the last press, activation, release and
        // drag points with centered squares of 20, 10, 6 and 4 px, so overlapping markers stay
        // visible.
        if (Debug.isEnabled() && this.supportsTouch)
        {
            g.setColor(16711935);
            if (this.leftSoftKeyRegion != null)
                this.leftSoftKeyRegion.drawRegion(g);
            if (this.rightSoftKeyRegion != null)
                this.rightSoftKeyRegion.drawRegion(g);
            if (this.centerSoftkeyRegion != null)
                this.centerSoftkeyRegion.drawRegion(g);
            g.setColor(0);
            g.fillRect(this.lastPointPressedx - 10,
                       this.lastPointPressedy - 10, 20, 20);
            g.setColor(16777215);
            g.fillRect(this.lastPointActivatedx - 5,
                       this.lastPointActivatedy - 5, 10, 10);
            g.setColor(16711680);
            g.fillRect(this.lastPointReleasedx - 3,
                       this.lastPointReleasedy - 3, 6, 6);
            g.setColor(65280);
            g.fillRect(this.lastPointScrolledx - 2,
                       this.lastPointScrolledy - 2, 4, 4);
        }
        // Banner shown when the build is not marked for public release; it is centered
        // horizontally at half height when it fits with 4 px to spare, otherwise it starts at x =
        // 2.
        if (!ConfigurationManager.availableForPublicRelease.get()) {
            if (notAvailableForPublicRelease == null) {
                notAvailableForPublicRelease = ResourceManager.getString("notAvailableForPublicRelease");
            }
            int x = 2;
            int stringWidth = StyleSheet.SmallBoldRedFont.stringWidth(notAvailableForPublicRelease);
            if (stringWidth+4 < width) {
                x = (width - stringWidth)/2;
            }
            TextUtil.writeTextSafely(g, x, height/2, width,
                                     height, StyleSheet.SmallBoldRedFont, notAvailableForPublicRelease);
        }

        // startDisplay is called on every paint; once the head's time has completed it is removed
        // and the next queued toast is painted in the same pass, between the top and bottom frame
        // margins.
        if (this.toastMessageQueue.size() > 0) {
            ToastWidget toast = (ToastWidget) this.toastMessageQueue.elementAt(0);
            toast.startDisplay();
            if (toast.isDisplayTimeCompleted()) {
                toast = null;
                this.toastMessageQueue.removeElementAt(0);
                if (this.toastMessageQueue.size() > 0) toast = (ToastWidget) this.toastMessageQueue.elementAt(0);
            }
            if(toast != null) toast.paint(g, left, StyleSheet.MarginFrameTop, width, height - (StyleSheet.MarginFrameTop * 2));
        }
    }

    /**
     * Offers a key to the head dialog, then the open menu, then the framed widget, and finally
     * uses it for the softkeys or the full-screen toggle. Returns whether any layer consumed it.
     */
    public boolean widgetKeyPressed(int keyCode)
    {
        boolean handled = false;

        // Recorded for the debug readout; the repaint makes the new value visible right away.
        this.debugLastKeyPressed = keyCode;
        if (Debug.isEnabled())
            parent.repaint();

        // The head dialog receives keys only while no menu is open; when it consumes one, the
        // parent refreshes its menu so softkey labels follow the dialog's state.
        if ((this.isMenuOpen() == false) && (this.modalDialogQueue.size()) > 0)
        {
            handled = ((Widget)this.modalDialogQueue.elementAt(0)).widgetKeyPressed(keyCode);
            if (handled)
                parent.refreshMenu();
        }

        // The open menu list sees the key first; if the list itself ignores it, SELECT chooses the
        // highlighted item, BACK or either softkey closes the top menu level, and every other key
        // is swallowed.
        if ( handled == false && this.listWidgetStack.empty() == false)
        {
            ListWidget menu = (ListWidget) this.listWidgetStack.peek();
            handled = menu.widgetKeyPressed(keyCode);

            if (handled == false)
            {
                if (keyCode == Keys.KEY_CODE_SELECT.keyCode)
                    selectMenuItem();
                else
                if (keyCode == Keys.KEY_CODE_BACK.keyCode || keyCode == Keys.KEY_CODE_SOFT_LEFT.keyCode 
                		|| keyCode == Keys.KEY_CODE_SOFT_RIGHT.keyCode)
                    closeMenu();

                handled = true;         // No matter what, the open menu has handled the event
            }
        }

        // The framed widget only receives keys while no menu is open.
        if (!handled && isMenuOpen() == false && widget != null)
            handled = widget.widgetKeyPressed(keyCode);

        // Softkey meanings depend on softkeysFlipped: the menu key is the right softkey, or the
        // left one when flipped, and the other softkey or BACK goes back. The back path leaves
        // handled false, so the caller still sees the key as unhandled.
        if (!handled && !this.parent.isContextMenuOpen()) {
            if (((!this.softkeysFlipped && keyCode == Keys.KEY_CODE_SOFT_RIGHT.keyCode) || (this.softkeysFlipped && keyCode == Keys.KEY_CODE_SOFT_LEFT.keyCode))) {
                handled = menuButtonPressed();
            } else if (((!this.softkeysFlipped && keyCode == Keys.KEY_CODE_SOFT_LEFT.keyCode) || (this.softkeysFlipped && keyCode == Keys.KEY_CODE_SOFT_RIGHT.keyCode) || keyCode == Keys.KEY_CODE_BACK.keyCode)) {
                handleBackEvent();
            } else if (Keys.performsAction(22, keyCode)) {
                // Entering full screen clears the softkey and bar regions so taps cannot hit
                // controls that are no longer painted.
                handled = true;
                fullScreen = !fullScreen;
                if (fullScreen) {
                    this.leftSoftKeyRegion = null;
                    this.rightSoftKeyRegion = null;
                    this.centerSoftkeyRegion = null;
                    this.bottomBarRegion = null;
                    this.titleBarRegion = null;
                }
                this.parent.repaint();
            }
        }

        return handled;
    }

    /**
     * Handles a press of the BACK key.
     */
    public void pressBack()
    {
        // Public entry that performs the same back handling as the BACK key, outside the key
        // dispatch.
        handleBackEvent();
    }

    /**
     * Marks that back was used, then closes one menu level if any is open, else calls back() on
     * the head dialog when it is a PrimaryWidget, else on the framed widget.
     */
    private void handleBackEvent() {
        if (!this.listWidgetStack.empty()) {
            resetSelectedElement((ListWidget) this.listWidgetStack.peek());
        }
        this.backPressedSelected = true;
        if (isMenuOpen()) {
            closeMenu();
        } else if (this.modalDialogQueue.size() > 0 && this.modalDialogQueue.elementAt(0) instanceof PrimaryWidget) {
            ((PrimaryWidget)this.modalDialogQueue.elementAt(0)).back();
        } else {
            this.widget.back();
        }
    }

    /**
     * Chooses the menu source, the head dialog when it is a PopupMenu or else the framed widget's
     * menu, and builds its list. No items returns false; several items open the menu; a single
     * item either opens as a submenu, is selected at once without showing the menu, or opens
     * normally when SHOW_MENU_WITH_SINGLE_ITEM is true.
     */
    public boolean menuButtonPressed()
    {
        boolean handled = false;

        PopupMenu menu = null;
        if ((this.modalDialogQueue.size() > 0) && (this.modalDialogQueue.elementAt(0) instanceof PopupMenu)) {
            menu = ((PrimaryWidget)this.modalDialogQueue.elementAt(0)).getMenu();
        } else if (this.widget != null) {
            menu = this.widget.getMenu();
        }

        if (menu != null)
        {
            ListWidget list = setupMenu(menu);
            if (list.getSize() >= 1)
            {
                if (list.getSize() == 1)
                {
                    // If the item is a sub-menu, open it instead of selecting it.
                    if (list.getItem(0)[0] instanceof PopupMenu) {
                        openMenu((PopupMenu)list.getItem(0)[0], false);
                    } else if (SHOW_MENU_WITH_SINGLE_ITEM == false) {
                        // The single item is selected in the list first so a listener reading the
                        // selection sees it; the choice then goes to the current menuListener by
                        // its type, or to the source menu itself when there is no listener.
                        list.setSelectedIndex(0);

                        if (menuListener != null) {
                            if (menuListener instanceof ContextMenu) {
                                ((ContextMenu)menuListener).contextMenuItemSelected(1, list.getIdentifier(0));
                            } else if (menuListener instanceof PopupMenu) {
                                ((PopupMenu)menuListener).menuItemSelected(1, list.getIdentifier(0));
                            }
                        } else {
                            menu.menuItemSelected(1, list.getIdentifier(0));
                        }
                    } else {
                        openMenu(menu, false);
                    }
                    handled = true;
                }
                else
                {
                    openMenu(menu, false);
                    handled = true;
                }
            }
        }
        return handled;
    }

    /**
     * Same layering as widgetKeyPressed without softkey handling; the framed widget is reached
     * only when no menu is open.
     */
    public boolean widgetKeyRepeated(int keyCode)
    {
        boolean handled = false;

        if ((this.isMenuOpen() == false) && this.modalDialogQueue.size() > 0)
        {
            handled = ((Widget)this.modalDialogQueue.elementAt(0)).widgetKeyRepeated(keyCode);
            if (handled)
            {
                parent.refreshMenu();
                parent.repaint();
            }
        }

        if (handled == false && this.listWidgetStack.empty() == false)
        {
            ListWidget menu = (ListWidget) this.listWidgetStack.peek();
            handled = menu.widgetKeyRepeated(keyCode);
        }
        else if (handled == false && this.isMenuOpen() == false && this.widget != null)
            handled = this.widget.widgetKeyRepeated(keyCode);

        return handled;
    }

    /**
     * Offers a release to the head dialog, then the open menu, then the framed widget, stopping at
     * the first that consumes it.
     */
    public boolean widgetKeyReleased(int keyCode)
    {
        boolean handled = false;

        if (this.isMenuOpen() == false && this.modalDialogQueue.size() > 0)
        {
            handled = ((Widget)this.modalDialogQueue.elementAt(0)).widgetKeyReleased(keyCode);
            if (handled)
            {
                parent.refreshMenu();
                parent.repaint();
            }
        }

        if (handled == false && this.listWidgetStack.empty() == false)
        {
            ListWidget menu = (ListWidget) this.listWidgetStack.peek();
            handled = menu.widgetKeyReleased(keyCode);
        }

        if (handled == false && this.isMenuOpen() == false && this.widget != null)
            handled = this.widget.widgetKeyReleased(keyCode);

        return handled;
    }

    /**
     * Acts on the highlighted row of the topmost menu. A row holding a ContextMenu or PopupMenu
     * opens it as a submenu and keeps the others open; otherwise the choice goes to the listener,
     * whose returned status decides whether every menu closes, or without a listener to the top
     * source menu, after which all menus close.
     */
    public void selectMenuItem()
    {
        boolean handled = false;
        if (this.listWidgetStack.empty() == false)
        {
            boolean menuNavComplete = true;
            ListWidget menu = (ListWidget) this.listWidgetStack.peek();
            Object[] row = menu.getSelectedItem();

            // Index -1 means nothing is highlighted; marking it handled skips both delivery and
            // closing.
            if (menu.getSelectedIndex() == -1)
                handled = true;

            if ((handled == false) && (row != null))
            {
                for (int i = 0; i < row.length; i++)
                {
                    // ContextMenu is tested first in each cell, so an object implementing both
                    // interfaces opens as a context menu; the first menu cell found wins.
                    if (row[i] instanceof ContextMenu) {
                        openContextMenu((ContextMenu)row[i]);
                        handled = true;
                        menuNavComplete = false;
                        break;
                    }
                    else if (row[i] instanceof PopupMenu)
                    {
                        openMenu((PopupMenu)row[i], false);
                        handled = true;
                        menuNavComplete = false;
                        break;
                    }
                }
            }

            if (handled == false)
            {
                if (menuListener != null) {
                    int status = 0;

                    // If the listener's type does not match the kind of menu open, status stays 0
                    // and the menus stay open; for example a status of 3 has its lowest bit set
                    // and closes them, while 2 does not.
                    if (this.parent.isContextMenuOpen() && (menuListener instanceof ContextMenu)) {
                        status = ((ContextMenu)menuListener).contextMenuItemSelected(1, menu.getSelectedIdentifier());
                    } else if (this.isMenuOpen() && (menuListener instanceof PopupMenu)) {
                        status = ((PopupMenu)menuListener).menuItemSelected(1, menu.getSelectedIdentifier());
                    }

                    // the lowest status bit requests that the menus be closed
                    if ((status & 1) == 1) {
                        menuNavComplete = true;
                    } else {
                        menuNavComplete = false;
                    }
                } else if (this.parent.isContextMenuOpen()) {
                    ContextMenu contextMenu = (ContextMenu) this.contextMenuStack.peek();
                    if (contextMenu != null)
                        contextMenu.contextMenuItemSelected(1, menu.getSelectedIdentifier());
                } else {
                    PopupMenu popup = (PopupMenu) this.menuStack.peek();
                    if (popup != null)
                        popup.menuItemSelected(1, menu.getSelectedIdentifier());
                }
            }

            // Each closeMenu pops one level, so the loop runs until listWidgetStack is empty.
            if ((handled == false) && (menuNavComplete))
            {
                // Close all open menus.
                while (this.isMenuOpen())
                    closeMenu();
            }
        }
    }

    /**
     * Hit-tests the softkey regions for a tap: the menu-key region closes the top popup menu if
     * one is open or otherwise acts like the menu button, the back region goes back, and the
     * center region is turned into a SELECT key press. Returns false when no region contains the
     * point.
     */
    private boolean softKeyPointerActivated(int x, int y) {
        boolean handled = false;
        if ((false == softkeysFlipped && null != rightSoftKeyRegion
                && rightSoftKeyRegion.contains(x, y))
                || (true == softkeysFlipped && null != leftSoftKeyRegion
                        && leftSoftKeyRegion.contains(x, y))) {
            Application.getPlatformProvider().generateTactileFeedback();
            // Only menuStack is checked, so an open context menu alone does not count and the menu
            // button path runs instead.
            if (!this.menuStack.isEmpty()) {
                closeMenu();
                parent.repaint();
                handled = true;
            } else {
                handled = menuButtonPressed();
            }
        } else if ((false == softkeysFlipped && null != leftSoftKeyRegion
                && leftSoftKeyRegion.contains(x, y))
                || (true == softkeysFlipped && null != rightSoftKeyRegion
                        && rightSoftKeyRegion.contains(x, y))) {
            // in this case we click back
            Application.getPlatformProvider().vibrate(10);
            handleBackEvent();
            handled = true;
        } else if (null != centerSoftkeyRegion
                && centerSoftkeyRegion.contains(x, y)) {
            Application.getPlatformProvider().vibrate(10);
            widgetKeyPressed(Keys.KEY_CODE_SELECT.keyCode);
            handled = true;
        }
        return handled;
    }

    /**
     * Starts a new gesture: the head dialog and the title and bottom bars may absorb the press;
     * with a menu open the press goes to the top list and a press outside closes menus; otherwise,
     * when a long press can open a context menu, the widget gets the press and the highlight poll
     * starts. Every press also advances the debug tap sequence.
     */
    public boolean widgetPointerPressed(int x, int y)
    {
        draggedBeyondDragThreshold = false;
        suppressPointerActivating = false;
        this.pointerPressX = x;
        this.pointerPressY = y;

        if (Debug.isEnabled())
        {
            this.lastPointPressedx = x;
            this.lastPointPressedy = y;
            parent.repaint();
        }

        boolean handled;
        if (pointerEventAbsorbedByModalDialog("pressed", x, y) || pointerEventAbsorbedByTopOrBottomRegion(x, y)) {
            handled = true;
        } else {
            handled = false;
        }

        if (isMenuOpen()) {
            ListWidget menu = (ListWidget) this.listWidgetStack.peek();
            boolean timedContextMenuIsOpen;
            if (displayTimedContextMenu() && this.parent.isContextMenuOpen()) {
                timedContextMenuIsOpen = true;
            } else {
                timedContextMenuIsOpen = false;
            }

            // A plain menu closes entirely on a press outside it. For a timed context menu, a
            // press outside cancels the timer and closes it, while a press inside forbids the
            // pending timed close.
            handled = menu.widgetPointerPressed(x, y);
            if (!handled && !timedContextMenuIsOpen) {
                while (this.isMenuOpen()) {
                    closeMenu();
                }
            } else if (timedContextMenuIsOpen) {
                if (!handled) {
                    cancelContextMenuTimerAndTask(false);
                    closeMenu();
                } else {
                    this.contextMenuTimerTask.allowMenuToBeClosed(false);
                }
            }
            // The press belonged to the menu, so the activation that follows must not reach the
            // softkeys or the widget.
            suppressPointerActivating = true;
            handled = true;
        }
        else if (!handled && this.displayTimedContextMenu() && !this.parent.isContextMenuOpen() && this.widget != null) {
            handled = this.widget.widgetPointerPressed(x, y);
            if (handled) {
                this.allowMenuToBeClosed = true;
                this.allowMenuToBeOpened = true;
                // First highlight check after 2000/8 = 250 ms; the task keeps polling until the
                // pressed row is highlighted.
                startContextMenuTimer(CONTEXT_MENU_LONG_PRESS_TIME/8, ContextMenuTimerTask.TASK_CHECK_HIGHLIGHT_STATUS);
                suppressPointerActivating = false;
            }
        }

        // Runs on every press, even one already handled, so the sequence counts all taps;
        // completing it replaces the current screen with a DebugScreen wrapping the framed widget.
        boolean useDebugScreen = useDebugScreen(x,y);
        if (useDebugScreen) {
            handled = true;
            this.parent.setWidget(new DebugScreen(this.widget, 0));
        }

        if (!handled && widget != null && !isMenuOpen() && !this.isModalDialogShown()) {
            handled = this.widget.widgetPointerPressed(x, y);
        }

        // No repaint here after switching to the debug screen.
        if (handled && !useDebugScreen) {
            parent.repaint();
        }

        return handled;
    }

    /**
     * This method has a series of taps must be met to show debug menu.
     * Tap bottom, top, bottom, top.
     */
    private boolean useDebugScreen(int x, int y)
    {
        // Sequence state machine: bottom gives 1, top gives 2, bottom gives 3, top gives 4 and
        // returns true. A tap that breaks the order restarts at 1 if it is in the bottom region or
        // 0 otherwise; for example bottom, bottom, top yields 1, 1, 2.
        boolean bot = debugBottomRegion.contains(x,y);
        boolean top = debugTopRegion.contains(x,y);
        if ( state == 0 && bot )
            state = 1;
        else
        if ( state == 1 && top )
            state = 2;
        else
        if ( state == 2 && bot )
            state = 3;
        else
        if ( state == 3 && top )
            state = 4;
        else
            if (bot)
                state = 1;
            else
                state = 0;
        return (state == 4);
    }

    /**
     * Lets the head dialog, the menu-key region or the bars absorb a drag, cancels a pending long
     * press once the finger has moved far enough, and otherwise sends the drag to the open menu
     * list or to the framed widget.
     */
    public boolean widgetPointerDragged(int x, int y)
    {
        if (Debug.isEnabled())
        {
            this.lastPointScrolledx = x;
            this.lastPointScrolledy = y;
            parent.repaint();
        }

        boolean handled;
        if (pointerEventAbsorbedByModalDialog("dragged", x, y) || pointerEventAbsorbedOptionsMenuButtonRegion(x, y) || pointerEventAbsorbedByTopOrBottomRegion(x, y)) {
            handled = true;
        } else {
            handled = false;
        }

        if (this.displayTimedContextMenu() && !this.parent.isContextMenuOpen() && !this.draggedBeyondDragThreshold && contextMenuTimer != null) {
            int dragThreshold = ConfigurationManager.touchActivationThreshold.getInt();
            // Either axis counts: with a threshold of 10, a press at (100,100) dragged to
            // (112,103) exceeds it on x and cancels the timer.
            if (Math.abs(x - pointerPressX) > dragThreshold || Math.abs(y - pointerPressY) > dragThreshold) {
                cancelContextMenuTimerAndTask(false);
                this.draggedBeyondDragThreshold = true;
            }
        }

        if (!handled && this.isMenuOpen()) {
            // A finger that moved away before the timed context menu opened closes it rather than
            // scrolling it.
            if (this.displayTimedContextMenu() && this.parent.isContextMenuOpen() && this.draggedBeyondDragThreshold) {
                closeMenu();
            } else {
                handled = ((ListWidget) this.listWidgetStack.peek()).widgetPointerDragged(x, y);
            }
        } else if (!handled && this.widget != null && !this.isMenuOpen() && !this.isModalDialogShown()) {
            handled = this.widget.widgetPointerDragged(x, y);
        }

        if (handled)
        {
            parent.repaint();
        }

        return handled;
    }

    /**
     * Lets the head dialog or the menu-key region absorb a release; a release in a bar clears the
     * widget's selection when the press started outside the bars; a release before the long-press
     * time cancels the timer. The release then goes to the menu list or the framed widget.
     */
    public boolean widgetPointerReleased(int x, int y)
    {
        if (Debug.isEnabled())
        {
            this.lastPointReleasedx = x;
            this.lastPointReleasedy = y;
            parent.repaint();
        }
        boolean handled = false;
        if (pointerEventAbsorbedByModalDialog("released", x, y) || pointerEventAbsorbedOptionsMenuButtonRegion(x, y)) {
            handled = true;
        } else if (pointerEventAbsorbedByTopOrBottomRegion(x, y)) {
            if (!pointerEventAbsorbedByTopOrBottomRegion(this.pointerPressX, this.pointerPressY)) {
                resetSelectedElement(this.widget);
            }
            handled = true;
        } else if ((this.displayTimedContextMenu() && this.contextMenuTimer != null && !this.parent.isContextMenuOpen() && !this.contextMenuTimerTask.waitTimeSurpassed())) {
            // Released before the long press elapsed, so the context menu is not opened.
            cancelContextMenuTimerAndTask(false);
        }

        if (!handled && isMenuOpen()) {
            handled = ((ListWidget) this.listWidgetStack.peek()).widgetPointerReleased(x, y);
        } else if (!handled && this.widget != null && !this.isMenuOpen() && !this.isModalDialogShown()) {
            handled = this.widget.widgetPointerReleased(x, y);
        }

        // An unhandled release over a ListWidget with a highlighted row clears that highlight,
        // subject to the pure-touch and no-menu conditions in resetSelectedElement.
        if (!handled && this.widget instanceof ListWidget && ((ListWidget) this.widget).getSelectedIndex() > -1) {
            resetSelectedElement(this.widget);
            parent.repaint();
        } else if (handled) {
            parent.repaint();
        }
        return handled;
    }

    /**
     * Handles a tap: softkeys first unless a context menu is open or the press was consumed by a
     * menu; with a dialog shown, softkeys only when the head dialog is a PopupMenu. Then dialogs
     * and bars may absorb it, an open menu selects the tapped row, and finally the framed widget
     * receives it.
     */
    public boolean widgetPointerActivated(int x, int y)
    {
        if (Debug.isEnabled())
        {
            this.lastPointActivatedx = x;
            this.lastPointActivatedy = y;
            parent.repaint();
        }
        boolean handled = false;

        if (!handled && !this.parent.isContextMenuOpen() && !suppressPointerActivating) {
            if (this.isModalDialogShown()) {
                Widget modalDialog = (Widget) modalDialogQueue.firstElement();
                if (modalDialog != null && modalDialog instanceof PopupMenu) {
                    handled = softKeyPointerActivated(x, y);
                }
            } else {
                handled = softKeyPointerActivated(x, y);
            }
        }
        
        if (!handled) {
            if (pointerEventAbsorbedByModalDialog("activated", x, y) || pointerEventAbsorbedByTopOrBottomRegion(x, y)) {
                handled = true;
            } else {
                handled = false;
            }
        }

        boolean selectMenuItem = false;

        if (!handled && isMenuOpen()) {
            boolean timedContextMenuIsOpen;
            // A timed context menu counts only when the tap falls inside its rectangle on a
            // selectable row; a regular menu only needs a selectable row under the tap.
            if (this.displayTimedContextMenu() && this.parent.isContextMenuOpen() && selectedContextMenuItem(x, y)) {
                timedContextMenuIsOpen = true;
            } else {
                timedContextMenuIsOpen = false;
            }
            boolean regularOptionsMenuSelected;
            if (!timedContextMenuIsOpen && selectedListWidgetItem((ListWidget) this.listWidgetStack.peek(), x, y)) {
                regularOptionsMenuSelected = true;
            } else {
                regularOptionsMenuSelected = false;
            }
            if (regularOptionsMenuSelected || (timedContextMenuIsOpen && selectedContextMenuItem(x, y))) {
                if (timedContextMenuIsOpen) {
                    ListWidget widget;
                    // Here widget is the framed list that supplied the context menu; if it has no
                    // selection, the row under the original press is selected before the choice is
                    // acted on.
                    ContextMenu contextMenu = getContextMenu();
                    if (contextMenu instanceof ListWidget) {
                        widget = (ListWidget) contextMenu;
                    } else {
                        widget = null;
                    }
                    if (widget != null) {
                        int listRowIndex = widget.getRowIndex(pointerPressX, pointerPressY);
                         int selectedIndex = widget.getSelectedIndex();

                        if (selectedIndex <= -1 && listRowIndex > -1 && !this.isModalDialogShown()) {
                            widget.setSelectedIndex(listRowIndex);
                            parent.repaint();
                        }
                        if (!this.isModalDialogShown()) {
                            selectMenuItem = true;
                        }
                    }
                } else if (regularOptionsMenuSelected) {
                    selectMenuItem = true;
                }
                if (selectMenuItem) {
                    selectMenuItem();
                    handled = true;
                }
            }
        }

        if (!handled && !suppressPointerActivating && this.widget != null && !this.isMenuOpen() && !this.isModalDialogShown()) {
            handled = this.widget.widgetPointerActivated(x, y);
        }

        // The selectMenuItem path skips this repaint.
        if (handled && !selectMenuItem) {
            parent.repaint();
        }
        // Cleared so the next gesture starts without suppression.
        suppressPointerActivating = false;
        return handled;
    }

    /**
     * True when the point lies in the softkey that opens the menu: the right one normally, the
     * left one when flipped.
     */
    private boolean pointerEventAbsorbedOptionsMenuButtonRegion(int x, int y) {
        return (!softkeysFlipped && null != rightSoftKeyRegion && rightSoftKeyRegion.contains(x, y))
                || (softkeysFlipped && leftSoftKeyRegion != null && leftSoftKeyRegion.contains(x, y));
    }

    /**
     * The regions are null when drawFrame drew no such border or full screen was just switched on,
     * and then nothing is absorbed.
     */
    private boolean pointerEventAbsorbedByTopOrBottomRegion(int x, int y) {
        return (bottomBarRegion != null && bottomBarRegion.contains(x, y)) || (titleBarRegion != null && titleBarRegion.contains(x, y));
    }

    /**
     * Only when no menu is open is the named event forwarded to the head dialog, the name matched
     * ignoring case and an unknown name forwarding nothing. The event is absorbed if the dialog
     * handled it; if the dialog is a PrimaryWidget with a menu bar and the point misses both
     * softkey regions, which must exist; or if the framed widget shows a menu bar and the dialog
     * is not a PrimaryWidget.
     */
    private boolean pointerEventAbsorbedByModalDialog(String pointerMethod, int x, int y) {
        boolean absorbed = false;
        if (!isMenuOpen() && this.isModalDialogShown()) {
            Widget modalDialog = (Widget)this.modalDialogQueue.elementAt(0);
            boolean handledPointerMethodEvent = false;
            if (pointerMethod.equalsIgnoreCase("pressed")) {
                handledPointerMethodEvent = modalDialog.widgetPointerPressed(x, y);
            } else if (pointerMethod.equalsIgnoreCase("dragged")) {
                handledPointerMethodEvent = modalDialog.widgetPointerDragged(x, y);
            } else if (pointerMethod.equalsIgnoreCase("released")) {
                handledPointerMethodEvent = modalDialog.widgetPointerReleased(x, y);
            } else if (pointerMethod.equalsIgnoreCase("activated")) {
                handledPointerMethodEvent = modalDialog.widgetPointerActivated(x, y);
            }
            if (handledPointerMethodEvent) {
                parent.refreshMenu();
                parent.repaint();
                absorbed = true;
            } else if (modalDialog instanceof PrimaryWidget && ((PrimaryWidget) modalDialog).showMenuBar() && rightSoftKeyRegion != null && !rightSoftKeyRegion.contains(x,y) && leftSoftKeyRegion != null && !leftSoftKeyRegion.contains(x, y)) {
                        absorbed = true;
            } else if (this.widget.showMenuBar() && !(modalDialog instanceof PrimaryWidget)) {
                absorbed = true;
            }
        }
        return absorbed;
    }


    /**
     * @return the icon path for the title of this container, or null if no icon path is specified.
     */
    public String getIconPath()
    {
        // Always null here.
        return null;
    }

    /**
     *  @return the title of this frame container, string may be shortened or ignored if not enough screen space is available
     */
    public String getTitle()
    {
        // Always null here.
        return null;
    }

    /**
     * @return whether this FrameWidget is active (true) or inactive (false).
     */
    public synchronized boolean isActive()
    {
        return this.active;
    }

    /**
     * Sets the active status of this FrameWidget to either active (true) or inactive (false).
     */
    public synchronized void setActive(boolean active)
    {
        this.active = active;
    }

    /**
     * Hides the frame borders of this FrameWidget. (This change is momentary as the color is
     * reset to StyleSheet.ColorFrameBorder the next time drawFrame draws a border.)
     */
    public void hideFrameBorders() {
        // The outline blends into the background for one drawFrame call only.
        frameBorderColor = StyleSheet.ColorFrameBackground;
    }

    /**
     * Draw the frame border -  top/right/bottom/left
     * @param g - graphics
     * @param left, top, width, height - area to paint in
     */
    public void drawFrame(GraphicsWrapper g, int left, int top, int width, int height, int borderSizeTop, int borderSizeRight, int borderSizeBottom, int borderSizeLeft)
    {
        // Fills the top, bottom and right borders with the frame background. A nonzero top or
        // bottom border also becomes titleBarRegion or bottomBarRegion, and a zero size clears
        // that region, so pointer absorption follows what was last painted.
        g.setColor(StyleSheet.ColorFrameBackground);

        // Draw the top
        if (borderSizeTop != 0)
        {
            g.fillRect(left, top, width, borderSizeTop);
            this.titleBarRegion = new TouchRegion(left, top, width, borderSizeTop);
        }
        else
        {
            this.titleBarRegion = null;
        }

        // Draw the bottom
        if (borderSizeBottom != 0)
        {
            g.fillRect(left, top+height - borderSizeBottom, width, borderSizeBottom);
            this.bottomBarRegion = new TouchRegion(left, top+height - borderSizeBottom, width, borderSizeBottom);
        }
        else
        {
            this.bottomBarRegion = null;
        }

        int viewableWidth = width;

        // Draw right border
        if (borderSizeRight != 0)
        {
            g.fillRect(left+width-borderSizeRight, top, borderSizeRight, height);
            viewableWidth -= borderSizeRight;
        }

        // Outlines the content area, shifted left by POPUP_BORDER_WIDTH; for left 0, width 240,
        // right border 10, top 30, bottom 20 and height 320 the outline is at (-1,30) with size
        // 231x270.
        if ((borderSizeTop != 0) || (borderSizeBottom != 0) | (borderSizeRight != 0))
        {
            g.setColor(frameBorderColor);
            g.drawRect(left-POPUP_BORDER_WIDTH, top + borderSizeTop, POPUP_BORDER_WIDTH + viewableWidth, height - borderSizeTop - borderSizeBottom);
            frameBorderColor = StyleSheet.ColorFrameBorder;
        }
    }

    /**
     * Draw the title - only call drawFrame (top border) first if the Title is to be shown
     * @param g graphics
     * @param title title string
     * @param left/top/width/height rectangle to paint in
     */
    public void drawTitle(GraphicsWrapper g, String title, boolean showArrows, int left, int top, int width, int height)
    {
        // Nothing is drawn for a zero-height area or in full screen. Bottom anchor 32 gets a
        // rounded bar whose corner arcs equal TITLE_HEIGHT, giving fully rounded ends; other
        // anchors draw plain text.
        if ((height == 0) || fullScreen)
            return;

        int titleX;
        if (this.softkeyBarAnchor == 8) {
            titleX = left + StyleSheet.MarginTitleBar + 20;
        } else {
            titleX = left + StyleSheet.MarginTitleBar;
        }

        int titleY = top + StyleSheet.MarginTitleBar;
        int titleWidth = width - (StyleSheet.MarginTitleBar * 2);

        boolean drawSimpleTitleBar = this.softkeyBarAnchor != 32;
        if (!drawSimpleTitleBar){
            g.setColor(StyleSheet.ColorTitlebarBackground);
            g.fillRoundRect(titleX, titleY,
                    titleWidth, TITLE_HEIGHT, TITLE_HEIGHT, TITLE_HEIGHT);

            g.setColor(StyleSheet.ColorTitlebarBorder);
            g.drawRoundRect(titleX, titleY,
                    titleWidth, TITLE_HEIGHT, TITLE_HEIGHT, TITLE_HEIGHT);
        }

        g.setColor(StyleSheet.FontTitle.getColor());
        // Arrows appear only on non-touch handsets with the rounded bar. With TITLE_HEIGHT 24 the
        // triangles are 16 high: the left one has its tip at (titleX+6, titleY+12) and its base at
        // titleX+14 from titleY+4 to titleY+20; the text area then starts 22 px later and loses 44
        // px of width.
        if ((showArrows) && (!drawSimpleTitleBar) && (supportsTouch == false))
        {
            int triangleVerticalMargin = 4;
            int triangleHorizontalMargin = 6;
            int triangleHeight = TITLE_HEIGHT - (triangleVerticalMargin * 2);
            g.fillTriangle(titleX + triangleHorizontalMargin, titleY + (TITLE_HEIGHT / 2),
                           titleX + triangleHorizontalMargin + (triangleHeight / 2), titleY + triangleVerticalMargin,
                           titleX + triangleHorizontalMargin + (triangleHeight / 2), titleY + triangleVerticalMargin + triangleHeight);
            g.fillTriangle(titleX + titleWidth - triangleHorizontalMargin, titleY + (TITLE_HEIGHT / 2),
                    titleX + titleWidth - triangleHorizontalMargin - (triangleHeight / 2), titleY + triangleVerticalMargin,
                    titleX + titleWidth - triangleHorizontalMargin - (triangleHeight / 2), titleY + triangleVerticalMargin + triangleHeight);

            titleX += triangleHorizontalMargin + triangleHeight;
            titleWidth -= (triangleHorizontalMargin * 2 + triangleHeight * 2);
        }
        if ((title != null) && (title.length() > 0))
        {
            // A title position set through titleYCoordinate overrides the computed one.
            if ((titleYCoordinate != INITIAL_TITLE_Y_COORDINATE) && (titleY != titleYCoordinate + StyleSheet.MarginTitleBar))  {
                titleY = titleYCoordinate + StyleSheet.MarginTitleBar;
            }
            // Without the rounded bar the text sits 3 px in from the corner; otherwise it is
            // centered when it fits, e.g. width 200 and text 120 add 40 to titleX, and vertically
            // by the font baseline.
            if (drawSimpleTitleBar) {
                StyleSheet.FontTitle.drawString(g, title, titleX+3, titleY+3, 20);
            } else {
                // There is room for one line of text centered within the box.
                if (titleWidth > StyleSheet.FontTitle.stringWidth(title)) {
                    titleX += (titleWidth - StyleSheet.FontTitle.stringWidth(title)) / 2;
                }
                if (TITLE_HEIGHT > StyleSheet.FontTitle.getBaselinePosition()) {
                    titleY += (TITLE_HEIGHT - StyleSheet.FontTitle.getBaselinePosition()) / 2;
                }
                TextUtil.writeTextSafely(g, titleX, titleY, titleWidth,
                        TITLE_HEIGHT, StyleSheet.FontTitle, title);
            }
        }
    }

    /**
     * Prepares the left and right soft-button labels for the next draw.
     */
    public void updateSoftkeyCommand() {
        // Computes the softkey labels from the framed widget, or from the head dialog when it is a
        // PopupMenu PrimaryWidget. The left label is the back text; the right is empty for an
        // empty menu, the single item's own label when the menu has one item (matching
        // menuButtonPressed selecting it directly), or the menu label otherwise.
        this.rightKeyText = null;
        this.leftKeyText = null;
        this.centerSoftKeyLabel = null;
        PrimaryWidget w = this.widget;

        if (this.isModalDialogShown()) {
            Widget modalDialog = (Widget) this.modalDialogQueue.elementAt(0);
            if ((modalDialog instanceof PrimaryWidget) && (modalDialog instanceof PopupMenu)) {
                w = (PrimaryWidget) modalDialog;
            }
        }

        if (w != null) {
            this.leftKeyText = w.getBackText();

            if (w.getMenu() != null) {
                ListWidget list = setupMenu(w.getMenu());
                if (list.getSize() < 1) {
                    this.rightKeyText = null;
                } else if (list.getSize() == 1) {
                    Object[] row = list.getItem(0);
                    // The first cell of a menu row holds the item whose text is the label.
                    this.rightKeyText = row[0].toString();
                } else {
                    this.rightKeyText = w.getMenu().getMenuLabel();
                }
            }

            this.centerSoftKeyLabel = w.getCenterSoftkeyText();
        }

        // With flipping on, the labels swap unless the bar is anchored right (8) and there is no
        // menu label; softkeysFlipped tells the event handlers which physical key now opens the
        // menu.
        if (this.flipSoftkeys &&
            (isNotEmpty(this.rightKeyText) || this.softkeyBarAnchor != 8)) {
            String swp = this.rightKeyText;
            this.rightKeyText = this.leftKeyText;
            this.leftKeyText = swp;
            this.softkeysFlipped = true;
        } else {
            this.softkeysFlipped = false;
        }
    }

    private boolean isNotEmpty(String x) {
        return x != null && x.length() > 0;
    }

    /**
     * Draw the command soft-key associated with the Menu for this FrameWidget and update
     * our record if the softkey region on the screen.
     */
    public void drawSoftKeyCommand(GraphicsWrapper g, Widget selectedWidget,
            int left, int top, int width, int height) {

        // A zero-height area returns early and leaves the previous touch regions in place.
        if (height == 0) return;

        boolean useLeftSoftKey = isNotEmpty(this.leftKeyText);
        boolean useRightSoftKey = isNotEmpty(this.rightKeyText);
        // The center key is drawn only when the display screen reports orientation 0.
        boolean useCenterSoftKey = isNotEmpty(this.centerSoftKeyLabel)
            && Application.getApplicationContainer().getDisplayScreen().getOrientation() == 0;

        final int touchMargin = 20;
        // Vertically centers the label in the bottom margin: top 0, height 320, margin 30 and a 16
        // px font give 320 - 15 - 8 = 297.
        int keytop = top + height - StyleSheet.MarginFrameBottom / 2 - StyleSheet.FontSoftKey.getHeight() / 2;

        if (this.softkeyBarAnchor == 32) {
            if (useLeftSoftKey) {
                String manufacturer = ConfigurationManager.manufacturer.get();
                boolean nokiaOpenMenuRegionWidth = false;
                boolean showSoftKeyLabel = true;
                
                // On Nokia devices the left softkey label is hidden while a menu is open.
                if (useLeftSoftKey && manufacturer != null &&
                    manufacturer.equalsIgnoreCase("Nokia") &&
                    isMenuOpen()) {

                    showSoftKeyLabel = false;
                    nokiaOpenMenuRegionWidth = true;
                }
                
                int leftSoftKeyWidth = StyleSheet.FontSoftKey.stringWidth(this.leftKeyText);
                // Portrait offsets apply when the area is taller than it is wide.
                int softkeyOffset = width < height ? portraitLeftSoftkeyOffset : landscapeLeftSoftkeyOffset;
                if (softkeyOffset == -1) {
                    if (showSoftKeyLabel) {
                        StyleSheet.FontSoftKey.drawString(g, this.leftKeyText,
                                StyleSheet.MarginSoftkey,
                                keytop,
                                20);
                    }
                    // Region from x 0 to the label width plus the 20 px touch margin, covering the
                    // full bottom margin height.
                    leftSoftKeyRegion = new TouchRegion(0,
                            top + height - StyleSheet.MarginFrameBottom,
                            nokiaOpenMenuRegionWidth ? width/2 : leftSoftKeyWidth + touchMargin,
                            StyleSheet.MarginFrameBottom);
                } else {
                    if (showSoftKeyLabel) {
                        // hard coded offset
                        StyleSheet.FontSoftKey.drawString(g,
                                this.leftKeyText,
                                softkeyOffset,
                                keytop,
                                17);
                    }
                    // Region centered on the offset and widened by the margin on both sides:
                    // offset 40 with a 30 px label gives x 40 - 15 - 20 = 5 and width 70.
                    leftSoftKeyRegion = new TouchRegion(softkeyOffset - (leftSoftKeyWidth / 2) - touchMargin,
                            top + height - StyleSheet.MarginFrameBottom,
                            nokiaOpenMenuRegionWidth ? width/2 : leftSoftKeyWidth + touchMargin * 2,
                            StyleSheet.MarginFrameBottom);
                }

            } else {
                leftSoftKeyRegion = null;
            }

            if (useRightSoftKey) {
                int rightSoftKeyWidth = StyleSheet.FontSoftKey.stringWidth(this.rightKeyText);
                int softkeyOffset = width < height ? portraitRightSoftkeyOffset : landscapeRightSoftkeyOffset;
                if (softkeyOffset == -1) {
                    StyleSheet.FontSoftKey.drawString(g, this.rightKeyText,
                            left + width - StyleSheet.MarginSoftkey,
                            keytop,
                            24);
                    // Right region runs from the label width plus margin left of the right edge to
                    // the edge itself.
                    rightSoftKeyRegion = new TouchRegion(left + width - rightSoftKeyWidth - touchMargin,
                            top + height - StyleSheet.MarginFrameBottom,
                            rightSoftKeyWidth + touchMargin,
                            StyleSheet.MarginFrameBottom);
                } else {
                    StyleSheet.FontSoftKey.drawString(g,
                            this.rightKeyText,
                            left + width - softkeyOffset,
                            keytop,
                            17);
                    rightSoftKeyRegion = new TouchRegion(left + width - softkeyOffset - (rightSoftKeyWidth / 2) - touchMargin,
                            top + height - StyleSheet.MarginFrameBottom,
                            rightSoftKeyWidth + touchMargin * 2,
                            StyleSheet.MarginFrameBottom);
                }
            } else {
                rightSoftKeyRegion = null;
            }

            if (useCenterSoftKey) {
                int keyWidth = StyleSheet.FontSoftKey.stringWidth(this.centerSoftKeyLabel);
                StyleSheet.FontSoftKey.drawString(g, this.centerSoftKeyLabel,
                        left + width / 2,
                        keytop,
                        17);
                // The center region is exactly as wide as its label, with no touch margin.
                centerSoftkeyRegion = new TouchRegion(width / 2 + left - (keyWidth / 2),
                        top + height - StyleSheet.MarginFrameBottom,
                        keyWidth,
                        StyleSheet.MarginFrameBottom);
            } else {
                centerSoftkeyRegion = null;
            }
        } else if (this.softkeyBarAnchor == 8) {
            int keyHeight = StyleSheet.FontSoftKey.getHeight() + 2;
            int keyY = ConfigurationManager.landscapeFlipSoftKeys.get() ? (top + 1) : (height - keyHeight);

            if (useLeftSoftKey) {
                int leftSoftKeyWidth = StyleSheet.FontSoftKey.stringWidth(this.leftKeyText);
                int keyX = width - 3 - leftSoftKeyWidth;
                g.setColor(StyleSheet.ColorFrameBackground);
                StyleSheet.FontSoftKey.drawString(g, this.leftKeyText, keyX, keyY + 1,
                        20);
                leftSoftKeyRegion = new TouchRegion(keyX, 
                        keyY + 1, 
                        StyleSheet.FontSoftKey.stringWidth(leftKeyText),
                        StyleSheet.FontSoftKey.getHeight());
            } else {
                leftSoftKeyRegion = null;
            }

            keyY = ConfigurationManager.landscapeFlipSoftKeys.get() ? (height - keyHeight) : (top + 1);

            if (useRightSoftKey) {
                int rightSoftKeyWidth = StyleSheet.FontSoftKey.stringWidth(this.rightKeyText);
                int keyX = width - 3 - rightSoftKeyWidth;

                g.setColor(StyleSheet.ColorFrameBackground);
                StyleSheet.FontSoftKey.drawString(g, this.rightKeyText, keyX, keyY,
                        20);
                rightSoftKeyRegion = new TouchRegion(keyX, keyY, 
                                rightSoftKeyWidth,
                                StyleSheet.FontSoftKey.getHeight());
            } else {
                rightSoftKeyRegion = null;
            }

            // Center softkey
            if (useCenterSoftKey) {
                int keyWidth = StyleSheet.FontSoftKey.stringWidth(this.centerSoftKeyLabel);
                StyleSheet.FontSoftKey.drawString(g, this.centerSoftKeyLabel,
                        width-3 - keyWidth,
                        height/2 - keyHeight/2,
                        20);
                centerSoftkeyRegion = new TouchRegion(width-3 - keyWidth, height/2 - keyHeight/2, keyWidth, keyHeight);
            } else {
                centerSoftkeyRegion = null;
            }
        }

    }

    /**
     * Static setters change hit testing for every instance until the next drawSoftKeyCommand
     * replaces the region.
     */
    public static void setLeftSoftKeyRegion(TouchRegion newRegion) {
        leftSoftKeyRegion = newRegion;
    }

    /**
     * Clears the touch regions of all softkeys.
     */ 
    public void clearSoftkeyRegions() {
        leftSoftKeyRegion = null;
        rightSoftKeyRegion = null;
        centerSoftkeyRegion = null;
    }

    public static void setRightSoftKeyRegion(TouchRegion newRegion) {
        rightSoftKeyRegion = newRegion;
    }

    public static void setCenterSoftKeyRegion(TouchRegion newRegion) {
        centerSoftkeyRegion = newRegion;
    }

    /** Recall that the widget is the frame contents, and the menu is the overlay.
     */
    public PrimaryWidget getWidget()
    {
        return this.widget;
    }

    /**
     * Clears the incoming widget's selection when back led here and no menu is open, cancels any
     * pending long-press task and closes one menu level; closeMenu runs even with no menu open and
     * still notifies the parent and repaints.
     */
    public void setWidget(PrimaryWidget widget)
    {
        if (this.backPressedSelected && !isMenuOpen()) {
            resetSelectedElement(widget);
        }
        this.backPressedSelected = false;
        if (this.displayTimedContextMenu()) {
            cancelContextMenuTimerAndTask(false);
        }

        // Close the menu opened for the previous widget
        closeMenu();

        this.widget = widget;
    }

    /**
     * Returns the cached list for this PopupMenu or builds and styles a new one, numbered unless
     * the handset is pure touch. Cached lists keep their items until refreshMenu repopulates them.
     */
    private ListWidget setupMenu(PopupMenu menu)
    {
        ListWidget list;

        if (menuCache.containsKey(menu))
            list = (ListWidget) menuCache.get(menu);
        else
        {
            if (this.pureTouchScreenHandset) {
                list = new ListWidget(1, false);
            } else {
                list = new ListWidgetNumbered(1, false);
            }

            menu.addMenuItems(list);

            list.bgColor = StyleSheet.ColorMenuBackground;
            list.borderColor = StyleSheet.ColorMenuBorder;
            list.highlightBgColor = StyleSheet.ColorMenuBackgroundActive;
            list.itemOnFont  = StyleSheet.FontHighlight;
            list.itemOffFont = StyleSheet.FontDefault;
            list.setBorderWidth(POPUP_BORDER_WIDTH);
            
            if (this.supportsTouch)
            {
                list.setRowPadding(StyleSheet.PaddingPopupMenuItem);
            }

            // Trimming starts above 20 entries and removes keys in Hashtable enumeration order,
            // with no recency, until 11 remain; with 21 entries ten go, then the new one makes 12.
            if (menuCache.size() > 20)
            {
                Enumeration enu = menuCache.keys();

                while ((menuCache.size() > 11) && enu.hasMoreElements())
                    menuCache.remove((PopupMenu) enu.nextElement());
            }
            menuCache.put(menu, list);
        }
        return list;
    }

    /**
     * Builds a fresh list every time with popup styling, a 2 px border, row padding, item borders
     * on touch handsets and a header row only when the title is non-empty.
     */
    private ListWidget setupContextMenu(ContextMenu menu) {
        // Context menus are not cached.
        ListWidget list;
        if (pureTouchScreenHandset) {
            list = new ListWidget(1, false);
        } else {
            list = new ListWidgetNumbered(1, false);
        }

        menu.addContextMenuItems(list);

        list.bgColor = StyleSheet.ColorPopupBackground;
        list.borderColor = StyleSheet.ColorPopupBorder;
        list.highlightBgColor = StyleSheet.ColorPopupBackgroundActive;
        list.itemOnFont = StyleSheet.FontPopupHighlight;
        list.itemOffFont = StyleSheet.FontPopup;
        list.setBorderWidth(2);
        list.listItemBorder = supportsTouch;
        list.setRowPadding(StyleSheet.PaddingPopupMenuItem);
        
        String menuTitle = menu.getContextMenuTitle();
        boolean showHeader = (menuTitle != null && !menuTitle.equals(""));
        list.setShowHeader(showHeader);
        if (showHeader) {
            list.setColumnTitle(0, menuTitle);
        }
        
        return list;
    }

    /**
     * This method is to find out if the coordinates are within the boundaries of the context menu,
     * including the title header.
     * @param x the x pointer coordinate of the point being checked
     * @param y the y pointer coordinate of the point being checked
     * @return true if the coordinates are within the context menu's boundaries. False otherwise
     */
    private boolean coordinatesWithinContextMenuBoundaries(int x, int y) {
        // Recomputes the centered context menu rectangle from the last overlay area as
        // drawOverlays does; the bounds are inclusive, so a point on the right or bottom edge
        // counts as inside.
        boolean withinBoundaries = false;
        if (!listWidgetStack.isEmpty() && this.parent.isContextMenuOpen()) {
            menuX = drawOverlaysLeft + ((drawOverlaysWidth - menuWidth) / 2);
            menuY = drawOverlaysTop + ((drawOverlaysHeight - menuHeight) / 2);
            menuWidth = drawOverlaysWidth * 3/4;
            menuHeight = Math.min(drawOverlaysHeight * 3/4, ((ListWidget)listWidgetStack.peek()).getListHeight());

            if (x >= menuX && x <= (menuX + menuWidth) && y >= menuY && y <= (menuY + menuHeight)) {
                withinBoundaries = true;
            }
        }
        return withinBoundaries;
    }

    /**
     * Method is used before opening or closing the context menu. This method is called on pointerActivated.
     * @return true if the selected item is a listItem of the context menu, false otherwise.
     */
    private boolean selectedContextMenuItem(int x, int y) {
        if (!listWidgetStack.isEmpty() && this.parent.isContextMenuOpen()) {
            if (coordinatesWithinContextMenuBoundaries(x, y) && selectedListWidgetItem((ListWidget) listWidgetStack.peek(), x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method can be used for both the regular and the Context Menu. This method is called on pointerActivated.
     * @return true if the selected item is an enabled listItem, false otherwise.
     */
    private boolean selectedListWidgetItem(ListWidget listWidget, int x, int y) {
        // A null or empty list yields NOT_ON_LIST; a row counts only when it is neither off the
        // list nor marked not selectable.
        int index;
        if (listWidget != null && listWidget.getSize() > 0) {
            index = listWidget.getRowIndex(x, y);
        } else {
            index = ListWidget.NOT_ON_LIST;
        }
        return index != ListWidget.NOT_ON_LIST && index != ListWidget.NOT_SELECTABLE;
    }

    /**
     * Long-press context menus need a touch screen, a non-Android platform and a widget that can
     * supply a context menu.
     */
    private boolean displayTimedContextMenu() {
        return this.supportsTouch && !ConfigurationManager.isAndroid.get() && getContextMenu() != null;
    }

    /**
     * For a tabbed collection, the current tab's widget supplies the context menu if it implements
     * ContextMenu; otherwise the framed widget does if it implements ContextMenu; else null.
     */
    private ContextMenu getContextMenu() {
        ContextMenu contextMenu = null;
        if (this.widget != null) {
            if (this.widget instanceof TabbedCollectionWidget
                    && ((TabbedCollectionWidget) this.widget).getCurrentWidget() instanceof ContextMenu) {
                contextMenu = ((TabbedCollectionWidget) this.widget).getCurrentWidget().getContextMenu();
            } else if (this.widget instanceof ContextMenu) {
                contextMenu = this.widget.getContextMenu();
            }
        }
        return contextMenu;
    }

    /**
     * In timed mode an open popup menu is closed by one level instead, and no context menu opens
     * on this call; otherwise the widget's context menu opens directly.
     */
    public void openContextMenu() {
        if (this.displayTimedContextMenu() && !this.parent.isContextMenuOpen()) {
            ContextMenu contextMenu = getContextMenu();
            // For a context menu to open, there cannot be any other menu's with a
            // menuListener.
            if (!this.menuStack.isEmpty()) {
                closeMenu();
            } else if (contextMenu != null){
                openContextMenu(contextMenu);
            }
        } else if (this.widget != null) {
            ContextMenu contextMenu = this.widget.getContextMenu();
            openContextMenu(contextMenu);
        }
    }
    
    /**
     * A null menu or one with no items opens nothing; otherwise the list and its source are pushed
     * together and the parent is flagged so closeMenu pops from contextMenuStack.
     */
    public void openContextMenu(ContextMenu contextMenu) {
        if (contextMenu != null) {
            ListWidget list = setupContextMenu(contextMenu);
            if (list != null && list.getSize() > 0) {
                this.listWidgetStack.push(list);
                this.contextMenuStack.push(contextMenu);
                this.menuListener = contextMenu;
                this.parent.setContextMenuOpen(true);
                this.parent.repaint();
            }
        }
    }

    /**
     * Toggles the options menu: it opens, with a single item centered, only when no popup or
     * context menu is open, and otherwise closes one level. Returns true whenever a menu source
     * exists, even when it closed.
     */
    public boolean openMenu()
    {
        PopupMenu menu;
        boolean handled = false;
        if (this.modalDialogQueue.size() > 0 && this.modalDialogQueue.elementAt(0) instanceof PrimaryWidget && this.modalDialogQueue.elementAt(0) instanceof PopupMenu) {
            menu = (PopupMenu)this.modalDialogQueue.elementAt(0);
        } else {
            menu = this.widget.getMenu();
        }

        if (menu != null)
        {
            if (menuStack.isEmpty() && !parent.isContextMenuOpen())
                openMenu(menu, true);
            else
            {
                // if this menu is already open close it
                closeMenu();
                parent.repaint();
            }
            handled = true;
        }
        return handled;
    }
    
    public void openMenu(PopupMenu menu, boolean centerItems)
    {
        ListWidget list = setupMenu(menu);
        // Centering applies to lists with fewer than 2 rows and only when requested.
        if (list.rows.size() < 2 && centerItems) {
            list.centerItems(true);
        }
        this.listWidgetStack.push(list);
        this.menuStack.push(menu);
        this.menuListener = menu;
        parent.repaint();
    }
    
    /**
     * Pops the top list and, depending on the parent's context-menu flag, the matching source
     * stack, which also clears the flag. The listener becomes the next entry on that same stack or
     * null. The parent is notified and repainted even when there was nothing to pop.
     */
    private void closeMenu()
    {
        if (this.pureTouchScreenHandset) {
            resetSelectedElement(this.widget);
            if (!this.listWidgetStack.empty()) {
                resetSelectedElement((ListWidget)this.listWidgetStack.peek());
            }
        }
        if (!this.listWidgetStack.empty())
            this.listWidgetStack.pop();
        Stack currentMenuStack;
        if (this.parent.isContextMenuOpen()) {
            currentMenuStack = this.contextMenuStack;
            this.parent.setContextMenuOpen(false);
        } else {
            currentMenuStack = this.menuStack;
        }
        if (!currentMenuStack.empty()) {
            currentMenuStack.pop();
            menuListener = null;
        }
        if (!currentMenuStack.empty()) {
            menuListener = (MenuListener) currentMenuStack.peek();
        }
        this.parent.closeMenu();
        parent.repaint();
    }

    /**
     * Removes the first entry equal to the given widget wherever it sits in the queue, so the next
     * dialog can become the head.
     */
    public void closeModalDialog(Widget widget)
    {
        if (this.modalDialogQueue.size() > 0)
        {
            this.modalDialogQueue.removeElement(widget);
            parent.refreshMenu();
            parent.repaint();
        }
    }

    /**
     * The dialog is appended, so it becomes the head only if the queue was empty; one menu level
     * is closed afterwards.
     */
    public void displayModalDialog(Widget widget)
    {
        if (!isMenuOpen()) {
            resetSelectedElement(this.widget);
            if (this.backPressedSelected) resetSelectedElement(widget);
        }
        parent.refreshMenu();
        this.backPressedSelected = false;
        this.modalDialogQueue.addElement(widget);
        closeMenu();
    }

    /**
     * Returns the queue itself, so changes made by callers directly affect painting and event
     * dispatch.
     */
    public Vector getModalDialogQueue()
    {
        return this.modalDialogQueue;
    }

    /**
     * Queues a toast widget to be displayed across all screens.
     */
    public void displayToast(ToastWidget toast) {
        // The toast waits behind any queued toasts; drawOverlays starts and shows them one at a
        // time.
        this.toastMessageQueue.addElement(toast);
    }

    /**
     * Use this method to reset the current element.  If the widget is a ListWidget other than a
     * SettingsValueListScreen or RadioButtonWidget, its selection is cleared.
     * If the widget implements ListEventListener, then the onItemUnselected() method is called
     * on the listener. If the widget is a MultiWidget, then resetFocusedWidget() is called.
     * Please note, this method does nothing unless the handset is a pure touch screen handset
     * and no menu is open.
     * @param widget The widget for the current screen.
     */
    public void resetSelectedElement(Widget widget) {
        // Only acts on pure touch handsets with no menu open; while a menu is on the stack this
        // method does nothing.
        if (!this.isMenuOpen() && this.pureTouchScreenHandset) {
            if (widget instanceof ListWidget && !(widget instanceof SettingsValueListScreen) &&
                    !(widget instanceof RadioButtonWidget)) {
                ((ListWidget) widget).setSelectedIndex(-1);
            } else if (widget instanceof ListEventListener) {
                ((ListEventListener) widget).onItemUnselected();
            } else if (widget instanceof MultiWidget) {
                ((MultiWidget) widget).resetFocusedWidget();
            }
            Application.getApplicationContainer().refreshMenu();
        }
    }

    /**
     * Pairs listWidgetStack and menuStack by position, so it relies on popup lists occupying the
     * bottom entries of listWidgetStack in the order their menus were pushed. Each is emptied,
     * refilled from its menu and re-offset. With no popup open the whole cache is dropped, so
     * later menus are rebuilt.
     */
    public void refreshMenu() {
        ListWidget list;
        if (menuStack.size() > 0) {
            for (int i = 0; i < menuStack.size(); i++) {
                list = (ListWidget)listWidgetStack.elementAt(i);
                PopupMenu menu = (PopupMenu)menuStack.elementAt(i);
                list.removeAll();
                menu.addMenuItems(list);
                list.setupYOffset();
            }
        } else {
            menuCache.clear();
        }
    }

    public boolean isMenuOpen() {
        // True for both popup and context menus, since both push onto listWidgetStack.
        return this.listWidgetStack.empty() == false;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public boolean isModalDialogShown() {
        return this.modalDialogQueue.size() > 0;
    }

    /**
     * Single-shot task run on its Timer's background thread; it reads and writes the outer
     * allowMenuToBeClosed and allowMenuToBeOpened fields and calls closeMenu and openContextMenu,
     * sharing that state with the pointer handlers.
     */
    private class ContextMenuTimerTask extends TimerTask {
        /**
         * Set when the close task fires; the release handler uses it to tell a finished long press
         * from an early release.
         */
        private boolean waitTimeSurpassed;

        public static final int TASK_CHECK_HIGHLIGHT_STATUS = 0;
        public static final int TASK_CLOSE_MENU = 1;
        public static final int TASK_OPEN_MENU = 2;
        private int task;
        
        public ContextMenuTimerTask(int task) {
            this.task = task;
            this.waitTimeSurpassed = false;
        }

        /**
         * Writes the outer field, so it affects the release handler and later tasks, not just this
         * task.
         */
        public void allowMenuToBeClosed(boolean allow) {
            allowMenuToBeClosed = allow;
        }
        /**
         * Records whether later highlight checks and opens may proceed, then cancels this task's
         * execution.
         */
        public boolean cancel(boolean allow) {
            allowMenuToBeOpened = allow;                
            return super.cancel();
        }
        /**
         * While closing is forbidden the wait counts as surpassed, so a release does not cancel
         * the timer.
         */
        public boolean waitTimeSurpassed() {
            if (!allowMenuToBeClosed)
                return true;
            else
                return waitTimeSurpassed;
        }
        public void run() {

            switch(task) {
                // Polls the context menu list: once its selection is highlighted the open is
                // scheduled 2000 ms later, otherwise it checks again in 500 ms; polling stops if
                // the list is gone or opening was disallowed.
                case TASK_CHECK_HIGHLIGHT_STATUS:
                    ListWidget listWidget = (ListWidget) getContextMenu();
                    if (listWidget != null && allowMenuToBeOpened) {
                        if (!listWidget.isSelectedIndexHighlighted()) {
                            startContextMenuTimer(CONTEXT_MENU_LONG_PRESS_TIME/4, ContextMenuTimerTask.TASK_CHECK_HIGHLIGHT_STATUS);
                        } else {
                            startContextMenuTimer(CONTEXT_MENU_LONG_PRESS_TIME, ContextMenuTimerTask.TASK_OPEN_MENU);
                        }
                    }
                    break;
                // Closes the context menu only if no press inside it forbade closing, then allows
                // closing again for the next cycle.
                case TASK_CLOSE_MENU:
                    waitTimeSurpassed = true;
                    if (allowMenuToBeClosed) {
                        closeMenu();
                    }
                    allowMenuToBeClosed = true;
                    break;
                // Opens only if still allowed and the finger did not drag away; Nokia then
                // schedules the 4000 ms auto-close, other platforms simply allow closing. Opening
                // is re-enabled either way.
                case TASK_OPEN_MENU:
                    if (displayTimedContextMenu() && !draggedBeyondDragThreshold && allowMenuToBeOpened) {
                         openContextMenu();
                    }
                    if ("Nokia".equalsIgnoreCase(ConfigurationManager.manufacturer.get()) && allowMenuToBeClosed) {
                        startContextMenuTimer(CONTEXT_MENU_SELECTION_TIME, ContextMenuTimerTask
                                .TASK_CLOSE_MENU);
                    } else {
                        allowMenuToBeClosed = true;
                    }
                    allowMenuToBeOpened = true;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Cancels any previous timer while keeping opening allowed, then uses a new Timer and task for
     * one run after delayTime milliseconds, because a cancelled java.util.Timer cannot schedule
     * again.
     */
    private void startContextMenuTimer(long delayTime, int task) {
        cancelContextMenuTimerAndTask(true);
        this.contextMenuTimer = new Timer();
        this.contextMenuTimerTask = new ContextMenuTimerTask(task);
        this.contextMenuTimer.schedule(this.contextMenuTimerTask, delayTime);
    }

    /**
     * Cancels both objects but keeps their references; the flag passed in decides whether a task
     * already running may still open the menu, and false is passed from the pointer handlers and
     * setWidget.
     */
    private void cancelContextMenuTimerAndTask(boolean allowMenuToBeOpened) {
        if (this.contextMenuTimer != null) {
            this.contextMenuTimer.cancel();
        }
        if (this.contextMenuTimerTask != null) {
            this.contextMenuTimerTask.cancel(allowMenuToBeOpened);
        }
    }
}
