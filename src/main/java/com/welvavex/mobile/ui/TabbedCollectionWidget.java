/*
 * Hosts a list of child tabbed widgets, shows the selected one inside a framed content area, and
 * draws a scrollable strip of icon tabs along one side. paint lays out the content area first. It
 * then uses the returned LayoutInfo to place the inner ScrollableTabBar, whose scrollPaint calls
 * back into drawTabs to draw each tab and record one touch region per tab. The selection lives in
 * selectedIndex, and setSelectedIndex deactivates the old child, activates the new one and
 * refreshes the menu. Tab keys and touches inside the strip are handled here; other input and all
 * menu, title and softkey queries go to the current child. paint must run before pointer input,
 * because it creates the tab bar and fills the regions the handlers test.
 */
package com.welvavex.mobile.ui;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.keys.Keys;
import com.welvavex.mobile.ui.font.CustomFont;
import com.welvavex.mobile.ui.widgets.BasePrimaryWidget;
import com.welvavex.mobile.ui.widgets.ScrollContainer;
import com.welvavex.mobile.ui.widgets.ScrollableWidget;
import com.welvavex.mobile.util.ImageUtil;

import java.util.Vector;

public abstract class TabbedCollectionWidget extends BasePrimaryWidget implements PopupMenu {

    /**
     * When nonzero, caps the width handed to the tab bar in paint; zero means no cap.
     */
    protected int maxTabBarWidth;
    /**
     * When true, paint gives the child the whole area and neither creates nor draws the tab bar.
     */
    protected boolean fullScreen;
    /**
     * Created lazily by paint and then reused; every non-fullscreen paint resets its scroll axes
     * to match the current anchor.
     */
    private ScrollableTabBar tabBar;
    /**
     * Set in paint to the whole tab bar rectangle; the pointer handlers test it to decide whether
     * an event also goes to the tab bar.
     */
    private TouchRegion fullTabBarRegion;
    protected boolean drawFrameBorders;
    /**
     * Recomputed on every paint from the style sheet and the first child's icon; drawTabs and
     * getOffSet use it as the step between side-bar tabs.
     */
    protected int tabHeight;
    private int tabWidth;
    /**
     * Holds one TouchRegion per drawn tab, in child order, so position i maps to child i. It stays
     * null until drawTabs runs on a touch-capable platform.
     */
    private Vector tabBarRegions;
    private int outerMargin;
    /**
     * The layout switch in paint reads this as the side for the tabs: 4 is left, 16 top, 32
     * bottom, and 8 or any other value is the right side.
     */
    private int tabBarAnchor;
    private boolean showTabLabels;
    private boolean autoTabPositioning; // overrides default tab bar anchor with something that makes sense
    /**
     * Shared by every instance. When true, stepping past the last tab lands on the first and
     * stepping before the first lands on the last; when false the index clamps at the ends.
     */
    public static boolean ALLOW_WRAPPING = true;
    /**
     * Used for the selected tab's label and, in paint, to measure every label, so tab sizes follow
     * the active font even for inactive tabs.
     */
    private CustomFont fontActive;
    private CustomFont fontInActive;
    /**
     * Only read for the right-side (default) anchor. A positive value is used as an absolute tab
     * bar y; zero or less places the bar 3 pixels below the content frame's top.
     */
    private int initialTabYPosition;

    /**
     * Means no tab is selected; getCurrentWidget then returns null, so paint draws no content
     * frame.
     */
    protected final int DEFAULT_UNSELECTED_INDEX = -1;

    /**
     * @param children the children to set
     */
    public void setChildren(Vector children) {
        // Replaces the list reference without touching selectedIndex or any child's active flag.
        // If the old index is now past the end, getCurrentWidget returns null.
        this.children = children;
    }

    protected Vector children = null;
    private int selectedIndex = DEFAULT_UNSELECTED_INDEX;

    /**
     * Starts with no children and no selection, tabs on the right, automatic positioning on and
     * labels off.
     */
    public TabbedCollectionWidget() {
        super();
        children = new Vector();
        tabBarAnchor = 8;
        showTabLabels = false;
        autoTabPositioning = true;
        this.fontActive = StyleSheet.FontTabActive;
        this.initialTabYPosition = 3;
        this.outerMargin = StyleSheet.MarginTabbedWidget;
        this.fontInActive = StyleSheet.FontTab;
        this.fullTabBarRegion = new TouchRegion();
    }

    /**
     * Creates the list on the first add, which is why the other readers of tabBarRegions check for
     * null.
     */
    private void addTabBarTouchRegion(TouchRegion touchRegion) {
        if(tabBarRegions == null) {
            tabBarRegions = new Vector();
        }
        tabBarRegions.addElement(touchRegion);
    }

    /**
     * Clears the list but keeps it, so drawTabs can refill it in child order; a null list is left
     * null.
     */
    private void resetTabBarTouchRegions() {
        if(tabBarRegions != null) {
            tabBarRegions.removeAllElements();
        }
    }

    public void setShowTabLabels(boolean show) {
        showTabLabels = show;
    }

    /**
     * Choosing an anchor explicitly turns off automatic positioning, so paint keeps this side on
     * later orientation changes.
     */
    public void setTabBarAnchor(int tabBarAnchor) {
        this.tabBarAnchor = tabBarAnchor;
        autoTabPositioning = false;
    }

    public void setInitialTabYPosition(int yPosition){
        this.initialTabYPosition = yPosition;
    }

    /**
     * Sizes the tabs, paints the current child in a framed, clipped rectangle, then places and
     * paints the tab bar, its background and a separator against that frame. It returns the full
     * area it was given.
     */
    public LayoutInfo paint(GraphicsWrapper g, int left, int top, int width, int height) {
        LayoutInfo li = new LayoutInfo(left, top, width, height);

        TabbedWidget current = getCurrentWidget();

        // A wide area with a top or bottom bar and no labels moves the tabs to the left (4); a
        // tall area with a side bar moves them to the bottom (32). The rewritten anchor persists.
        // For example, 8 on 240x320 becomes 32, and a later 320x240 paint turns it into 4, not
        // back to 8.
        if(autoTabPositioning) {
            if((width > height) && ((tabBarAnchor == 16) || (tabBarAnchor == 32)) && !showTabLabels) {
                tabBarAnchor = 4;
            }
            else if((height > width) && ((tabBarAnchor == 4) || (tabBarAnchor == 8))) {
                tabBarAnchor = 32;
            }
        }

        // Reset to style defaults on every paint so the label widening further down never
        // accumulates. Only the first child's icon is measured, so every tab shares this size.
        tabWidth = StyleSheet.WidthTab;
        tabHeight = StyleSheet.HeightTab;

        if(children.size() > 0) {
            ImageWrapper iconImg = ImageUtil.getCacheImage(((TabbedWidget)children.firstElement()).getIconPath());
            tabWidth = Math.max(tabWidth, iconImg.getWidth() + 2 * StyleSheet.PaddingTab);

            // Portrait with labels on a top or bottom bar stacks the label under the icon. With
            // icon 24, font 12 and padding 4, that gives 24+12+2+8 = 46 if that beats HeightTab,
            // then 50 after the 4 added below.
            if(showTabLabels && !Application.getApplicationContainer().isLandscape() && ((tabBarAnchor == 16) || (tabBarAnchor == 32))) {
                tabHeight = Math.max(tabHeight, iconImg.getHeight() + fontActive.getHeight() + 2 + 2 * StyleSheet.PaddingTab);
            }
            else {
                tabHeight = Math.max(tabHeight, iconImg.getHeight() + 2 * StyleSheet.PaddingTab);
            }
            tabHeight += 4;
        }

        // With a child selected, the tab side is carved off unless fullScreen, then outerMargin is
        // removed from each side. For example, left 0, width 240, anchor 4, tabWidth 40 and margin
        // 2 give x 42 and width 196.
        int widgetX = left;
        int widgetY = top;
        int widgetWidth = width;
        int widgetHeight = height;
        if(current != null) {
            if(!fullScreen) {
                switch(tabBarAnchor) {
                    case 4:
                    widgetX += tabWidth;
                    widgetWidth -= tabWidth;
                    break;
                    case 32:
                        widgetHeight -= tabHeight;
                        break;
                    case 16:
                        widgetY += tabHeight;
                        widgetHeight -= tabHeight;
                        break;
                    default:
                        widgetWidth -= tabWidth;
                        break;
                }
            }

            widgetX += outerMargin;
            widgetY += outerMargin;
            widgetWidth -= 2 * outerMargin;
            widgetHeight -= 2 * outerMargin;

            // Draws the frame on the content rectangle; the child is painted one pixel inside so
            // it does not cover the border.
            g.setColor(StyleSheet.ColorMenuBorder);
            g.drawRect(widgetX, widgetY, widgetWidth, widgetHeight);

            // Saves the clip and restores it after the child paints, so the child cannot draw
            // outside the frame and the tab bar drawn later is not clipped to the content area.
            int clipX = g.getClipX();
            int clipY= g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            g.setClip(widgetX + 1, widgetY + 1, widgetWidth - 2, widgetHeight - 2);

            li = current.paint(g, widgetX + 1, widgetY + 1, widgetWidth - 2, widgetHeight - 2);

            g.setClip(clipX, clipY, clipWidth, clipHeight);
            // Grows the child's reported LayoutInfo back by the 1-pixel border plus outerMargin,
            // so the tab bar cases below align to the frame's outer edge. With no current child,
            // li is still the full area.
            li.setLeft(li.getLeft() - 1 - outerMargin);
            li.setTop(li.getTop() - 1 - outerMargin);
            li.setWidth(li.getWidth() + 2 + 2 * outerMargin);
            li.setHeight(li.getHeight() + 2 + 2 * outerMargin);
        }

        // Each case puts the bar next to the matching edge of li and sets the scroll axis along
        // the bar: vertical for side bars, horizontal for top and bottom bars.
        int tabBarX = left;
        int tabBarY = top;
        int tabBarWidth = width;
        int tabBarHeight = height;
        if(!fullScreen) {
            switch(tabBarAnchor) {
                case 4:
                    tabBarX = li.getLeft() - tabWidth + 1;
                    tabBarY = li.getTop() + 3;
                    // The bar gets the width left over beside the content, for example 240 minus a
                    // 200-wide li gives 40.
                    tabBarWidth -= li.getWidth();
                    if(tabBar == null) {
                        tabBar = new ScrollableTabBar(false, true);
                    }
                    else {
                        tabBar.setScrollable(false, true);
                    }
                    break;
                case 32:
                    tabBarX = li.getLeft()+3;
                    tabBarY = li.getTop() + li.getHeight() - 1;
                    tabBarHeight -= li.getHeight();
                    if(tabBar == null) {
                        tabBar = new ScrollableTabBar(true, false);
                    }
                    else {
                        tabBar.setScrollable(true, false);
                    }
                    break;
                case 16:
                    tabBarX = li.getLeft()+3;
                    tabBarY = li.getTop() - tabHeight;
                    tabBarHeight -= li.getHeight();
                    if(tabBar == null) {
                        tabBar = new ScrollableTabBar(true, false);
                    }
                    else {
                        tabBar.setScrollable(true, false);
                    }
                    break;
                default:
                    tabBarX = li.getLeft() + li.getWidth() - 1;
                    // Only this default (right-side) case reads initialTabYPosition; the left-side
                    // case always starts 3 pixels below the frame.
                    if (this.initialTabYPosition>0){
                        tabBarY = this.initialTabYPosition;
                    }else{
                        tabBarY = li.getTop() + 3;
                    }
                    tabBarWidth -= li.getWidth();
                    if(tabBar == null) {
                        tabBar = new ScrollableTabBar(false, true);
                    }
                    else {
                        tabBar.setScrollable(false, true);
                    }
                    break;
            }


            // Fills a strip across the whole side: top and bottom strips span the full width at
            // tabHeight, and side strips span the full height at tabWidth. The top strip starts at
            // top rather than tabBarY.
            g.setColor(StyleSheet.ColorTabBarBackground);
            if(tabBarAnchor == 32 || tabBarAnchor == 16) {
                g.fillRect(tabBarX - 3, tabBarAnchor == 32 ? tabBarY : top, width, tabHeight);
            }else if(tabBarAnchor == 4 || tabBarAnchor == 8) {
                g.fillRect(tabBarX, top, tabWidth, height);
            }

            if(this.maxTabBarWidth != 0) {
                tabBarWidth = Math.min(this.maxTabBarWidth, tabBarWidth);
            }


            // Every label is measured with the active font. This widening happens after the
            // content and bar positions were set, so it changes only the tab cells drawn by
            // drawTabs and the separator.
            int maxLabelWidth = 0;
            if(showTabLabels) {
                for(int i=0; i<children.size(); i++) {
                    String tabLabel = ((TabbedWidget)children.elementAt(i)).getLabel();
                    maxLabelWidth = Math.max(maxLabelWidth, fontActive.stringWidth(tabLabel));
                }
            }

            if(showTabLabels && (tabBarAnchor == 32 || tabBarAnchor == 16)) {
                // In landscape the label sits beside the icon, so its width is added. In portrait
                // the tab only needs to fit the widest label plus padding.
                if(Application.getApplicationContainer().isLandscape()){
                    tabWidth += maxLabelWidth;
                } else {
                    tabWidth = Math.max(tabWidth, maxLabelWidth+2*StyleSheet.PaddingTab);
                }
            }

            // The bar's scrollPaint hands tab drawing to drawTabs, so touch regions are rebuilt
            // during this call.
            tabBar.paint(g, tabBarX, tabBarY, tabBarWidth, tabBarHeight);
            // Records the bar rectangle for the pointer handlers to route events to the tab bar.
            fullTabBarRegion.setRegion(tabBarX, tabBarY, tabBarWidth, tabBarHeight);

            // Draws a 4-pixel strip in the active tab colour along the boundary between the tab
            // strip and the content, positioned per anchor.
            g.setColor(StyleSheet.ColorTabBackgroundActive);
            int separatorX = left;
            int separatorY = top;
            int separatorWidth = width;
            int separatorHeight = 4;
            if (tabBarAnchor == 16){
                separatorY += (tabHeight-2);
            }else
            if (tabBarAnchor == 32){
                separatorY = height - tabHeight - separatorHeight - 1;
            }else
            if (tabBarAnchor == 4){
                separatorX += (tabWidth + 1);
                separatorWidth = 4;
                separatorHeight = height;
            }else
            if (tabBarAnchor == 8){
                separatorWidth = 4;
                separatorX = width - tabWidth - separatorWidth - 1;
                separatorHeight = height;
            }

            g.fillRect(separatorX, separatorY, separatorWidth, separatorHeight);

        }

        // Draws lines around the tab column using the bar position computed above. i is the bottom
        // of the stacked tabs, for example 3 tabs of 50 starting at y 3 give 153.
        if(drawFrameBorders) {
            g.drawLine(left, (top+1), tabBarX, (top+1));
            g.drawLine(tabBarX, top, tabBarX, tabBarY);
            int i=tabHeight*children.size()+tabBarY;
            int j = 1;
            g.drawLine(tabBarX, i, tabBarX, top + height-j);
            g.drawLine(left, top+height-1, tabBarX, top + height-1);
        }
        // The container always reports the whole rectangle it was given, whatever the child
        // reported.
        return new LayoutInfo(left, top, width, height);
    }

    /**
     * Draws one tab per child starting at (left, top), stepping along the bar. On touch platforms
     * it rebuilds tabBarRegions so that region i matches child i. It returns the extent used along
     * the bar.
     */
    private LayoutInfo drawTabs(GraphicsWrapper g, int left, int top, int width, int height) {
        int tabY = top;
        int tabX = left;


        // Clears the regions before the loop so stale entries cannot shift the index-to-child
        // mapping.
        if(Application.getPlatformProvider().supportsTouchEvents()) {
            resetTabBarTouchRegions();
        }

        g.setColor(StyleSheet.ColorTabBarBackground);
        if(tabBarAnchor == 32 || tabBarAnchor == 16) {
            g.fillRect(tabX - 3, top, width + 3, tabHeight);
        }
        else if(tabBarAnchor == 4 || tabBarAnchor == 8) {
            g.fillRect(tabX, tabY - 3, tabWidth, height);
        }

        int iconWidth = 0;
        int iconHeight = 0;
        for(int i=0;i<children.size();i++) {
            ImageWrapper iconImg = null;
            String tabLabel = null;
            Widget widget = (Widget)children.elementAt(i);
            Widget activeWidget = getCurrentWidget();
            // Children that are not TabbedWidget still get a tab cell and a touch region, but no
            // icon or label.
            if(widget instanceof TabbedWidget) {
                iconImg = ImageUtil.getCacheImage(((TabbedWidget)widget).getIconPath());
                tabLabel = ((TabbedWidget)widget).getLabel();
            }

            iconWidth = 0;
            iconHeight = 0;
            if(iconImg != null) {
                iconWidth = iconImg.getWidth();
                iconHeight = iconImg.getHeight();
            }

            int arcDiameter = StyleSheet.ArcDiameterTab;
            int bgColor = 0;
            TouchRegion tabBarTouchRegion;
            if(activeWidget == widget) {
                bgColor = StyleSheet.ColorTabBackgroundActive;
            }
            else {
                bgColor = StyleSheet.ColorTabBackground;
            }
            g.setColor(bgColor);
            // Each rounded rectangle is extended by arcDiameter toward the content side, so the
            // rounded corners on that side fall outside the tab cell. Inactive tabs get a border
            // line on that side, while the selected tab stays open toward the content.
            switch(tabBarAnchor) {
                case 4:
                    g.fillRoundRect(tabX, tabY, tabWidth + arcDiameter, tabHeight, arcDiameter, arcDiameter);
                    g.setColor(StyleSheet.ColorTabBorder);
                    g.drawRoundRect(tabX, tabY, tabWidth + arcDiameter, tabHeight, arcDiameter, arcDiameter);

                    if(activeWidget != widget) {
                        g.drawLine(tabX + tabWidth, tabY, tabX + tabWidth, tabY + tabHeight);
                    }
                    break;
                case 32:
                    g.fillRoundRect(tabX, tabY - arcDiameter, tabWidth, (tabHeight + arcDiameter), arcDiameter, arcDiameter);
                    g.setColor(StyleSheet.ColorTabBorder);
                    g.drawRoundRect(tabX, tabY - arcDiameter, tabWidth, (tabHeight + arcDiameter), arcDiameter, arcDiameter);

                    if(activeWidget != widget) {
                        g.drawLine( tabX, tabY, tabX + tabWidth, tabY);
                    }
                    break;
                case 16:
                    g.fillRoundRect(tabX, tabY, tabWidth, tabHeight + arcDiameter, arcDiameter, arcDiameter);
                    g.setColor(StyleSheet.ColorTabBorder);
                    g.drawRoundRect(tabX, tabY, tabWidth, tabHeight + arcDiameter, arcDiameter, arcDiameter);

                    if(activeWidget != widget) {
                        g.drawLine(tabX, (tabY + tabHeight), (tabX + tabWidth), (tabY + tabHeight));
                    }
                    break;
                default:
                    g.fillRoundRect(tabX - arcDiameter, tabY, tabWidth + arcDiameter, tabHeight, arcDiameter, arcDiameter);
                    g.setColor(StyleSheet.ColorTabBorder);
                    g.drawRoundRect(tabX - arcDiameter, tabY, tabWidth + arcDiameter, tabHeight, arcDiameter, arcDiameter);


                    if(activeWidget != widget) {
                        g.drawLine(tabX, tabY, tabX, tabY + tabHeight);
                    }
                    break;
            }

            // Centres the icon in the cell, for example (40 - 24) / 2 = 8 pixels in from the left.
            int centerX = tabX + ((tabWidth - iconWidth) / 2);
            int centerY = tabY + ((tabHeight - iconHeight) / 2);
            // With labels on a top or bottom bar, the icon moves to the top padding. In landscape
            // the icon and label are centred as a group: a 100-wide tab, 24-wide icon and 50-wide
            // label give an offset of 13.
            if(tabLabel != null && showTabLabels && ((tabBarAnchor == 32 ) || (tabBarAnchor == 16))) {
                centerY = tabY + StyleSheet.PaddingTab;
                if(Application.getApplicationContainer().isLandscape()) {
                    centerX = tabX + ((tabWidth - iconWidth - fontActive.stringWidth(tabLabel)) / 2);
                }
            }

            if(iconImg != null) {
                g.drawImage(iconImg, centerX, centerY, 20);
            }

            // The selected tab uses the active font. In landscape the label follows the icon after
            // MarginLabel and is vertically centred; in portrait it is anchored at the tab's
            // midpoint x, 2 pixels below the icon.
            if(tabLabel != null && showTabLabels && ((tabBarAnchor == 32 ) || (tabBarAnchor == 16))) {
                CustomFont font = fontInActive;
                if(activeWidget == widget) {
                    font = fontActive;
                }

                if(Application.getApplicationContainer().isLandscape()) {
                    int textX = centerX + iconWidth + StyleSheet.MarginLabel;
                    int textY = tabY + ((tabHeight - font.getHeight()) / 2);
                    font.drawString(g, tabLabel, textX, textY, 20);
                }
                else {
                    int textX = tabX + (tabWidth / 2);
                    int textY = centerY + iconHeight + 2;
                    font.drawString(g, tabLabel, textX, textY, 17);
                }
            }

            // The region covers only the tab cell, not the arcDiameter extension, and is appended
            // in child order.
            if(Application.getPlatformProvider().supportsTouchEvents()) {
                tabBarTouchRegion = new TouchRegion(tabX, tabY, tabWidth, tabHeight);
                addTabBarTouchRegion(tabBarTouchRegion);
            }

            // Advances to the next cell along the bar, adding MarginTab between tabs.
            if((tabBarAnchor == 32 ) || (tabBarAnchor == 16)) {
                tabY = top;
                tabX += tabWidth + StyleSheet.MarginTab;
            }
            else {
                tabY += tabHeight + StyleSheet.MarginTab;
                tabX = left;
            }

        }

        // The extent along the bar comes from the final advanced position, so it includes the
        // MarginTab after the last tab: with top 0, three 50-high tabs and margin 2 it is 156.
        int totalWidthUsed = width;
        int totalheightUsed = height;
        if((tabBarAnchor != 32) && (tabBarAnchor != 16)) {
            totalheightUsed = top + tabY;
        }
        else {
            totalWidthUsed = left + tabX;
        }
        LayoutInfo li = new LayoutInfo(left, top, totalWidthUsed, totalheightUsed);
        return li;
    }

    /**
     * Scroll container for the tab strip. Its content is drawn by the outer drawTabs, and
     * activating a tab's region selects that tab. Scroll bars are off and only the indicator is
     * shown.
     */
    class ScrollableTabBar extends ScrollContainer implements ScrollableWidget {

        /**
         * Explicit reference to the enclosing container, used to read and change its selection.
         */
        private final TabbedCollectionWidget owner = TabbedCollectionWidget.this;
        public ScrollableTabBar(boolean scrollableX, boolean scrollableY) {
            super(scrollableX, scrollableY);
            this.paintScrollBars = false;
            this.paintScrollIndicator = true;
        }

        /**
         * Scrolls along the bar's axis so the selected tab's start offset is centred.
         */
        private void showSelectedTab() {
            if((tabBarAnchor == 32 ) || (tabBarAnchor == 16)) {
                centerAtXPosition(getOffSet());
            }
            else {
                centerAtYPosition(getOffSet());
            }
        }

        /**
         * Returns the selected index times the tab size along the bar, for example index 2 with
         * 60-wide tabs gives 120. With no selection it returns 0. MarginTab is not included.
         */
        private int getOffSet(){
            int position = 0;
            if(owner.selectedIndex == DEFAULT_UNSELECTED_INDEX) {
                position = 0;
            }
            else {
                int tabSize = tabHeight;
                if((tabBarAnchor == 32 ) || (tabBarAnchor == 16)) {
                    tabSize = tabWidth;
                }
                for(int i=0;i<selectedIndex;i++) {
                    position += tabSize;
                }
            }
            return position;
        }

        /**
         * Perform painting on current context
         * @see com.welvavex.mobile.ui.widgets.ScrollableWidget#scrollPaint(GraphicsWrapper, int, int, int, int)
         */
        public LayoutInfo scrollPaint(GraphicsWrapper gw, int left, int top, int width, int height) {
            // Delegating here also rebuilds the outer container's touch regions on every scroll
            // paint.
            return drawTabs(gw, left, top, width, height);
        }

        /**
         * @see com.welvavex.mobile.ui.widgets.ScrollableWidget#scrollPointerActivated(int, int)
         */
        public boolean scrollPointerActivated(int x, int y) {
            // The first region containing the point selects that child, scrolls it into view,
            // repaints and consumes the event. Regions are in the coordinates drawTabs received.
            if(tabBarRegions != null) {
                int len = tabBarRegions.size();
                for(int i=0;i<len;i++) {
                    TouchRegion touchRegion = (TouchRegion)tabBarRegions.elementAt(i);
                    if(touchRegion.contains(x,y)) {
                        owner.setSelectedIndex(i);
                        showSelectedTab();
                        Application.repaint();
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * @see com.welvavex.mobile.ui.widgets.ScrollableWidget#scrollPointerDragged(int, int)
         */
        public boolean scrollPointerDragged(int x, int y) {
            // Dragging, pressing and releasing are not handled at this level and report false.
            return false;
        }

        /**
         * @see com.welvavex.mobile.ui.widgets.ScrollableWidget#scrollPointerPressed(int, int)
         */
        public boolean scrollPointerPressed(int x, int y) {
            return false;
        }

        /**
         * @see com.welvavex.mobile.ui.widgets.ScrollableWidget#scrollPointerReleased(int, int)
         */
        public boolean scrollPointerReleased(int x, int y) {
            return false;
        }

        public void setFullScreen(boolean fullScreen) {
        }

    }

    /**
     * Returns null for the unselected index or any index outside the current list, for example
     * after setChildren with a shorter list. Otherwise it casts the child to TabbedWidget.
     */
    public TabbedWidget getCurrentWidget() {
        Widget current = null;
        if(selectedIndex >= 0 && selectedIndex < children.size()) {
            current = (Widget)children.elementAt(selectedIndex);
        }

        return (TabbedWidget)current;
    }

    public PopupMenu getCurrentWidgetMenu() {
        PopupMenu menu = null;
        TabbedWidget current = getCurrentWidget();
        if(current != null) {
            menu = current.getMenu();
        }
        return menu;
    }

    /**
     * Does nothing when the index is unchanged. The old child is deactivated before the field
     * changes, because getCurrentWidget reads the field. No bounds check is made: an out-of-range
     * index leaves no active child. The menu is refreshed because getMenu depends on the current
     * child.
     */
    public void setSelectedIndex(int selectedIndex) {
        if(this.selectedIndex != selectedIndex) {
            TabbedWidget current = getCurrentWidget();
            if(current != null) {
                current.setActive(false);
            }
            this.selectedIndex = selectedIndex;
            current = getCurrentWidget();
            if(current != null) {
                current.setActive(true);
            }
            Application.getApplicationContainer().refreshMenu();
        }
    }

    /**
     * Returns an index of the selected tab position
     */
    public int getSelectedIndex(){
        return selectedIndex;
    }

    /**
     * Key action 40 steps forward and 41 steps back. With 3 tabs at index 2, forward goes to 0
     * when wrapping and stays at 2 otherwise. From the unselected index, forward gives 0 and back
     * gives the last tab. Both keys are consumed even when the index does not change.
     */
    private boolean handleTabKeys(int keyCode) {
        boolean handled = false;
        if(Keys.performsAction(40, keyCode)){
            int selected = this.getSelectedIndex();
            selected++;
            if( selected  >= children.size() ){
                selected = ALLOW_WRAPPING ? 0 : children.size() -1;
            }
            this.setSelectedIndex(selected);
            this.tabBar.showSelectedTab();
            Application.repaint();
            handled = true;
        }else if(Keys.performsAction(41, keyCode)){
            int selected = this.getSelectedIndex();
            selected--;
            if( selected < 0 ){
                selected = ALLOW_WRAPPING ? children.size() -1 : 0;
            }
            this.setSelectedIndex(selected);
            this.tabBar.showSelectedTab();
            Application.repaint();
            handled = true;
        }
        return handled;
    }

    /*
     * handle Key Events for a Standard Container
     * Return true if KeyEvent was handled
     */
    public boolean widgetKeyPressed(int keyCode) {
        boolean handled = false;
        if( handleTabKeys(keyCode) ){
            handled = true;
        }else{
            TabbedWidget current = getCurrentWidget();
            if(current != null) {
                handled = current.widgetKeyPressed(keyCode);
            }
        }
        return handled;

    }

    /*
     * handle Key Events for a Standard Container
     * Return true if KeyEvent was handled
     */
    public boolean widgetKeyRepeated(int keyCode) {
        // Repeats run through the same tab handling, so holding a tab key keeps stepping through
        // tabs.
        boolean handled = false;
        if( handleTabKeys(keyCode) ){
            handled = true;
        }else{
            TabbedWidget current = getCurrentWidget();
            if(current != null) {
                handled = current.widgetKeyRepeated(keyCode);
            }
        }
        return handled;
    }

    /*
     * handle Key Events for a Standard Container
     * Return true if KeyEvent was handled
     */
    public boolean widgetKeyReleased(int keyCode) {
        // Releases are not checked against tab keys and go straight to the child.
        TabbedWidget current = getCurrentWidget();
        if(current != null) {
            return current.widgetKeyReleased(keyCode);
        }
        return false;
    }

    /*
     * handle pointer pressed Events for a Standard Container
     * Return true if PointerEvent was handled
     */
    public boolean widgetPointerPressed(int x, int y) {
        // The tab bar's result is ignored here; whether the press is consumed is decided by the
        // tab regions below.
        if(fullTabBarRegion.contains(x, y)) {
            tabBar.widgetPointerPressed(x, y);
        }

        // A press on a tab is consumed and not passed to the child. If tabBarRegions was never
        // created, the press goes straight to the child.
        if(tabBarRegions != null){
            int len = tabBarRegions.size();
            for(int i=0;i<len;i++) {
                TouchRegion touchRegion = (TouchRegion)tabBarRegions.elementAt(i);
                if(touchRegion.contains(x,y)) {
                    return true;
                }
            }
        }

        TabbedWidget current = getCurrentWidget();
        if(current != null) {
            return current.widgetPointerPressed(x, y);
        }
        return false;

    }

    /*
     * handle pointer drag Events for a Standard Container
     * Return true if PointerEvent was handled
     */
    public boolean widgetPointerDragged(int x, int y) {
        // Drags inside the bar go only to the tab bar, and the child is not told.
        if(fullTabBarRegion.contains(x, y)) {
            return tabBar.widgetPointerDragged(x, y);
        }
        else {
            TabbedWidget current = getCurrentWidget();
            if(current != null) {
                return current.widgetPointerDragged(x, y);
            }
        }
        return false;
    }

    /*
     * handle pointer released Events for a Standard Container
     * Return true if PointerEvent was handled
     */
    public boolean widgetPointerReleased(int x, int y) {
        // The tab bar gets the release when it falls inside the bar, and the child always gets it
        // as well; only the child's result is returned.
        if(fullTabBarRegion.contains(x, y)) {
            tabBar.widgetPointerReleased(x, y);
        }

        TabbedWidget current = getCurrentWidget();
        if(current != null) {
            return current.widgetPointerReleased(x, y);
        }

        return false;
    }

    /*
     * handle pointer activated Events for a Standard Container
     * Return true if PointerEvent was handled
     */
    public boolean widgetPointerActivated(int x, int y) {
        boolean handled = false;
        // The tab bar gets the activation first and the child then gets it too; the child's answer
        // alone is returned.
        if(fullTabBarRegion != null && fullTabBarRegion.contains(x, y)) {
            tabBar.widgetPointerActivated(x, y);
        }

        TabbedWidget current = getCurrentWidget();
        if(current != null) {
            handled = current.widgetPointerActivated(x, y);
        }


        return handled;
    }


    // PopupMenu Interface implementation
    public PopupMenu getMenu() {
        // Returns this container as the menu so that the PopupMenu methods below relay to the
        // current child's menu; returns null when that child has none.
        return getCurrentWidgetMenu() != null ? this : null;
    }

    public ContextMenu getContextMenu() {
        ContextMenu menu = null;
        TabbedWidget current = getCurrentWidget();
        if(current != null) {
            menu = current.getContextMenu();
        }
        return menu;
    }
    
    /**
     * Relays only when the child itself implements ContextMenu, which is separate from the menu
     * returned by getContextMenu.
     */
    public void addContextMenuItems(ListWidget list) {
        TabbedWidget current = getCurrentWidget();
        if(current != null && current instanceof ContextMenu) {
            ((ContextMenu)current).addContextMenuItems(list);
        }
    }
    
    public int contextMenuItemSelected(int commandType, Object identifier) {
        TabbedWidget current = getCurrentWidget();
        if(current != null && current instanceof ContextMenu) {
            return ((ContextMenu)current).contextMenuItemSelected(commandType, identifier);
        }
        // Returns 0 when the current child cannot handle context menu items.
        return 0;
    }
    
    public String getContextMenuLabel() {
        TabbedWidget current = getCurrentWidget();
        if(current != null && current instanceof ContextMenu) {
            return ((ContextMenu)current).getContextMenuLabel();
        }
        return null;
    }

    public String getContextMenuTitle() {
        TabbedWidget current = getCurrentWidget();
        if(current != null && current instanceof ContextMenu) {
            return ((ContextMenu)current).getContextMenuTitle();
        }
        return null;
    }
    
    public void addMenuItems(ListWidget list) {
        PopupMenu menu = getCurrentWidgetMenu();
        if(menu != null) {
            menu.addMenuItems(list);
        }
    }

    public String getMenuLabel() {
        // The label is always the shared default and never comes from the child.
        return MenuListener.DEFAULT_MENU_LABEL;
    }

    /**
     * Forwards only with a non-null identifier; otherwise it returns 1 without asking the child.
     */
    public int menuItemSelected(int commandType, Object identifier) {
        PopupMenu menu = getCurrentWidgetMenu();
        if(menu != null && identifier != null) {
            return menu.menuItemSelected(commandType, identifier);
        }
        return 1;
    }


    /**
     * Returns the same Vector the container uses, so changes to it appear on the next paint.
     */
    public Vector getChildren() {
        return this.children;
    }
    // PopupMenu Interface implementation   - end

    /**
     * get the title from the current child widget
     */
    public String getTitle() {
        TabbedWidget widget = getCurrentWidget();
        // Returns an empty title when no tab is selected.
        return widget != null ? widget.getTitle() : "";
    }

    public String getCenterSoftkeyText() {
        String centerSoftKeyText="";
        // The child supplies the centre softkey text only when the configuration enables it;
        // otherwise the text is empty.
        if (ConfigurationManager.centerSoftKey.get()) {
            TabbedWidget current = getCurrentWidget();
            if(current != null) {
                centerSoftKeyText = current.getCenterSoftkeyText();
            }
        }
        return centerSoftKeyText;
    }
    
    public void setFullScreen(boolean fullScreen) {
    }


}
