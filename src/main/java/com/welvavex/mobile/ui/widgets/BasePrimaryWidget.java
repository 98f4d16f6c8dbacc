package com.welvavex.mobile.ui.widgets;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.BaseWidget;
import com.welvavex.mobile.ui.ContextMenu;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.LayoutInfo;
import com.welvavex.mobile.ui.MenuListener;
import com.welvavex.mobile.ui.PopupMenu;
import com.welvavex.mobile.ui.PrimaryWidget;

/**
 * Base for any primary widget. Provides stub methods and commonly used
 * functionality. Any instance that extends BasePrimaryWidget must override the
 * paint method.
 */
public abstract class BasePrimaryWidget extends BaseWidget implements
        PrimaryWidget {

    // The back Primary Widget associated with this Primary Widget
    protected PrimaryWidget back;
    // The title used by this Primary Widget
    protected String title;
    // Flag that tells if there is no keypad on this Pure Touch Handset
    protected boolean pureTouchScreenHandset;

    /**
     * Constructor to initialize the pure touch handset flag
     */
    public BasePrimaryWidget() {
        super();
        // Read once at construction, so later configuration changes are not seen by this instance.
        pureTouchScreenHandset = ConfigurationManager.getPureTouchHandset();
    }

    /**
     * @see com.welvavex.mobile.ui.PrimaryWidget#back()
     */
    public void back() {
        // Shows the stored back widget. This class never assigns back, so subclasses must set it.
        Application.setWidget(back);
    }

    /**
     * @see com.welvavex.mobile.ui.MenuListener#getBackText()
     */
    public String getBackText() {
        return MenuListener.DEFAULT_BACK_LABEL;
    }

    /**
     * @see com.welvavex.mobile.ui.MenuListener#getMenu()
     */
    public PopupMenu getMenu() {
        // Returns null by default; subclasses override this to supply a menu.
        return null;
    }

    /**
     * @see com.welvavex.mobile.ui.MenuListener#getContextMenu()
     */
    public ContextMenu getContextMenu() {
        // Returns null by default; subclasses override this to supply a context menu.
        return null;
    }

    /**
     * Abstract method that defines how this Primary Widget shows on the screen.
     * 
     * @see com.welvavex.mobile.ui.Widget#paint(com.welvavex.mobile.ui.
     *      GraphicsWrapper, int, int, int, int)
     */
    public abstract LayoutInfo paint(GraphicsWrapper g, int x, int y, int w,
            int h);

    /**
     * Sets the title of this widget to be displayed in the menuBar area.
     * 
     * @param widgetTitle
     */
    public void setTitle(final String widgetTitle) {
        // A null title is stored as is.
        this.title = widgetTitle;
    }

    /**
     * @see com.welvavex.mobile.ui.PrimaryWidget#getTitle()
     */
    public String getTitle() {
        return title;
    }

    /**
     * If the menuBar should be displayed. If showMenuBar is false, the title
     * will be hidden
     * 
     * @see com.welvavex.mobile.ui.PrimaryWidget#showMenuBar()
     */
    public boolean showMenuBar() {
        return true;
    }

    /**
     * If the menuBar should be displayed, this will cause the title to be
     * visible in the menu bar if true, and hidden if false. This has no effect
     * if showMenuBar is false.
     * 
     * @see com.welvavex.mobile.ui.PrimaryWidget#showTitle()
     */
    public boolean showTitle() {
        return true;
    }

    /**
     * If this method returns true, the widget will behave as if it has already
     * been toggled by the user.
     */
    public boolean forceWidgetToggleDisplay() {
        return false;
    }

    /**
     * @see com.welvavex.mobile.ui.PrimaryWidget#getCenterSoftkeyText()
     */
    public String getCenterSoftkeyText() {
        return "";
    }
}
