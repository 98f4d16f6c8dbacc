/*
 * Base list widget that shows a large data set one page at a time. Subclasses supply the total
 * count, the page size, the rows for the current page, column settings, an empty-list message and
 * what launching a row does. currentPageNumber starts at 1, and lastPageNumber is the total
 * divided by the page size, rounded up. The Next and Previous menu items change currentPageNumber
 * and then call populateElements with getFollowingScreensElements, so subclasses build that page
 * from currentPageNumber. paint puts a page counter or the empty message between two border lines
 * above the inherited list, and select-key presses reach launch through menuItemSelected.
 */
package com.welvavex.mobile.ui.widgets;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.keys.Keys;
import com.welvavex.mobile.ui.ContextMenu;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.LayoutInfo;
import com.welvavex.mobile.ui.ListWidget;
import com.welvavex.mobile.ui.MenuListener;
import com.welvavex.mobile.ui.PopupMenu;
import com.welvavex.mobile.ui.PrimaryListWidget;
import com.welvavex.mobile.ui.PrimaryWidget;
import com.welvavex.mobile.ui.StyleSheet;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.TextUtil;

public abstract class PaginatedList extends PrimaryListWidget implements PopupMenu
{

    /**
     * Pages are numbered from 1, not 0.
     */
    protected static final int FIRST_PAGE_NUMBER = 1;
    protected int currentPageNumber;
    /**
     * Holds -1 until calculateLastPageNumber runs, which keeps canDisplayNextLabel false on an
     * unpopulated list.
     */
    protected int lastPageNumber;
    /**
     * populateElements replaces this with the length of each non-empty page, so after the first
     * population it holds the count on the current page, not the per-page size.
     */
    protected int numberOfElementsToDisplay;
    private boolean showHeader;
    protected static final int NOT_HANDLED = -1;

    /**
     * Resolved once when the class loads; menuItemSelected matches menu identifiers against these
     * strings.
     */
    protected static final String LABEL_NEXT = ResourceManager.getString("labelNext");//$NON-NLS-1$
    protected static final String LABEL_PAGE = ResourceManager.getString("labelPage");//$NON-NLS-1$
    protected static final String LABEL_PREVIOUS = ResourceManager.getString("labelPrevious");//$NON-NLS-1$
    protected static final String LABEL_SELECT = ResourceManager.getString("selectLabel"); //$NON-NLS-1$
    /**
     * Evaluated once when the class loads, from the platform provider's manufacturer name.
     */
    protected static final boolean RIM_DEVICE = Application.getPlatformProvider().getManufacturerName().equals("Research In Motion");

    /**
     * With a null elements array the list stays empty, and lastPageNumber stays -1 until
     * populateElements or dataSourceChanged is called.
     */
    public PaginatedList(int numberOfColumns, boolean headerOn, Object[] elementsToDisplay, int elementsToDisplayPerPage, String headerText, PrimaryWidget topMost)
    {
        super(numberOfColumns, headerOn, topMost);

        currentPageNumber = FIRST_PAGE_NUMBER;
        lastPageNumber = -1;

        setTitle(headerText);


        showHeader = headerOn;

        this.numberOfElementsToDisplay = elementsToDisplayPerPage;

        if (elementsToDisplay != null)
        {
            populateElements(elementsToDisplay, headerOn, numberOfColumns, null);
        }

    }

    /**
     * Repopulates the list from the current data source.
     */
    public void dataSourceChanged()
    {
        populateElements(getFollowingScreensElements(),
            showHeader, getFollowingScreensNumberOfColumns(), getColumnPriorities());
    }

    /**
     * Rebuilds the rows from scratch for the current page. elementsToDisplay must not be null,
     * because its length is read first, and each element must be an Object[] of column values.
     */
    public void populateElements(Object[] elementsToDisplay, boolean headerOn,
        int numberOfColumns, int[] columnPriorities) throws IllegalArgumentException
    {
        removeAll();


        // The header flag is forced off when every element fits on one page, for example 7
        // elements with a page size of 10; otherwise the caller's headerOn is used.
        initialize(numberOfColumns, elementsToDisplay.length <= getMaximumNumberOfElementsPerPage() ? false : headerOn);
        if (columnPriorities != null)
        {
            setColumnPriorities(columnPriorities);
        }

        showHeader = headerOn;

        // An empty page keeps the previous count rather than storing 0.
        if (elementsToDisplay.length > 0)
        {
            numberOfElementsToDisplay = elementsToDisplay.length;//number of elements on the current page
        }

        calculateLastPageNumber();//sets Last Page field

        // A null or non-array element ends the loop. The exception is only logged, so rows
        // appended before it stay, and the menu refresh and repaint below still run.
        try
        {
            for (int i = 0; i < elementsToDisplay.length; i++)
            {
                if (elementsToDisplay[i] == null)
                {
                    throw new NullPointerException("Null Element[" + i + "]!"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                append((Object[])elementsToDisplay[i], LABEL_SELECT);
            }
        }
        catch (Throwable ex)
        {
            Debug.debugWrite("PL::PE Throwable: " + ex); //$NON-NLS-1$
        }

        Application.getApplicationContainer().refreshMenu();
        Application.repaint();
    }

    public LayoutInfo paint(GraphicsWrapper graphics, int xOffset, int yOffset, int width, int height)
    {
        // y tracks the height taken by the header; it is added to yOffset and taken from height so
        // that the inherited list draws below it.
        int y = StyleSheet.MarginMenu;

        // && binds before ||, so the header appears when the header is on and there is more than
        // one page, or whenever the list is empty regardless of the header flag.
        if (showHeader && lastPageNumber > 1 || getTotalNumberOfElements() == 0)
        {
            graphics.setColor(StyleSheet.ColorMenuBorder);
            xOffset += StyleSheet.MarginMenu;
            width -= StyleSheet.MarginMenu * 2;
            graphics.drawLine(xOffset, yOffset + y, width, yOffset + y);

            y += StyleSheet.MarginMenu + 1;
            int textHeight = StyleSheet.FontDefault.getHeight();
            if (lastPageNumber > 1)
            {

                // For 25 elements at 10 per page on page 2, the text is the page label followed by
                // " 2/3".
                textHeight = TextUtil.writeTextSafely(graphics, xOffset, yOffset
                    + y, width, height, StyleSheet.FontDefault, LABEL_PAGE + " " + currentPageNumber + "/" + lastPageNumber); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else if (getTotalNumberOfElements() == 0)
            {

                textHeight = TextUtil.writeTextSafely(graphics, xOffset, yOffset
                    + y, width, height, StyleSheet.FontDefault, getZeroElementsMessage());
            }

            // The text height from whichever branch ran decides where the second border line goes.
            y += StyleSheet.MarginLabel + textHeight;

            graphics.setColor(StyleSheet.ColorMenuBorder);
            graphics.drawLine(xOffset, yOffset + y, width, yOffset + y);

            y += StyleSheet.MarginMenu + 1;
            yOffset = yOffset + y;
            height = height - y;
        }
        return super.paint(graphics, xOffset, yOffset, width, height);
    }

    protected abstract Object[] getFollowingScreensElements();

    protected abstract int getFollowingScreensNumberOfColumns();

    protected abstract int[] getColumnPriorities();

    /**
     * Calculate the total number of pages based on total number of elements
     * and number of elements per page.
     */
    protected final void calculateLastPageNumber()
    {
        //divide total number of elements by the number of elements per page
        //if there are elements remaining, increase number of pages by 1
        int remainder = getTotalNumberOfElements() % getMaximumNumberOfElementsPerPage();
        // The page size must be non-zero, since % and / on it would throw ArithmeticException. For
        // example, 25 elements at 10 per page leave remainder 5 and give 2 + 1 = 3 pages, 20 give
        // 2, and 0 give 0.
        if (remainder > 0)
        {
            lastPageNumber = getTotalNumberOfElements() / getMaximumNumberOfElementsPerPage() + 1;
        }
        else
        {
            lastPageNumber = getTotalNumberOfElements() / getMaximumNumberOfElementsPerPage();
        }
    }

    /**
     * Used for acquiring the index of the string to the data objects of
     * the first element in the screen.
     */
    protected final int getFirstIndex()
    {
        // Page 3 at 10 per page gives 20; the page-1 case returns the same 0 the formula would.
        return currentPageNumber == FIRST_PAGE_NUMBER ? 0 : (currentPageNumber - 1)
                * getMaximumNumberOfElementsPerPage();
    }

    /**
     * Used for acquiring the index of the string to the data objects of
     * the last element in the screen.
     */
    protected final int getLastIndex()
    {
        // Refreshes lastPageNumber first, so the result follows the current total even if it
        // changed since the last population.
        calculateLastPageNumber();
        int internalPage = getMaximumNumberOfElementsPerPage();
        int internalTotalElem = getTotalNumberOfElements();

        // With 25 elements at 10 per page, page 2 gives 2*10-1 = 19 and page 3, the last page,
        // gives 24. A total of zero gives -1.
        return currentPageNumber == lastPageNumber ? internalTotalElem - 1
                : internalTotalElem <= internalPage ? internalTotalElem - 1
                        : (currentPageNumber) * internalPage - 1;
    }

    /**
     * Used for acquiring the index of the data object of the selected
     * element in the list.
     */
    protected final int getSelectedIndexFromTotalNumberOfElements()
    {
        // Turns the row selected on screen into an index into the full data set. If the total is
        // below the current page's count, the on-screen index is used as is; otherwise page 2 at
        // 10 per page with row 3 selected gives 13.
        int selectedIndex = getTotalNumberOfElements() < numberOfElementsToDisplay ? getSelectedIndex()
                : (currentPageNumber - 1) * getMaximumNumberOfElementsPerPage() + getSelectedIndex();

        // Stores the absolute index in the inherited selectedIndex field as well as returning it.
        this.selectedIndex = selectedIndex;

        return selectedIndex;
    }


    public void addMenuItems(ListWidget menu)
    {
        boolean canDisplayMultiplePages = areMultiplePagesToDisplay();

        //select is offered only on handsets that are not pure touch screens
        if (!pureTouchScreenHandset)
        {
            menu.append(new Object[]{LABEL_SELECT}, LABEL_SELECT);
        }

        //addition of next and previous page labels
        if (canDisplayNextLabel())
        {
            menu.append(new Object[]{LABEL_NEXT}, LABEL_NEXT);
        }
        // Previous is offered on any page after the first.
        if (currentPageNumber > FIRST_PAGE_NUMBER && canDisplayMultiplePages)
        {
            menu.append(new Object[]{LABEL_PREVIOUS}, LABEL_PREVIOUS);
        }
    }


    protected boolean canDisplayNextLabel()
    {
        return currentPageNumber < lastPageNumber && areMultiplePagesToDisplay();
    }

    /**
     * True whenever there is at least one element: 3 elements at 10 per page give remainder 3, and
     * 10 elements give quotient 1.
     */
    protected boolean areMultiplePagesToDisplay()
    {
        return (getTotalNumberOfElements() % getMaximumNumberOfElementsPerPage()) > 0 || (getTotalNumberOfElements()
                / getMaximumNumberOfElementsPerPage()) > 0;
    }

    public String getMenuLabel()
    {
        return MenuListener.DEFAULT_MENU_LABEL;
    }

    /**
     * Command type 1 carries the Next, Previous and Select menu items, and type 2 is the select
     * key forwarded by widgetKeyPressed. Returns NOT_HANDLED for a null identifier or an unmatched
     * item, 3 after a page change, and 1 once a row is launched or for any type-2 command.
     */
    public int menuItemSelected(int commandType, Object identifier)
    {
        int behavior = NOT_HANDLED;

        if (identifier != null)
        {
            // Read before any repopulation, so it is the row index within the current page, and
            // that is what launch receives.
            int selectedIndex = getSelectedIndex();
            boolean performSelect = false;
            switch (commandType)
            {
                case 1:
                    if (identifier.equals(LABEL_NEXT))
                    {
                        // The page number changes before repopulating because
                        // getFollowingScreensElements builds the page from it; only the conditions
                        // in addMenuItems keep it within 1 to lastPageNumber.
                        currentPageNumber++;//navigate to next page of data
                        populateElements(getFollowingScreensElements(),
                            showHeader, getFollowingScreensNumberOfColumns(), getColumnPriorities());
                        behavior = 3;
                    } else if (identifier.equals(LABEL_PREVIOUS))
                    {
                        currentPageNumber--;//navigate to previous page of data
                        populateElements(getFollowingScreensElements(),
                            showHeader, getFollowingScreensNumberOfColumns(), getColumnPriorities());
                        behavior = 3;
                    }
                    else if (identifier.equals(LABEL_SELECT))
                    {
                        performSelect = true;
                        behavior = 3;
                    }
                    break;
                case 2:
                    performSelect = true;
                    behavior = 1;
                    break;
            }

            // A launch needs the Select identifier, a non-empty list and a selected row; a type-1
            // Select without a selection keeps behavior 3.
            if (performSelect && identifier.equals(LABEL_SELECT) && getTotalNumberOfElements() > 0 && selectedIndex > -1)
            {
                launch(selectedIndex);
                behavior = 1;

            }
        }

        return behavior;
    }

    //the select key is routed through menuItemSelected when the list
    //itself did not handle it
    public boolean widgetKeyPressed(int iKeyStatus)
    {
        boolean itemhandled = false;

        // super gets the key first, and only a select key it leaves unhandled becomes a Select
        // command.
        if(!super.widgetKeyPressed(iKeyStatus) && iKeyStatus == Keys.KEY_CODE_SELECT.keyCode)
        {
        	menuItemSelected(2, LABEL_SELECT);
        	itemhandled = true;
        }

        if(getTotalNumberOfElements()>0 && (iKeyStatus == Keys.KEY_CODE_UP.keyCode || iKeyStatus == Keys.KEY_CODE_DOWN.keyCode))
        {
        	//if scroll key is pressed then refresh menu.
        	//this done so that menu label for a particular list item will be shown
        	Application.getApplicationContainer().refreshMenu();
        	itemhandled = true;
        }
        
        return itemhandled;
    }

    public boolean scrollPointerPressed(int x, int y)
    {
    	boolean handled = super.scrollPointerPressed(x, y);
    	//if focus is changed on a list, then refresh the menu
    	Application.getApplicationContainer().refreshMenu();
    	return handled;
    }

    public ContextMenu getContextMenu()
    {
        // Returns this only when a subclass also implements ContextMenu; otherwise the list has no
        // context menu.
        if (this instanceof ContextMenu)
        {
            return (ContextMenu)this;
        }
        return null;
    }

    public PopupMenu getMenu()
    {
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public boolean showMenuBar()
    {
        return true;
    }

    public boolean showTitle()
    {
        return true;
    }

    public String getBackText()
    {
        return MenuListener.DEFAULT_BACK_LABEL;
    }

    public void back()
    {
        super.back();
    }

    /**
     * Total across all pages, not only the current one; the page arithmetic and the empty-list
     * header depend on it.
     */
    protected abstract int getTotalNumberOfElements();

    /**
     * Must be positive, since every page calculation divides by it.
     */
    protected abstract int getMaximumNumberOfElementsPerPage();

    protected abstract String getZeroElementsMessage();

    /**
     * Receives the index within the current page, as read in menuItemSelected;
     * getSelectedIndexFromTotalNumberOfElements converts it to a data-set index.
     */
    protected abstract void launch(int selectedIndex);
}
