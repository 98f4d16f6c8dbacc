package com.welvavex.mobile.ui.widgets;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.keys.Keys;
import com.welvavex.mobile.ui.ContextMenu;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.LayoutInfo;
import com.welvavex.mobile.ui.ListWidget;
import com.welvavex.mobile.ui.MenuListener;
import com.welvavex.mobile.ui.PopupMenu;
import com.welvavex.mobile.ui.PrimaryWidget;
import com.welvavex.mobile.ui.StyleSheet;
import com.welvavex.mobile.ui.WidgetHandler;
import com.welvavex.mobile.ui.font.CustomFont;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.DateTime;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
* Calendar screen that has two elements a day/month/year widget and MenuItems.
*/
public class CalendarWidget extends ScrollContainer implements PrimaryWidget, PopupMenu, ScrollableWidget {
     /** List of days */
     private Box[] dateBoxes;
     /** Flag to show the grid layout */
     private boolean showGrid;
     /** Flag to indicate if day prevously was selected using a keypress */
     private boolean showDaySelected;
     /** Factor used for calculating drawing routines */
     private int baseFactor;
     /** Theme font for Date box */
     private CustomFont dateFont;
     /** Theme font for header */
     private CustomFont headerFont;
     /** Height of font used to draw dates */
     private int fontHeight;
     /** Calendar object to obtain month information */
     private Calendar calendar;
     /** Object to convert a time into a set of date information.*/
     private DateTime dateTime;
     /** Number of weeks for current month */
     private int numberOfWeeks;
     /** Timestamp of the current date */
     private long timestamp;
     /** Represents the previous screen orientation*/
     private int previousScreenOrientation;
     /** Menu item to show modal dialog to select month and year */
     private final String LABEL_CHANGE;
     /** Month menu label */
     private final String LABEL_MONTH;
     /** Year menu label */
     private final String LABEL_YEAR;
     /** Select menu label */
     private final String LABEL_SELECT;
     /** Change menu label - selects month and year drop down menu */
     private final String LABEL_CHANGE_MONTH_YEAR;
     /** Pure touch screen handset flag */
     private boolean pureTouchScreenHandset;
     
     /** Flag set when the month or year has changed */
     private boolean monthOrYearChange;
     /** Colour of the box where the date numbers are placed */
     private final int COLOR_DATE_RECTANGLE;
     /** Colour of the inner rectangle */
     private final int COLOR_INNER_RECTANGLE;
     /** Currently selected day */
     private int day;
     /** Currently selected month */
     private int month;
     /** Currently selected year */
     private int year;
     
     /** Flag to show the calendar in full-screen mode or not */
     private boolean fullScreen;
     /** Widget to return to when the calendar is closed */
     private PrimaryWidget back;
     /**
      *  Handler that is notified through closed() when the calendar widget
      *  closes so it can obtain the full selected date.
      */
     private WidgetHandler widgetHandler;
     /** String selected date string */
     private String selectedDate;
     /** Timer used in sending date selected message */
     private Timer actionTimer;
     /** Task used in sending date selected message */
     private ActionTask actionTask;
     /** Indicates if the device is from RIM */
     private static final boolean RIM_DEVICE = Application.getPlatformProvider().getManufacturerName().equals(
            "Research In Motion");
     /** Minimum calendar height */
     private int minimumCalendarHeight;
     /** Minimum calendar width */
     private int minimumCalendarWidth;
     /** Indicates if the user pressed a key or the pointer */
     private boolean keyOrPointerActive;
     /** Initialized flag */
     private boolean initialized;
     
     /** Inner rectangle left */
     private int innerRectangleLeft;
     /** Inner rectangle top */
     private int innerRectangleTop;
     /** Inner rectangle width */
     private int innerRectangleWidth;
     /** Inner rectangle height */
     private int innerRectangleHeight;
     /** Outer rectangle left */
     private int outerRectangleLeft;
     /** Outer rectangle top */
     private int outerRectangleTop;
     /** Outer rectangle width */
     private int outerRectangleWidth;
     /** Outer rectangle height */
     private int outerRectangleHeight;
     /** Date box width*/
     private int dateBoxWidth;
     /** Date box height*/
     private int dateBoxHeight;
     /** Widget top */
     private int widgetTop;
     /** Widget heightt */
     private int widgetHeight;
     /** Height of the screen. This is used to determine how many drop down elements can be shown */
     private final int SCREEN_HEIGHT;
     /** Colour of the outer rectangle */
     private final int COLOR_OUTER_RECTANGLE;
     /** Selected date box */
     private Box dateBoxSelected;
     /** Selected date box index */
     private int dateBoxSelectedIndex;
     /** Indicates if the widget is active or not */
     private boolean active;
     /** Modal widget used to select the month and year */
     private YearMonthWidget yearMonthWidget;

     /**
      * Constructor
      * 
      * @param calendarWidget
      *           the calling client
      **/
     public CalendarWidget(PrimaryWidget calendarWidget) {
          super(false, true);
          
          COLOR_OUTER_RECTANGLE = StyleSheet.ColorCalendarBackground;
          COLOR_INNER_RECTANGLE = StyleSheet.ColorCalendarHeaderBackground;
          
          LABEL_CHANGE = ResourceManager.getString("change");
          LABEL_MONTH = ResourceManager.getString("month");
          LABEL_YEAR = ResourceManager.getString("year");
          LABEL_SELECT = ResourceManager.getString("selectLabel");
          LABEL_CHANGE_MONTH_YEAR = new StringBuffer().append(ResourceManager.getString("change")).append(" ").append(
                  LABEL_MONTH).append("/").append(LABEL_YEAR).toString();

          // Get the height of the screen. This will be used to determine how many
          // elements the drop down windows can show
          SCREEN_HEIGHT = Application.getApplicationContainer().getHeight();
          
          // Colour of the box where the date numbers are placed
          COLOR_DATE_RECTANGLE = StyleSheet.ColorCalendarDateBackground;

          this.back = calendarWidget;

          // Full-screen layout whenever the platform reports touch events.
          fullScreen = Application.getPlatformProvider().supportsTouchEvents();

          // Set fonts
          headerFont = StyleSheet.MediumBoldWhiteFont;
          dateFont = StyleSheet.MediumBoldBlackFont;

          dateTime = new DateTime();

          // initialize reads dateFont and dateTime, so it runs last.
          initialize();
     }

     /**
      * Constructor
      * 
      * @param calendarWidget
      *           the calling client
      * @param fullScreen
      *           True if the calendar should be shown in full-screen mode.
      **/
     public CalendarWidget(PrimaryWidget calendarWidget, boolean fullScreen) {
          super(false, true);
          
          this.back = calendarWidget;
          this.fullScreen = fullScreen;

          // Set fonts
          headerFont = StyleSheet.MediumBoldWhiteFont;
          dateFont = StyleSheet.MediumBoldBlackFont;

          COLOR_OUTER_RECTANGLE = StyleSheet.ColorCalendarBackground;
          COLOR_INNER_RECTANGLE = StyleSheet.ColorCalendarHeaderBackground;

          LABEL_CHANGE = ResourceManager.getString("change");
          LABEL_MONTH = ResourceManager.getString("month");
          LABEL_YEAR = ResourceManager.getString("year");
          LABEL_SELECT = ResourceManager.getString("selectLabel");
          LABEL_CHANGE_MONTH_YEAR = new StringBuffer().append(ResourceManager.getString("change")).append(" ").append(
                  LABEL_MONTH).append("/").append(LABEL_YEAR).toString();

          // Get the height of the screen. This will be used to determine how many
          // elements the drop down windows can show
          SCREEN_HEIGHT = Application.getApplicationContainer().getHeight();
          
          // Colour of the box where the date numbers are placed
          COLOR_DATE_RECTANGLE = StyleSheet.ColorCalendarDateBackground;

          dateTime = new DateTime();

          // initialize reads dateFont and dateTime, so it runs last.
          initialize();
     }

     /**
      * This method sets up the variables for the calendar.
      */
     public void initialize() {
          // Padding multiplier; calculateDimensions lowers it by 2 per shrink step and is the only
          // place that changes it after this.
          baseFactor = 10;
          
          timestamp = System.currentTimeMillis();
          actionTask = new ActionTask(this);
          actionTimer = new Timer();

          dateTime.setTime(new Date());
          calendar = dateTime.getCalendar();
          calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
          calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
          calendar.set(Calendar.DATE, calendar.get(Calendar.DATE));

          // A 13-pixel font counts as 14.
          fontHeight = (dateFont.getHeight() % 2 == 0) ? dateFont.getHeight() : (dateFont.getHeight() + 1);

          month = calendar.get(Calendar.MONTH);
          year = calendar.get(Calendar.YEAR);
          
          pureTouchScreenHandset = ConfigurationManager.getPureTouchHandset();
          
          // -1 means no pressed box; otherwise it holds a 1-based day.
          dateBoxSelectedIndex = -1;
          
          // Forces the first paint to compute the layout.
          initialized = true;
          // A long argument, so the timestamp overload runs and takes today's day, month and year
          // from calendar.
          reinitializeLayout(timestamp);
     }
     
     /**
     * Get the currently selected date as a string. Null is returned of the string is not currently available.
     * 
     * @return The currently selected date as a string.
     */
     public String getSelectedDateString() {
          // Null until a date has been chosen by SELECT, the menu or a pointer activation.
          return selectedDate;
     }

     /**
      * Returns the currently selected date in milliseconds since January 1, 1970, 00:00:00 GMT.
      *
      * @return  long
      */
     public long getSelectedDateTimestamp() {
          // Follows the highlighted day whether or not it has been chosen.
          return dateTime.getTime();
     }
     
     /**
      * Calculate the dimensions of the all Boxes which takes into account different screen sizes, making this a
      * generic calendar widget.
      */
     private void calculateDimensions(int left, int top, int width, int height) {
          int padding = StyleSheet.PaddingCalendar;
          
          if (fullScreen && (Application.getPlatformProvider().getDisplayScreen().getOrientation() == 0)) {
                // Make the calendar occupy most of the screen.
                outerRectangleHeight = (height - (2 * padding));
                outerRectangleHeight = (numberOfWeeks >= 6 && (outerRectangleHeight + fontHeight) > height)
                        ? outerRectangleHeight + fontHeight : outerRectangleHeight;
                
                // For example, an outer height of 300, font height 14 and padding 4 give 300 - 28
                // + 12 = 284.
                innerRectangleHeight = outerRectangleHeight - (2 * fontHeight) + (3 * padding);

                outerRectangleWidth = width - (2 * padding);
                innerRectangleWidth = width - (4 * padding);
                // Seven columns share the inner width less one padding each side. A width of 300
                // with padding 4 gives (300 - 8) / 7 = 41, rounded up to 42 below.
                dateBoxWidth = (innerRectangleWidth - (StyleSheet.PaddingCalendar * 2)) / 7;
                // Rows are the weeks plus two. A five-week month with an inner height of 280 gives
                // boxes 280 / 7 = 40 high.
                dateBoxHeight = innerRectangleHeight / (numberOfWeeks + 2);
                
                dateBoxWidth = (dateBoxWidth % 2 == 0) ? dateBoxWidth : dateBoxWidth + 1;
                dateBoxHeight = (dateBoxHeight % 2 == 0) ? dateBoxHeight : dateBoxHeight + 1;
                
                // Keep the left and top positions even.
                outerRectangleLeft = left + padding;
                outerRectangleLeft = (outerRectangleLeft % 2 == 0) ? outerRectangleLeft : outerRectangleLeft + 1;
                innerRectangleLeft = outerRectangleLeft + padding;
                
                outerRectangleTop = top + padding;
                outerRectangleTop = (outerRectangleTop % 2 == 0) ? outerRectangleTop : outerRectangleTop + 1;
                innerRectangleTop = outerRectangleTop + headerFont.getHeight() + (2 * padding);
          } else if (fullScreen && (Application.getPlatformProvider().getDisplayScreen().getOrientation() == 1)) {
                // Get the available width using the subscroller's top
                outerRectangleHeight = Application.getPlatformProvider().getDisplayScreen().getWidth() - top - StyleSheet.MarginFrameBottom
                        - (2 * padding);
                outerRectangleHeight = (numberOfWeeks >= 6 && (outerRectangleHeight + fontHeight) > width)
                        ? outerRectangleHeight + fontHeight : outerRectangleHeight;
                
                innerRectangleHeight = outerRectangleHeight - (2 * fontHeight) + (3 * padding);

                // With orientation 1 the display's sizes are taken crosswise: the calendar width
                // comes from getHeight() and its height from getWidth() above.
                outerRectangleWidth = Application.getPlatformProvider().getDisplayScreen().getHeight() - (2 * padding);
                innerRectangleWidth = Application.getPlatformProvider().getDisplayScreen().getHeight() - (4 * padding);
                dateBoxWidth = (innerRectangleWidth - (StyleSheet.PaddingCalendar * 2)) / 7;
                dateBoxHeight = innerRectangleHeight / (numberOfWeeks + 2);
                
                dateBoxWidth = (dateBoxWidth % 2 == 0) ? dateBoxWidth : dateBoxWidth + 1;
                dateBoxHeight = (dateBoxHeight % 2 == 0) ? dateBoxHeight : dateBoxHeight + 1;
                
                // Keep the left and top positions even.
                outerRectangleLeft = (width - outerRectangleWidth) / 2;
                outerRectangleLeft = (outerRectangleLeft % 2 == 0) ? outerRectangleLeft : outerRectangleLeft + 1;
                innerRectangleLeft = outerRectangleLeft + padding;
                
                outerRectangleTop = (numberOfWeeks >= 6 && (outerRectangleTop + fontHeight) > width)
                        ? outerRectangleTop + fontHeight + top + (3 * padding) : top + padding;
                outerRectangleTop = (outerRectangleTop % 2 == 0) ? outerRectangleTop : outerRectangleTop + 1;
                innerRectangleTop = outerRectangleTop + headerFont.getHeight() + (2 * padding);
          } else {
                // Set date box height and width using the font factors
                dateBoxWidth = dateFont.stringWidth("24") + (StyleSheet.PaddingCalendar * baseFactor);
                // With a "24" width of 14, padding 2 and baseFactor 10, a box is 14 + 20 = 34
                // wide. Each shrink step takes 2 x padding, here 4 pixels, off each box side
                // length.
                dateBoxHeight = (dateFont.getHeight() + (StyleSheet.PaddingCalendar * baseFactor));
                
                // Adjust the date box width and height to be even
                dateBoxWidth = (dateBoxWidth % 2 == 0) ? dateBoxWidth : dateBoxWidth + 1;
                dateBoxHeight = (dateBoxHeight % 2 == 0) ? dateBoxHeight : dateBoxHeight + 1;
                
                // Seven box rows are reserved whatever numberOfWeeks is: the weekday row and six
                // weeks. innerRectangleHeight below adds one more row.
                int weekHeight = dateBoxHeight * 7;
                int weekWidth = dateBoxWidth * 7;
    
                // Add padding to the week height and width to calculate the calendar height and width
                int calendarHeight = weekHeight + (2 * padding);
                int calendarWidth = weekWidth + (2 * padding);
    
                // Add the height of one date box to the calendar height to calculate the numbers height
                innerRectangleHeight = dateBoxHeight + calendarHeight;
    
                // Add the two border's height(padding) and the header height to the number height to calculate the
                // outer rectangle height
                outerRectangleHeight = innerRectangleHeight + fontHeight + (3 * padding);
                
                // Add the two border's width(padding) to the calendar width to calculate the inner/outer rectangle
                // width
                innerRectangleWidth = calendarWidth;
                outerRectangleWidth = innerRectangleWidth + (2 * padding);
    
                // Calculate the minimum height and width if they are not set yet
                if (minimumCalendarHeight == 0) {
                     // Date row height = date text height + margins
                     int minDateHeight = StyleSheet.SmallBoldBlackFont.getHeight() + (6 * StyleSheet.PaddingCalendar);
                     // The minimum uses the small font with a padding factor of 6. It is computed
                     // once per layout pass, since paint resets minimumCalendarHeight to 0 and the
                     // recursive calls reuse it.
                     minDateHeight = (minDateHeight % 2 == 0) ? minDateHeight : minDateHeight + 1;
                     
                     // Calendar Height = (Date row height * 7) + (2 * margin)
                     int calHeight = (minDateHeight * 7) + (2 * padding);
                     
                     // Minimum height = Calendar Height + Date row Height (month/year row) + header font height
                     // + internal margins
                     minimumCalendarHeight = calHeight + minDateHeight + StyleSheet.SmallBoldBlackFont.getHeight()
                            + (2 * padding);
                     
                     // Date column width = max date text width + margins
                        int minDateWidth = StyleSheet.SmallBoldBlackFont.stringWidth("24") + (6 * StyleSheet.PaddingCalendar);
                        minDateWidth = (minDateWidth % 2 == 0) ? minDateWidth : minDateWidth + 1;

                        // Calendar Width = (Date column width * 7) + (2 * margin)
                        int calWidth = (minDateWidth * 7) + (2 * padding);
                        
                        // For example, a small "24" width of 12 and padding 2 give columns 24
                        // wide, calWidth 7 x 24 + 4 = 172 and a minimum of 176.
                        minimumCalendarWidth = 2*padding + calWidth;
                }
    
                // Compare the calendar height and width to the minimum height and width
                if ((outerRectangleWidth > width || outerRectangleHeight > height)
                        && (outerRectangleWidth > minimumCalendarWidth || outerRectangleHeight > minimumCalendarHeight)) {
                     // Make the font or the padding factor smaller
                     if (baseFactor == 2 && dateFont.equals(StyleSheet.MediumBoldBlackFont)) {
                          // While the calendar does not fit the width and height passed in and
                          // is still above the minimum size, it is shrunk and laid out again.
                          // baseFactor steps 10, 8, 6, 4, 2 with the medium fonts; then the small
                          // fonts take over and baseFactor restarts at 10 and keeps falling by 2.
                          headerFont = StyleSheet.SmallBoldWhiteFont;
                          dateFont = StyleSheet.SmallBoldBlackFont;
                          fontHeight = (dateFont.getHeight() % 2 == 0) ? dateFont.getHeight() : (dateFont.getHeight() + 1);
                          // Neither baseFactor nor the fonts are restored after a layout, so a
                          // later layout starts from the reduced values. fontHeight is recomputed
                          // here because the outer height above is built from it.
                          baseFactor = 10;
                     } else
                          baseFactor -= 2;
    
                     // Recalculate the dimensions of the calendar
                     calculateDimensions(left, top, width, height);
    
                     // Return to calculate the new dimensions using the new font calculation factors
                     return;
                }
                
                // Keep the left and top positions even.
                if (outerRectangleWidth < width && ((width - outerRectangleWidth) / 2) > left)
                     outerRectangleLeft = (width - outerRectangleWidth) / 2;
                else
                     outerRectangleLeft = left + padding;
                // The left edge chosen above is centered only when the free space each side
                // exceeds left, otherwise one padding in from left, and is then rounded up to
                // even.
                outerRectangleLeft = (outerRectangleLeft % 2 == 0) ? outerRectangleLeft : outerRectangleLeft + 1;
                innerRectangleLeft = outerRectangleLeft + padding;
                
                // Centered in the area below top when the calendar fits; otherwise one padding
                // below top.
                if (outerRectangleHeight < height)
                     outerRectangleTop = ((height - outerRectangleHeight) / 2) + top;
                else
                outerRectangleTop = top + padding;
                outerRectangleTop = (outerRectangleTop % 2 == 0) ? outerRectangleTop : outerRectangleTop + 1;
                innerRectangleTop = outerRectangleTop + headerFont.getHeight() + (2 * padding);
          }
          
          widgetTop = top;
          // Adds back the 2 x padding margin that paint trims from each end of the area.
          widgetHeight = outerRectangleHeight + (4 * padding);
     }
     
     /**
      * Scrolls the view so that the active day is visible.
      */
     public void calculateCenteredYPosition() {
          // Needs dateBoxes built by scrollPaint for the current month, with 1 <= day <= its
          // length. day is 1-based and the array is 0-based.
          Box activeBox = dateBoxes[day-1];
          // Days 1 to endDateInSecondWeek fill the first two rows. If day 1 sits in column 3, row
          // one holds days 1-4 and row two days 5-11, so days up to 11 keep the view at widgetTop.
          // Later days center on the row above the active box.
          int endDateInSecondWeek = (7 - dateTime.getFirstWeekdayOfTheMonth(month, year)) + 7;
          
          if (day <= endDateInSecondWeek)
               centerAtYPosition(widgetTop);
          else
               centerAtYPosition(activeBox.getY() - dateBoxHeight);
     }

     /**
      * Paint the calendar.
      *
      * @param g The graphics object use to paint.
      * @param left The left position.
      * @param top The top position.
      * @param width The width
      * @param height The height.
      *
      * @return LayoutInfo
      */
     @Override
     public final LayoutInfo paint(GraphicsWrapper g, int left, int top, int width, int height) {
          // Recomputes on an orientation flip since the last paint, on a month or year change, and
          // on the first paint. previousScreenOrientation starts at 0, so a landscape start also
          // matches. monthOrYearChange is cleared here once the layout has been recomputed.
          if ((previousScreenOrientation == 0 && Application.getApplicationContainer().isLandscape())
                    || (previousScreenOrientation == 1 && !Application.getApplicationContainer().isLandscape())
                    || monthOrYearChange || initialized) {
               // Recalculate the dimensions on a screen orientation, month or year change
               minimumCalendarHeight = 0;
               // The area is inset by 2 x PaddingCalendar at top and bottom; widgetHeight adds
               // that margin back.
               calculateDimensions(left, top + (2 * StyleSheet.PaddingCalendar), width, height - (4 * StyleSheet.PaddingCalendar));
               // calculateCenteredYPosition reads dateBoxes and box positions, which only
               // scrollPaint sets, so the paint comes first.
               super.paint(g, left, top, width, height);
               calculateCenteredYPosition();
               initialized = false;
               monthOrYearChange = false;
          }
          
          previousScreenOrientation = Application.getApplicationContainer().isLandscape() ? 1 : 0;

          return super.paint(g, left, top, width, height);
     }

     /**
     * Paint the calendar.
     * 
     * @param g
     *           The graphics object to use for drawing.
     * @param left
     *           The left point of the containers region.
     * @param top
     *           The top point of the containers region.
     * @param width
     *           the width of the containers region.
     * @param height
     *           the height of the containers region.
     *           
     * @return LayoutInfo
     */
     @Override
     public final LayoutInfo scrollPaint(GraphicsWrapper g, int left, int top, int width, int height) {
          int extraHeight = StyleSheet.PaddingCalendar;
          
          // The header shows dateTime's month name and year, so it follows the highlighted day.
          String dateToDisplay = new StringBuffer().append("").append(dateTime.getMonth(false, true)).append(" ").append(
                dateTime.getYear(false)).toString();

          // Paint the out borders of the calendar.
          g.setColor(COLOR_OUTER_RECTANGLE);
          g.fillRoundRect(outerRectangleLeft, outerRectangleTop, outerRectangleWidth, outerRectangleHeight, 30, 30);
          headerFont.drawString(g, dateToDisplay, innerRectangleLeft + (4 * StyleSheet.PaddingCalendar),
                outerRectangleTop + StyleSheet.PaddingCalendar, 20);

          // Reset the hight to print the date numbers
          extraHeight = extraHeight + (fontHeight + StyleSheet.PaddingCalendar);

          // Paint the days of the week to which the dates will be listed under
          g.setColor(COLOR_INNER_RECTANGLE);
          g.fillRoundRect(innerRectangleLeft, innerRectangleTop, innerRectangleWidth, innerRectangleHeight, 30, 30);

          g.setColor(COLOR_OUTER_RECTANGLE);
          
          int yPosition = innerRectangleTop;
          // The local shadows the field and is reset from it at the start of each row.
          int innerRectangleLeft = this.innerRectangleLeft;
          int xPosition = innerRectangleLeft + StyleSheet.PaddingCalendar;
          
          // One character per column 0 to 6. The order must match the column offsets from
          // getFirstWeekdayOfTheMonth.
          char[] daysOfWeek = dateTime.getDayCharacters();
          
          for (int column = 0; column < 7; column++) {
                Box tempBox = new Box();
                
                tempBox.setFont(headerFont);
                tempBox.setText(new StringBuffer().append("").append(daysOfWeek[column]).toString());
                
                tempBox.paint(g, xPosition, yPosition, dateBoxWidth, dateBoxHeight);
                xPosition += dateBoxWidth;
          }

          // Paint the days of the month
          g.setColor(COLOR_DATE_RECTANGLE);
          
          g.fillRect(innerRectangleLeft, yPosition + dateBoxHeight, innerRectangleWidth, innerRectangleHeight
                - (2 * dateBoxHeight) + (StyleSheet.PaddingCalendar * (numberOfWeeks + 1)));
          
          // startDay is the column of day 1. It becomes 0 once the first day is placed, so every
          // later column takes a number; with startDay 3, columns 0-2 of row one stay blank.
          int startDay = dateTime.getFirstWeekdayOfTheMonth(month, year);
          int numberOfDaysPerMonth = dateTime.getNumberOfDaysForMonth(month, year);
          int daysCounter = 1;
          
          // Rebuilt on every paint. numberOfWeeks rows always reach the last day, so every entry
          // is filled for the month painted.
          dateBoxes = new Box[numberOfDaysPerMonth];
          
          // The first date row starts one box plus 2 x padding below the inner top.
          yPosition = innerRectangleTop + dateBoxHeight + (StyleSheet.PaddingCalendar * 2);
          innerRectangleLeft = this.innerRectangleLeft;
          xPosition = innerRectangleLeft + StyleSheet.PaddingCalendar;
          
          for (int row = 0; row < numberOfWeeks; row++) {
                for (int column = 0; column < 7; column++) {
                     if (daysCounter > numberOfDaysPerMonth)
                          break;
                     
                     Box tempBox = new Box();
                     
                     tempBox.setFont(dateFont);
                     
                     if (showGrid)
                             tempBox.setBorder(true);
                     
                     if (column >= startDay) {
                          tempBox.setText(new StringBuffer().append("").append(daysCounter).toString());
                          
                          // Only the highlighted day is marked. It is drawn selected while SELECT
                          // is held (showDaySelected) or while a pointer press rests on it, since
                          // dateBoxSelectedIndex equals the day then.
                          if(daysCounter == day) {
                                tempBox.setActive(true);
                                
                                if(showDaySelected || (dateBoxSelectedIndex == daysCounter))
                                     tempBox.setSelected(true);
                          }
                          
                          dateBoxes[daysCounter-1] = tempBox;
                          
                          daysCounter++;
                          startDay = 0;
                     }
                     
                     // Leading blank cells are painted too, so they show borders when showGrid is
                     // set and the column advance stays uniform.
                     tempBox.paint(g, xPosition, yPosition, dateBoxWidth, dateBoxHeight);
                     xPosition += dateBoxWidth;
                }
                
                innerRectangleLeft = this.innerRectangleLeft;
                xPosition = innerRectangleLeft + StyleSheet.PaddingCalendar;
                
                yPosition += dateBoxHeight;
          }
          
          // Reports widgetHeight rather than the height passed in, so the scroll area follows the
          // calendar's size.
          return new LayoutInfo(left, top, width, widgetHeight);
     }

     /**
      * Inner class to handle each date box
      * 
      */
     private class Box {
          /** Text to display */
          private String text;
          /** Top position */
          private int top;
          /** Left position */
          private int left;
          /** Width */
          private int width;
          /** Height */
          private int height;
          /** Flag to determine if box is selected */
          private boolean selected;
          /** Flag to paint border */
          private boolean hasBorder;
          /** Font to draw box */
          private CustomFont boxFont;
          /** Flag to determine if the box is the active box */
          private boolean active;
          
          /** Constructor */
          private Box() {
               // Blank cells keep the empty text and draw nothing.
               text = "";
          }

          /** Get the left edge of the box */
          public int getX() {
               return left;
          }

          /** Get the top edge of the box */
          public int getY() {
               return top;
          }

          /** Get the box width */
          public int getWidth() {
               return width;
          }

          /** Get the box height */
          public int getHeight() {
               return height;
          }
          
          /**
          * Flag to show if box is active
          * 
          * @param active
          *           True, if the box is active. False , if not.
          */
          public void setActive(boolean active) {
               this.active = active;
          }

          /**
          * Flag to show if box is selected
          * 
          * @param selected
          *           True, if the box is selected. False , if not.
          */
          public void setSelected(boolean selected) {
               this.selected = selected;
          }

          /**
          * Flag to show if box has a border
          * 
          * @param hasBorder
          *           True, if the box should have a border. False , if not.
          */
          public void setBorder(boolean hasBorder) {
               this.hasBorder = hasBorder;
          }

          /**
          * Set the font to use for drawing the string
          * 
          * @param font
          *           The font to use for drawing the string.
          */
          public void setFont(CustomFont font) {
               boxFont = font;
          }

          /**
          * Text to display in box
          * 
          * @param text
          *           The text to display in the box.
          */
          public void setText(String text) {
               this.text = text;
          }

          /**
          * Paint the date box
          * 
          * @param g
          *           The graphics object to use for drawing.
          * @param left
          *           The left point of the containers region.
          * @param top
          *           The top point of the containers region.
          * @param width
          *           the width of the containers region.
          * @param height
          *           the height of the containers region.
          * 
          * @return The region occupied by the box.
          */
          public LayoutInfo paint(GraphicsWrapper g, int left, int top, int width, int height) {
               // The geometry stored here is used later for pointer hit tests and for centering. A
               // Box never painted reports 0 for all of it.
               this.left = left;
               this.top = top;
               this.width = width;
               this.height = height;
               
               // Set the height of the characters
               fontHeight = (boxFont.getHeight() % 2 == 0) ? boxFont.getHeight() : (boxFont.getHeight() + 1);
               
               // The assignment above has no Box field to land in, so it writes
               // CalendarWidget.fontHeight. Every box paint overwrites it, and after a full
               // scrollPaint it holds the even-rounded height of dateFont, the font of the last
               // boxes drawn; calculateDimensions and scrollPaint read that value next.
               int numberWidth = boxFont.stringWidth(text);

               // Horizontally centered plus one pixel: a 42-wide box with 14-wide text draws at
               // left + 15.
               int numberX = left + ((width - numberWidth) / 2) + 1;
               int numberY = top + ((height - fontHeight) / 2);

               g.setColor(StyleSheet.ColorBackground);
               
               if(hasBorder)
                     g.drawRect(left, top, width, height);

               boxFont.drawString(g, text, numberX, numberY, 20);

               g.setColor(StyleSheet.ColorMenuBackgroundActive);

               if (active && !selected) { // Draw an outline if the active box is not selected
                     g.drawRoundRect(left + 1, top + 1, width - 2, height - 2, 10, 10);
                     g.drawRoundRect(left + 2, top + 2, width - 4, height - 4, 10, 10);
               } else if (active && selected) {
                     g.fillRoundRect(left + 1, top + 1, width - 2, height - 2, 10, 10);
               }
               
               return new LayoutInfo(left, top, width, height);
          }
     }

     /**
      * Reinitializes the painting parameters.
      * 
      * @param factor
      *           The factor to in-or-decrement the day parameter and reinitialise the layout.
      */
     private void reinitializeLayout(int factor) {
          // An int argument picks this day-offset overload and a long picks the timestamp
          // overload. A cast between them changes which one runs.
          reinitializeLayout(factor, false);
     }
     
     /**
     * Reinitializes the painting parameters.
     * 
     * @param factor
     *           The factor to in-or-decrement the day parameter and reinitialise the layout.
     * @param activatedByPointerPress
     *           True , if the point pressed matches the coordinates of a box. False , if not.
     */
     private void reinitializeLayout(int factor, boolean activatedByPointerPress) {
          int currentMonth = month;
          int currentYear = year;
          
          if (factor < 0) {
                // Moving backwards
                if ((day + factor) < 1) {
                     if (month > 0)
                          month--;
                     else {
                          month = 11;
                          year--;
                     }
                     
                     // The new day lies near the end of the earlier month, so the view moves
                     // toward the bottom.
                     centerAtYPosition(widgetHeight);
                     // For example, day 3 with factor -7 and a 30-day previous month gives 30 + (3
                     // - 7) = 26. This holds only while -factor does not exceed the previous
                     // month's length. Callers pass -1, -7 or an offset that stays inside the
                     // month.
                     day = dateTime.getNumberOfDaysForMonth(month, year) + (day + factor);
                } else {
                     day += factor;
                     
                     // Only week steps re-center; one-day steps keep the scroll position.
                     if (factor == -7)
                          calculateCenteredYPosition();
                }
          } else if (factor > 0) {
                // Moving forwards
                int numberOfDaysInCurrentMonth = dateTime.getNumberOfDaysForMonth(month, year);
                
                if ((day + factor) > numberOfDaysInCurrentMonth) {
                     // For example, day 28 with factor 7 in a 30-day month gives 35 - 30 = 5 of
                     // the next month; December rolls into January of the next year.
                     day = (day + factor) - numberOfDaysInCurrentMonth;
                     
                     if (month < 11)
                          month++;
                     else {
                          month = 0;
                          year++;
                     }
                     
                     centerAtYPosition(widgetTop);
                } else {
                     day += factor;
                     
                     if (factor == 7)
                          calculateCenteredYPosition();
                }
          }
          
          // monthOrYearChange makes the next paint recompute the layout.
          if (currentMonth != month || currentYear != year) {
               monthOrYearChange = true;
          }
          else {
               monthOrYearChange = false;
          }

          // dateTime.getTime() below reflects these writes only when calendar is dateTime's own
          // Calendar, as obtained in initialize.
          calendar.set(Calendar.DATE, day);
          calendar.set(Calendar.MONTH, month);
          // After these fields, numberOfWeeks below is ceil((column of day 1 + days in month) /
          // 7). A 31-day month starting in column 5 needs ceil(36 / 7) = 6 rows; a 28-day month
          // starting in column 0 needs 4.
          calendar.set(Calendar.YEAR, year);

          // Reinitialize the date and timestamp
          timestamp = dateTime.getTime();

          // Get the number of weeks for the month
          numberOfWeeks = (int) Math.ceil(((double) dateTime.getFirstWeekdayOfTheMonth(month, year) + (double) dateTime
                .getNumberOfDaysForMonth(month, year)) / (double) 7);

          // Repaint
          Application.repaint();
     }

     /**
      * Reinitializes the painting parameters.
      * 
      * @param timeStamp
      *           Timestamp of the date.
      */
     private void reinitializeLayout(long timeStamp) {
          int currentMonth = month;
          int currentYear = year;

          // Reinitialize the date and timestamp
          dateTime.setTime(timeStamp);
          timestamp = dateTime.getTime();

          // Day, month and year are read back through calendar after dateTime.setTime. This relies
          // on calendar being the Calendar that dateTime itself uses, as taken in initialize.
          day = calendar.get(Calendar.DATE);
          month = calendar.get(Calendar.MONTH);
          year = calendar.get(Calendar.YEAR);

          // Get the number of weeks for the month
          numberOfWeeks = (int) Math.ceil(((double) dateTime.getFirstWeekdayOfTheMonth(month, year) + (double) dateTime
                .getNumberOfDaysForMonth(month, year)) / (double) 7);

          if (currentMonth != month || currentYear != year)
               monthOrYearChange = true;
          else
               monthOrYearChange = false;
          
          // Repaint
          Application.repaint();
     }

     /**
      * Method to set the active flag for this widget
      * 
      * @param active
      *           Flag to show if this is the active widget.
      */
     @Override
     public void setActive(boolean active) {
          this.active = active;
     }
     
     /**
     * This method sets the widget handler that will be notified when the widget is closed so the widget can obtain the
     * full selected date.
     * 
     * @param widgetHandler
     *           WidgetHandler whose closed method will be called.
     */
     public void setWidgetHandler(WidgetHandler widgetHandler) {
          this.widgetHandler = widgetHandler;
     }

     /**
      * This method is not used.
      * 
      * @param x
      *           x location
      * @param y
      *           y location
      * @return
      */
     @Override
     public boolean scrollPointerActivated(int x, int y) {
          return false;
     }

     /**
      * This method is not used.
      * 
      * @param x
      *           x location
      * @param y
      *           y location
      * @return
      */
     @Override
     public boolean scrollPointerDragged(int x, int y) {
          return false;
     }

     /**
      * This method is not used specifically.
      * 
      * @param x
      *           x location
      * @param y
      *           y location
      * @return
      */
     @Override
     public boolean scrollPointerPressed(int x, int y) {
          return false;
     }

     /**
      * This method is not used.
      * 
      * @param x
      *           x location
      * @param y
      *           y location
      * @return
      */
     @Override
     public boolean scrollPointerReleased(int x, int y) {
          return false;
     }

     /**
      * Key pressed event.
      * 
      * @param keyCode
      *           the key code.
      * @return
      */
     @Override
     public boolean widgetKeyPressed(int keyCode) {
          boolean handled = false;
          
          // keyOrPointerActive pairs a press with its release; a release with no press seen here
          // is ignored.
          keyOrPointerActive = true;
          
          // While the year/month dialog's OK flag is set, the first key press and release that
          // reach the calendar are consumed here. widgetKeyReleased clears the flag.
          if (yearMonthWidget != null && yearMonthWidget.getMenuItemSelected())
               handled = true;

          if (!handled) {
        	  // SELECT only marks the day on press. The date is taken and the close scheduled on
        	  // release.
        	  if (keyCode == Keys.KEY_CODE_SELECT.keyCode) {
                    showDaySelected = true;
                    
                    Application.repaint();
                    handled = true;
                    keyOrPointerActive = true;
               } else if (keyCode == Keys.KEY_CODE_LEFT.keyCode || keyCode == Keys.KEY_CODE_RIGHT.keyCode
            		   || (keyCode == Keys.KEY_CODE_DOWN.keyCode) || (keyCode == Keys.KEY_CODE_UP.keyCode)) {
                    // Arrow keys are claimed on press but move the day on release.
                    handled = true;
                    keyOrPointerActive = true;
               }
          }
          
          return handled;
     }

     /**
      * Key repeated event.
      * 
      * @param keyCode
      *           the key code.
      * @return
      */
     @Override
     public boolean widgetKeyRepeated(int keyCode) {
          // We generally do not want this key to affect anything on this screen.
          return false;
     }

     /**
      * Key Released event.
      * 
      * @param keyCode
      *           the key code.
      * @return
      */
     @Override
     public boolean widgetKeyReleased(int keyCode) {        
        boolean handled = false;

        if (yearMonthWidget != null && yearMonthWidget.getMenuItemSelected()) {
            handled = true;
            yearMonthWidget.setMenuItemSelected(false);
        }
  
        if (!handled && keyOrPointerActive) {
            if (keyCode == Keys.KEY_CODE_LEFT.keyCode) {
                // Left and right move one day; up and down move one row of 7.
                reinitializeLayout(-1);
                handled = true;
            } else if (keyCode == Keys.KEY_CODE_RIGHT.keyCode) {
                reinitializeLayout(1);
                handled = true;
            } else if (keyCode == Keys.KEY_CODE_UP.keyCode) {
                reinitializeLayout(-7);
                handled = true;
            } else if (keyCode == Keys.KEY_CODE_DOWN.keyCode) {
                reinitializeLayout(7);
                handled = true;
            } else if (keyCode == Keys.KEY_CODE_SELECT.keyCode) {
                // selectedDate is the formatted highlighted day at the moment of release.
                selectedDate = dateTime.getDate(true);
                showDaySelected = false;
                
                Application.repaint();
                handled = true;
                
                resetTimerAndTask();

                // Add a 1 second delay if this is a RIM device
                if (RIM_DEVICE) 
                    actionTimer.schedule(actionTask, 1000);
                else 
                    actionTimer.schedule(actionTask, 0);
            }

            // Cleared after any release that passed the check, handled or not.
            keyOrPointerActive = false;
        } 

        return handled;
    }

     /**
      * Pointer clicked event.
      * 
      * @param x
      *           x location
      * @param y
      *           y location
      * @return
      */
     @Override
     public boolean widgetPointerPressed(int x, int y) {
          boolean handled = false;
          dateBoxSelected = null;
          dateBoxSelectedIndex = -1;

          // Shifted by the scroll offset so the point is compared in the same space as the box
          // positions recorded during scrollPaint.
          x += scrollX;
          y += scrollY;

          if (dateBoxes != null && dateBoxes.length > 0) {
               for (int index = 0; index < dateBoxes.length; index++) {
                     if (dateBoxes[index] != null) {
                          // Bounds are strict, so a point on a box edge hits no box.
                          if (x > dateBoxes[index].getX() && x < (dateBoxes[index].getX() + dateBoxes[index].getWidth())
                                    && y > dateBoxes[index].getY()
                                    && y < (dateBoxes[index].getY() + dateBoxes[index].getHeight())) {
                               keyOrPointerActive = true;
                               // The Box from the latest paint is kept. Later paints build new
                               // boxes, so its bounds stay as recorded at that paint.
                               dateBoxSelected = dateBoxes[index];
                               // Stored as a 1-based day number.
                               dateBoxSelectedIndex = index+1;
                               // Moves the highlight by the difference, which never crosses a
                               // month. For example, from day 10 to day 3 is -7, which also
                               // re-centers the view. Pressing the highlighted day gives 0 and
                               // only repaints.
                               reinitializeLayout((dateBoxSelectedIndex - day), false);
                               handled = true;
                               break;
                          }
                     }
               }
          }

          return handled;
     }

     /**
      * Pointer dragged event.
      * 
      * @param x
      *           x location
      * @param y
      *           y location
      * @return
      */
     @Override
     public boolean widgetPointerDragged(int x, int y) {
          boolean handled = dragged(x, y);

          x += scrollX;
          y += scrollY;
          
          // Leaving the pressed box drops the pressed highlight and keyOrPointerActive.
          // dateBoxSelected stays set.
          if (keyOrPointerActive && dateBoxSelected != null && (x <= dateBoxSelected.getX() || x >= (dateBoxSelected.getX() + dateBoxSelected.getWidth())
                 || y <= dateBoxSelected.getY() || y >= (dateBoxSelected.getY() + dateBoxSelected.getHeight()))) {
                keyOrPointerActive = false;
                dateBoxSelectedIndex = -1;
                handled = true;
          }
          
          if(handled)
                Application.repaint();

          return handled;
     }

     /**
      * Pointer released event.
      * 
      * @param x
      *           x location
      * @param y
      *           y location
      * @return
      */
     @Override
     public boolean widgetPointerReleased(int x, int y) {
          boolean handled = false;
          
          x += scrollX;
          y += scrollY;
          
          // isDragging is inherited and cleared on every release.
          isDragging = false;
          
          // A release inside the pressed box only clears the pressed highlight. Choosing the date
          // is left to widgetPointerActivated.
          if (keyOrPointerActive && dateBoxSelected != null && (x > dateBoxSelected.getX() && x < (dateBoxSelected.getX() + dateBoxSelected.getWidth())
                    && y > dateBoxSelected.getY() && y < (dateBoxSelected.getY() + dateBoxSelected.getHeight()))) {
               dateBoxSelectedIndex = -1;

               Application.repaint();
               handled = true;
          }
          
          keyOrPointerActive = false;

          return handled;
     }

     /**
      * Pointer selected event.
      * 
      * @param x
      *           x location
      * @param y
      *           y location
      * @return
      */
     @Override
     public boolean widgetPointerActivated(int x, int y) {
          boolean handled = false;
          
          x += scrollX;
          y += scrollY;
          
          // Only the point is checked here, against the box from the last press;
          // keyOrPointerActive is not.
          if (dateBoxSelected != null &&  (x > dateBoxSelected.getX() && x < (dateBoxSelected.getX() + dateBoxSelected.getWidth()) && 
                y > dateBoxSelected.getY() && y < (dateBoxSelected.getY() + dateBoxSelected.getHeight()))) {
               selectedDate = dateTime.getDate(true);

               resetTimerAndTask();

               // Add a 1 second delay if this is a RIM device
               if (RIM_DEVICE)
                    actionTimer.schedule(actionTask, 1000);
               else
                    actionTimer.schedule(actionTask, 0);

               handled = true;
          }

          return handled;
      }

     /**
      * Adds the menu items for this screen.
      */
     @Override
     public void addMenuItems(ListWidget list) {
          // The condition reduces to centerSoftKey set and orientation other than 1. Then only
          // LABEL_CHANGE is listed and Select comes from the center soft key. Otherwise the menu
          // carries Select (not on pure-touch handsets) and Change Month/Year.
          if (ConfigurationManager.centerSoftKey.get()
                    && (!ConfigurationManager.centerSoftKey.get() || (Application.getApplicationContainer().getDisplayScreen().getOrientation() != 1))) {
                // Items are identified by their label text, and menuItemSelected compares these
                // strings, so labels with equal text cannot be told apart.
                list.append(new Object[] {LABEL_CHANGE}, LABEL_CHANGE);
          } else {
                // Add select to menu if the device is not a pure touch screen handset
                if (!pureTouchScreenHandset) 
                    list.append(new Object[] {LABEL_SELECT}, LABEL_SELECT);

                // Add a month and year selection menu
                list.append(new Object[] {LABEL_CHANGE_MONTH_YEAR}, LABEL_CHANGE_MONTH_YEAR);
          }
     }

     /**
      * @return The label for the menu.
      */
     @Override
     public String getMenuLabel() {
          return MenuListener.DEFAULT_MENU_LABEL;
     }

     /**
      * Notification that a menu item was selected from the Popup menu.
      * 
      * @param commandType
      *           The type of command.
      * @param identifier
      *           The object used for drawing the menu item. Currently this is a string.
      * @return The flags describing how the menu should be handled.
      */
     @Override
     public int menuItemSelected(int commandType, Object identifier) {
          int handled = 0;

          if (commandType == 1) {
                // widgetKeyPressed is called for its effect of marking the day. It returns false,
                // skipping this branch, while the year/month OK flag is still set.
                if (identifier.equals(LABEL_SELECT) && (widgetKeyPressed(Keys.KEY_CODE_SELECT.keyCode))) {
                     // selectedDate is the formatted highlighted day.
                     selectedDate = dateTime.getDate(true);
                     
                     resetTimerAndTask();

                     // Add a 2 second delay if this is a RIM device
                     if (RIM_DEVICE)
                          actionTimer.schedule(actionTask, 2000);
                     else
                          actionTimer.schedule(actionTask, 0);

                     handled = 2;
                } else if (identifier.equals(LABEL_CHANGE_MONTH_YEAR) || identifier.equals(LABEL_CHANGE)) {
                     // A pending close task would close the calendar while the dialog is shown, so
                     // it is cancelled first.
                     cancelTimerAndTask();
                     
                     // Remove this calendar widget from the modal dialog queue
                     Application.getApplicationContainer().closeModalDialog(this);

                     // Initialize the year/month widget
                     if (yearMonthWidget == null)
                          yearMonthWidget = new YearMonthWidget(this);
                     else
                          yearMonthWidget.initialize(dateTime.getMonth(false, true), dateTime.getYear(false));

                     // Show the year/month widget
                     Application.getApplicationContainer().closeModalDialog(this);
                     Application.getApplicationContainer().displayModalDialog(yearMonthWidget);
                     Application.getApplicationContainer().refreshMenu();

                     handled = 2;
                }

                // Bit 1 is set for every commandType 1 and bit 2 when an item matched, so results
                // are 0, 1 or 3.
                handled = handled | 1;
          }

          return handled;
     }

     /**
      * Notification that the current screen should be closed.
      */
     @Override
     public void back() {
          keyOrPointerActive = false;
          showDaySelected = false;
          
          Vector modalDialogueQueue = Application.getApplicationContainer().getModalDialogQueue();
          
          // When this calendar heads the modal dialog queue it is closed as a dialog. Otherwise
          // the screen switches to the widget given to the constructor.
          if (modalDialogueQueue.size() > 0 && modalDialogueQueue.elementAt(0).equals(this))
               Application.getApplicationContainer().closeModalDialog(this);
          else
               Application.setWidget(back);
     }

     /**
      * @return The title for the View menu item
      */
     @Override
     public String getBackText() {
          return MenuListener.DEFAULT_BACK_LABEL;
     }

     /**
      * return The PopupMenu that is part of this Widget.
      */
     @Override
     public PopupMenu getMenu() {
          return this;
     }

     /**
      * @return The title text that should be displayed on the menu bar.
      */
     @Override
     public String getTitle() {
          return ResourceManager.getString("calendar");
     }

     /**
      * @return True if the menu bar should be displayed for this screen.
      */
     @Override
     public boolean showMenuBar() {
          return true;
     }

     /**
      * @return True if the title should be displayed for this screen.
      */
     @Override
     public boolean showTitle() {
          return true;
     }

     /**
      * @return True if the screen is currently active. False if not.
      */
     @Override
     public boolean isActive() {
          return active;
     }

     /**
      * Cancel the timer and task if they are no longer needed.
      */
     private void cancelTimerAndTask() {
          // Cancel the timer and task if they are no longer needed
          if (actionTimer != null) {
               // A cancelled Timer cannot schedule again, so both references are dropped.
               actionTimer.cancel();
               actionTimer = null;
          }
          
          if (actionTask != null) {
               actionTask.cancel();
               actionTask = null;
          }
     }

     /**
      * Cancel and then recreate the timer and task.
      */
     private void resetTimerAndTask() {
          // Cancel and then recreate the timer and task
          cancelTimerAndTask();
          
          // Every schedule call is preceded by this reset. A TimerTask can be scheduled only once,
          // a cancelled Timer accepts no new tasks, and cancelTimerAndTask leaves both references
          // null.
          actionTimer = new Timer();
          actionTask = new ActionTask(this);
     }

     /**
      * Timed task for performing an action within a specific delay.
      */
     private class ActionTask extends TimerTask {
          private CalendarWidget calendarWidget;

          public ActionTask(CalendarWidget calendarWidget) {
               this.calendarWidget = calendarWidget;
          }

          @Override
          public void run() {
               // Runs on the Timer's own background thread, not on the thread that called
               // schedule. close(), the handler notification and back() therefore run there.
               calendarWidget.close();
          }
     }

     /**
      * This method closes the calendar widget and notifies any listeners.
      */
     private void close() {
          // Close the calendar widget
          cancelTimerAndTask();
          
          // The handler is notified before scrolling and leaving, so getSelectedDateString and
          // getSelectedDateTimestamp still give the chosen date.
          if (widgetHandler != null)
               widgetHandler.closed(this);

          scrollToTop();
          back();
     }

     /**
      * Return the text to display for the center softkey.
      * 
      * @return The text to display for the center softkey.
      */
     @Override
     public String getCenterSoftkeyText() {
          // Empty when no center soft key is configured; addMenuItems then lists Select in the
          // menu.
          return (ConfigurationManager.centerSoftKey.get() ? LABEL_SELECT : "");
     }
     
     @Override
     public ContextMenu getContextMenu() {
          return null;
     }
     
     /**
      * This class is used to create a modal widget to select the month and year.
      * 
      */
     private class YearMonthWidget extends MultiWidget implements PopupMenu, PrimaryWidget {
        /** Drop down window for months */
        private DropDownWindow monthDropDown;
        /** Drop down window for years */
        private DropDownWindow yearDropDown;
        /** Menu item selected flag */
        private boolean menuItemSelected;
        
        /** Outer rectangle top */
        private int outerRectangleTop;
        /** Outer rectangle left */
        private int outerRectangleLeft;
        /** Outer rectangle width */
        private int outerRectangleWidth;
        /** Outer rectangle height */
        private int outerRectangleHeight;
        /** Inner rectangle top */
        private int innerRectangleTop;
        /** Inner rectangle left */
        private int innerRectangleLeft;
        /** Inner rectangle width */
        private int innerRectangleWidth;
        /** Inner rectangle height */
        private int innerRectangleHeight;

        /** Y position in which the pointer was pressed */
        private int pointerPressY;

        /** Allow pointer activation coordinates */
        private boolean allowPointerActivation;
        /** Calling client */
        private CalendarWidget calendarWidget;
        /**This font will be used through out this class and will be constant. */
        private final CustomFont font;
        
        /**This is the maximum elements that can be displayed in the DropDownWindow */
        private final int DROP_DOWN_WINDOWS_MAXIMUM_ELEMENTS_DISPLAYED = 6;
        /**This is the minimum elements that can be displayed in the DropDownWindow */
        private final int DROP_DOWN_WINDOWS_MINIMUM_ELEMENTS_DISPLAYED = 2;
        
        /**Year Maximum */
        private final int YEAR_MAXIMUM = 2038;
        /**Year Minimum */
        private final int YEAR_MINIMUM = 1970;
        /**Ok menu label */
        private final String LABEL_OKAY = ResourceManager.getString("okayLabel");

        /**
         * Constructor
         * 
         * @param calendarWidget The calendar widget that opened this widget.
         */
        public YearMonthWidget(CalendarWidget calendarWidget) {
              font = StyleSheet.SmallBoldBlackFont;
              this.calendarWidget = calendarWidget;
              initialize(dateTime.getMonth(false, true), dateTime.getYear(false));
        }

        /**
         * Method to initialize the Year and Month Dropdown Menu's in the YearMonth Modal Dialog
         * 
         * @param month The month selected by the user in the CalanderWidget
         * @param year The year selected by the user in the CalanderWidget
         */
        public void initialize(String month, String year) {
              // Remove the existing widgets, if any.
              removeAllWidgets();

              // Clears the OK flag so a reopened dialog does not swallow the calendar's next key.
              menuItemSelected = false;

              // Initialize the month drop down
              String[] temp = dateTime.getMonths(true);
              // Month names come from getMonths(true). menuItemSelected maps the chosen text back
              // to an index with the same call, so both must use the same argument.
              monthDropDown = new DropDownWindow(LABEL_MONTH, month, temp);
              monthDropDown.setActive(true);
              this.addWidget(monthDropDown);
              
              // Select the dates current month
              int numberToSelect = getElementNumberToSelect(temp, month);
              
              if(numberToSelect != -1)
                  monthDropDown.setSelectedDropDownElement(numberToSelect + 1);

              // Initialize the year drop down
              temp = getListOfYears();
              yearDropDown = new DropDownWindow(LABEL_YEAR, year, temp);
              this.addWidget(yearDropDown);
              
              // Select the current year
              numberToSelect = getElementNumberToSelect(temp, year);
              
              // A current year outside 1970 to 2038 is not in the list and leaves no year
              // preselected.
              if(numberToSelect != -1)
                  yearDropDown.setSelectedDropDownElement(numberToSelect + 1);
              
              // On touch screen devices without auto-select and without a built-in keypad, focus the month drop down.
              if (Application.getPlatformProvider().supportsTouchEvents()) {
                    if (!ConfigurationManager.autoSelect.get() && !ConfigurationManager.keypadBuiltIn.get()) {
                          this.setFocusedWidget(monthDropDown);
                    }
              }
        }
        
        /**
         * Retrieves the Integer in which the given Vector needs to select.
         * @param values A vector of Strings among which one string (valueToFind) needs to be selected.
         * @param valueToFind The value which needs to be located among all the values
         * @return Returns the location in the Vector which contais the valueToFind
         */
        private int getElementNumberToSelect(String[] values, String valueToFind) {
            // Returns the first matching index, or -1 when the value is absent or the array is
            // empty.
            int elementNumber = -1;
            
            //Going through the array to find which entry has the valuesToFInd
            for(int index = 0; index < values.length; index++) {
                if(valueToFind.equals(values[index])) {
                    elementNumber = index;
                    break;
                }
            }
            
            return elementNumber;
        }
        
        /**
         * This method will add a selection of Years, starting from variable YEAR_MINIMUM until YEAR_MAXIMUM
         * @return The String array of years
         */
        private String[] getListOfYears() {
            // 2038 - 1970 + 1 = 69 entries, in plain decimal, so Integer.parseInt in
            // menuItemSelected reads them back.
            String[] years = new String[YEAR_MAXIMUM - YEAR_MINIMUM + 1];
            
            //Starting YEAR_MINIMUM
            int yearValue = YEAR_MINIMUM;
            
            //Adds the YEAR_MINIMUM to YEAR_MAXIMUM to years vector
            for(int index = 0; index < years.length; index++) {
                years[index] = new StringBuffer().append("").append(yearValue).toString();
                yearValue++;
            }
            
            return years;
        }
        
        /**
         * @return Returns true if the "Ok" menu item was selected, otherwise returns false.
         */
        public boolean getMenuItemSelected() {
              return menuItemSelected;
        }

        /**
         * This method sets the the "Ok" menu item selection status.
         * 
         * @param selected If the menu select was selected
         */
        public void setMenuItemSelected(boolean selected) {
            menuItemSelected = selected;
        }
        
        /**
        * This method paints the window to display the month and year drop down windows.
        * 
        * @param g
        *           Graphics object for the gradient image
        * @param left
        *           Left position used for drawing the text in the dialog box
        * @param top
        *           Top position used for drawing the text in the dialog box
        * @param width
        *           Width position used for drawing the text in the dialog box
        * @param height
        *           Height position used for drawing the text in the dialog box
        * @return The amount to increment the position by for the next widget to paint..
        */
        @Override
        public final LayoutInfo paint(GraphicsWrapper g, int left, int top, int width, int height) {
              return super.paint(g, left, top, width, height);
        }
        
        /**
        * This method paints the window to display the month and year drop down windows.
        * 
        * @param g
        *           Graphics object for the gradient image
        * @param left
        *           Left used for drawing the text in the dialog box (represents startin X pos for the container inside the screen)
        * @param top
        *           Top used for drawing the text in the dialog box (represents starting Y pos for the container inside the screen)
        * @param width
        *           Width used for drawing the text in the dialog box (represents the width of the container to be painted)
        * @param height
        *           Height used for drawing the text in the dialog box (represents the height of the container to be painted)
        * @return The amount to increment the position by for the next widget to paint.
        */
        @Override
        public final LayoutInfo scrollPaint(GraphicsWrapper g, int left, int top, int width, int height) {
            //Calculate how much space is required for the maximum amount of elements
            int elementHeight = monthDropDown.getElementHeight();
            int estimatedMaxWidgetHeight = (elementHeight * DROP_DOWN_WINDOWS_MAXIMUM_ELEMENTS_DISPLAYED) 
                + font.getHeight() + (3 * StyleSheet.MarginMenuItem) + (2 * StyleSheet.PaddingCalendar);

            //Make sure to initially set the minimum for both dropdowns
            monthDropDown.setNumberOfElementsToDropDown(DROP_DOWN_WINDOWS_MINIMUM_ELEMENTS_DISPLAYED);
            // Both lists start at the minimum; only the loop below can raise them.
            yearDropDown.setNumberOfElementsToDropDown(DROP_DOWN_WINDOWS_MINIMUM_ELEMENTS_DISPLAYED);
            
            //Go through all the possibilities of number dropdown elements to see if all the elements can fit.
            //If not, go down each option i.e. from 5 to 4 or 3 elements down
            for (int numberOfElementsToDrop = DROP_DOWN_WINDOWS_MAXIMUM_ELEMENTS_DISPLAYED; 
                    numberOfElementsToDrop > DROP_DOWN_WINDOWS_MINIMUM_ELEMENTS_DISPLAYED; numberOfElementsToDrop--) {
                //Check if the available space is enough for that amount of elements
                if (SCREEN_HEIGHT > estimatedMaxWidgetHeight
                        - (elementHeight * (DROP_DOWN_WINDOWS_MAXIMUM_ELEMENTS_DISPLAYED - numberOfElementsToDrop))) {
                    monthDropDown.setNumberOfElementsToDropDown(numberOfElementsToDrop);
                    yearDropDown.setNumberOfElementsToDropDown(numberOfElementsToDrop);
                    //Break out of the for loop since a satisfactory number of dropdown elements were found
                    break;
                }
            }

            // Get the width of the largest text string ("Change Month/Year" or "9999")
            int largestTextWidth;
            int labelWidth = font.stringWidth(LABEL_CHANGE_MONTH_YEAR);
            int yearWidth = font.stringWidth("9999");
            
            if (labelWidth > yearWidth)
                  largestTextWidth = labelWidth;
            else
                  largestTextWidth = yearWidth;
            
            largestTextWidth = largestTextWidth + (2 * StyleSheet.MarginMenuItem);

            // Calculate the dimensions of the box
            outerRectangleWidth  = largestTextWidth + (4 * StyleSheet.MarginMenuItem);
            innerRectangleWidth = largestTextWidth + (2 * StyleSheet.MarginMenuItem);
            // Centered on the container width, not on the width passed in.
            outerRectangleLeft = (Application.getApplicationContainer().getWidth() - outerRectangleWidth) / 2;
            innerRectangleLeft = outerRectangleLeft + StyleSheet.MarginMenuItem;
            
            // Calculate the height of the box. This includes the "Change Month/Year" text, the border around the
            // dialog box, plus the height of the drop down window that is expanded.
            innerRectangleHeight = monthDropDown.getBoxHeight() * DROP_DOWN_WINDOWS_MINIMUM_ELEMENTS_DISPLAYED;
            
            // The month list is checked first, so only one expanded list's height is added.
            if (monthDropDown.isExpanded()) {
                  innerRectangleHeight = innerRectangleHeight + monthDropDown.getDropDownHeight();
            } else if (yearDropDown.isExpanded()) {
                  innerRectangleHeight = innerRectangleHeight + yearDropDown.getDropDownHeight();
            }
            
            outerRectangleHeight = innerRectangleHeight + font.getHeight() + (3 * StyleSheet.MarginMenuItem);

            // Center the dialog within the subscroller's bounds
            outerRectangleTop = (Application.getApplicationContainer().getHeight() - outerRectangleHeight)/2 > top ?
                    ((Application.getApplicationContainer().getHeight() - outerRectangleHeight) / 2) +
                    StyleSheet.PaddingCalendar : StyleSheet.PaddingCalendar + top;
            
            // Centering on the container height is used only when its offset exceeds top;
            // otherwise the dialog sits one padding below top.
            innerRectangleTop = outerRectangleTop + font.getHeight() + (2 * StyleSheet.MarginMenuItem);

            // Draw the outer rectangle
            g.setColor(COLOR_OUTER_RECTANGLE);
            g.fillRoundRect(outerRectangleLeft, outerRectangleTop, outerRectangleWidth, outerRectangleHeight, 15, 15);
            
            // Draw the text "Change Month/Year" in the top middle of the dialog box
            font.drawString(g, LABEL_CHANGE_MONTH_YEAR,outerRectangleLeft + (2 * StyleSheet.MarginMenuItem),
                outerRectangleTop + StyleSheet.MarginMenuItem, 20);

            // Paint the inner rectangle
            g.setColor(COLOR_INNER_RECTANGLE);
            g.fillRoundRect(innerRectangleLeft, innerRectangleTop, innerRectangleWidth, innerRectangleHeight, 15, 15);

            // Paint the months/year drop down windows
            super.scrollPaint(g, innerRectangleLeft + StyleSheet.MarginMenuItem, innerRectangleTop, 
                  innerRectangleWidth - (2 * StyleSheet.MarginMenuItem), innerRectangleHeight);
            
            // Set the touch region
            setTouchRegion(outerRectangleLeft, outerRectangleTop, outerRectangleWidth,
                    outerRectangleHeight + (2 * StyleSheet.MarginMenuItem));
            
            // Touch region and layout both extend 2 x MarginMenuItem below the drawn box. The
            // pointer handlers set the same region again, so all of them must change together.
            return new LayoutInfo(outerRectangleLeft, outerRectangleTop, outerRectangleWidth,
                    outerRectangleHeight + (2 * StyleSheet.MarginMenuItem));
        }

        /**
         * Set the menu items for this screen. Please see the 'MenuListener' interface for more details.
         */
        @Override
        public void addMenuItems(ListWidget list) {
              list.append(new Object[] {LABEL_OKAY}, LABEL_OKAY);
        }

        /**
         * @return The label for the menu.
         */
        @Override
        public String getMenuLabel() {
              return MenuListener.DEFAULT_MENU_LABEL;
        }

        /**
         * Notification that a menu item was selected from the Popup menu.
         * 
         * @param commandType
         *           The type of command.
         * @param identifier
         *           The object used for drawing the menu item. Currently this is a string.
         * @return The flags describing how the menu should be handled.
         */
        @Override
        public int menuItemSelected(int commandType, Object identifier) {
              // Any menu action here first cancels a pending calendar close.
              calendarWidget.cancelTimerAndTask();
              
              int handled = 0;
              
              // Mark the menu item as selected and close the dialog box
              if (commandType == 1 && LABEL_OKAY.equals(identifier)) {
                    // Set before returning to the calendar, whose key handlers swallow the next
                    // press and release while it is set.
                    menuItemSelected = true;
                    
                    // On OK, reinitialize the layout of the calendar and close the modal widget
                    int setYear = Integer.parseInt(yearDropDown.getText());
                    
                    // Set the year, starting from the first day so no field rolls over
                    calendar.set(Calendar.DATE, 1);
                    calendar.set(Calendar.YEAR, setYear);

                    // If the month text matches no name, timeStamp stays 0 and the calendar moves
                    // to time 0.
                    long timeStamp = 0;
                    String monthText = monthDropDown.getText();
                    String[] months = dateTime.getMonths(true);
                    
                    // Determine which month was selected
                    for (int index = 0; index < months.length; index++) {
                          if (monthText.equals(months[index])) {
                                // Set the month
                                calendar.set(Calendar.MONTH, index);
                                calendar.set(Calendar.DATE, Math.min(CalendarWidget.this.day,
                                        dateTime.getNumberOfDaysForMonth(index, setYear)));
                                
                                // Get the timestamp of the date calculated using the month and year
                                Date date = calendar.getTime();
                                // The highlighted day is kept, limited to the length of the
                                // chosen month.
                                timeStamp = date.getTime();
                                break;
                          }
                    }

                    // The long overload runs, so day, month and year are re-read from calendar.
                    reinitializeLayout(timeStamp);

                    // back() closes this dialog and shows the calendar again.
                    back();

                    // Close the menu and update the menu
                    handled = 3;
              }

              return handled;
        }

        /**
         * Notification that the current screen should be closed.
         */
        @Override
        public void back() {
              // Remove this Year/Month widget from the modal dialog queue
              Application.getApplicationContainer().closeModalDialog(this);

              // Add the calendar widget to the modal dialog queue
              Application.getApplicationContainer().displayModalDialog(calendarWidget);
              
              // Refresh the menu
              Application.getApplicationContainer().refreshMenu();
        }

        /**
         * @return The title for the View menu item
         */
        @Override
        public String getBackText() {
              return MenuListener.DEFAULT_BACK_LABEL;
        }

        /**
         * return The PopupMenu that is part of this Widget.
         */
        @Override
        public PopupMenu getMenu() {
              return this;
        }

        /**
         * @return The title text that should be displayed on the menu bar.
         */
        @Override
        public String getTitle() {
              return "";
        }

        /**
         * @return True if the menu bar should be displayed for this screen.
         */
        @Override
        public boolean showMenuBar() {
              return true;
        }

        /**
         * @return True if the title should be displayed for this screen.
         */
        @Override
        public boolean showTitle() {
              return true;
        }

        /**
         * Key pressed event.
         * 
         * @param keyCode
         *           the key code.
         * @return
         */
        @Override
        public boolean widgetKeyPressed(int keyCode) {
              boolean handled = false;

              // The right soft key is not handled by this widget.
              if (keyCode != Keys.KEY_CODE_SOFT_RIGHT.keyCode) {
                    // The right soft key passes through unhandled.
                    boolean previouslyExpanded = false;
                    
                    // Determine if a drop down window is presently expanded. If it is, set a flag before the key
                    // is processed.
                    if ((monthDropDown.isExpanded() || yearDropDown.isExpanded()) && keyCode == Keys.KEY_CODE_SELECT.keyCode) {
                          // SELECT while a list is open closes it; the flag records that before
                          // the parent handles the key.
                          previouslyExpanded = true;
                    }

                    handled = super.widgetKeyPressed(keyCode);
                    
                    // A drop down window was just expanded. Ensure the menu items are displayed in the view being
                    // scrolled and repaint
                    if (handled && !previouslyExpanded) {
                          // A handled key when no list was open before, including one that opens a
                          // list, centers the view at outerRectangleHeight. Closing a list with
                          // SELECT scrolls back to the top.
                          centerAtYPosition(outerRectangleHeight);
                          Application.repaint();
                    } else if (handled && previouslyExpanded) {
                          scrollToTop();
                          Application.repaint();
                    }
              }

              return handled;
        }

        /**
         * Pointer clicked event.
         * 
         * @param x
         *           x location
         * @param y
         *           y location
         * @return
         */
        @Override
        public boolean widgetPointerPressed(int x, int y) {
              boolean handled = false;
              
              // Kept for the drag threshold in widgetPointerDragged.
              pointerPressY = y;

              // If the month and year drop down windows are collapsed and the pointer click occurs in that region, the
              // parent MultiWidget widget will be told to process the event which will trigger the expansion of one of
              // the those drop down windows. If one of the drop down windows is expanded and the user presses the
              // pointer down in the dialog box which is not hosting one of those windows, the click will be ignored.
              if (allowTouchEventAtYCoordinate(y)) {
                  setTouchRegion(outerRectangleLeft, outerRectangleTop, outerRectangleWidth,
                        outerRectangleHeight + (2 * StyleSheet.MarginMenuItem));
            	  handled = super.widgetPointerPressed(x, y);
                    // Activation is allowed only after a press that passed the Y check; a drag may
                    // revoke it.
                    allowPointerActivation = true;
              }
              
              return handled;
        }

        /**
         * Dragged event.
         * 
         * @param x
         *           x location
         * @param y
         *           y location
         * 
         * @return True if the key was handled. False if it was not.
         */
        @Override
        public boolean widgetPointerDragged(int x, int y) {
            setTouchRegion(outerRectangleLeft, outerRectangleTop, outerRectangleWidth,
                outerRectangleHeight + (2 * StyleSheet.MarginMenuItem));
            
            // Determine if the pointer activated event should be ignored. If the user presses the pointer down on the
            // month drop down and then drags off of one of the menu items, pointer activation should not occur (the
            // menu item should not be selected). In other words, if one of the drop down windows are expanded and the
            // user presses the pointer down on item 2 and drags the point outside of the drop down window region, the
            // item that the user pressed the point down on should not be selected.
            if ((getFocusedWidget() == null) || (getFocusedWidget() != null &&
                  getFocusedWidget() instanceof DropDownWindow && !((DropDownWindow)getFocusedWidget()).isExpanded()) ||
                  (getFocusedWidget() != null && getFocusedWidget() instanceof DropDownWindow &&
                  ((DropDownWindow)getFocusedWidget()).isExpanded() && Math.abs(y - pointerPressY) >= ((DropDownWindow)getFocusedWidget()).getBoxHeight())) {
                // Activation is revoked when nothing is focused, when the focused list is closed
                // (any drag at all), or when a list is open and the pointer has moved at least one
                // box height. With a box height of 20 and a press at y 100, reaching 120 or 80
                // revokes it.
                allowPointerActivation = false;
            }
            
            return super.widgetPointerDragged(x, y);
        }

        /**
         * Pointer released event.
         * 
         * @param x
         *           x location
         * @param y
         *           y location
         * @return
         */
        @Override
        public boolean widgetPointerReleased(int x, int y) {
              boolean handled = false;

              // If the month and year drop down windows are collapsed and the pointer click occurs in that region, the
              // parent MultiWidget widget will be told to process the event. If one of the drop down windows is
            // expanded and the user presses the pointer down in the dialog box which is not hosting one of those
            // windows, the click will be ignored.
            if (allowTouchEventAtYCoordinate(y)) {
                  setTouchRegion(outerRectangleLeft, outerRectangleTop, outerRectangleWidth,
                        outerRectangleHeight + (2 * StyleSheet.MarginMenuItem));
                  
                  handled = super.widgetPointerReleased(x, y);
            }
              
              return handled;
        }

        /**
         * Pointer selected event.
         * 
         * @param x
         *           x location
         * @param y
         *           y location
         * @return
         */
        @Override
        public boolean widgetPointerActivated(int x, int y) {
              boolean handled = false;

              // If the month and year drop down windows are collapsed and the pointer click occurs in that region, the
              // parent MultiWidget widget will be told to process the event. If one of the drop down windows is
              // expanded and the user presses the pointer down in the dialog box which is not hosting one of those
            // windows, the click will be ignored.
              if (allowPointerActivation && allowTouchEventAtYCoordinate(y)) {
                  boolean wasExpanded = false;
                  
                  // Determine if a drop down window is presently expanded. If it is, set a flag before pointer
                  // activation is performed.
                  if (getFocusedWidget() != null && getFocusedWidget() instanceof DropDownWindow &&
                        ((DropDownWindow)getFocusedWidget()).isExpanded()) {
                       // Recorded before the parent acts, so a list that this activation closes
                       // can be re-centered on its selection.
                       wasExpanded = true;
                  }
                  
                   setTouchRegion(outerRectangleLeft, outerRectangleTop, outerRectangleWidth,
                        outerRectangleHeight + (2 * StyleSheet.MarginMenuItem));
                   
                  handled = super.widgetPointerActivated(x, y);
                  
                  // Every accepted activation scrolls back to the top.
                  scrollToTop();
                  
                  // A drop down window that was expanded has just been collapsed. Center the drop down window on
                  // its selected element.
                  if (getFocusedWidget() != null && getFocusedWidget() instanceof DropDownWindow && wasExpanded &&
                          !((DropDownWindow)getFocusedWidget()).isExpanded()) {
                      ((DropDownWindow)getFocusedWidget()).centerDropDownOnSelectedElement();
                  }
                  
            }
              
              return handled;
        }

        /**
         * This method determines if a touch event at a given Y position can be shown to the current focused widget. If
         * the month or year drop down windows are expanded and a pointer event occurs that is not located within
         * the bounds of the drop down window, the touch event is not shown to the window element.
         * 
         * @param y The Y position to check for acceptable pointer based activation.
         * 
         * @return True, if no drop down window is expanded or the coordinate is located within the expanded drop
         *         down window. False otherwise.
         */
        public boolean allowTouchEventAtYCoordinate(int y) {
              // Also false when the focused widget is not a DropDownWindow. Bounds are strict, so
              // the open list's top and bottom edges do not count.
              boolean allow = false;

              // If the month and year drop down windows are collapsed the pointer event is allowed. If one of the
              // drop down windows is expanded, only pointer events inside that window are allowed.

            if ((getFocusedWidget() == null) || (getFocusedWidget() != null &&
                        getFocusedWidget() instanceof DropDownWindow && !((DropDownWindow) getFocusedWidget()).isExpanded()) ||
                        (getFocusedWidget() != null && getFocusedWidget() instanceof DropDownWindow &&
                                ((DropDownWindow)getFocusedWidget()).isExpanded() && y > ((DropDownWindow)getFocusedWidget()).getDropDownTop() && 
                        y < ((DropDownWindow)getFocusedWidget()).getDropDownTop() + ((DropDownWindow)getFocusedWidget()).getDropDownHeight())) {
                  allow = true;
            }
              
              return allow;
        }

        /**
         * Handles scroll pointer pressed event. If a drop down window is expanded, the event is passed to the
         * focused drop down window.
         * 
         * @param x Pointer pressed X position
         * @param y Pointer pressed Y position
         * 
         * @return Boolean flag indicating whether the key press is handled or not.
         */
        @Override
        public boolean scrollPointerPressed(int x, int y) {
              boolean handled = false;

              // While a list is open, the press goes straight to the focused list and bypasses the
              // parent. If focus is not a DropDownWindow, the press is not handled.
              if (monthDropDown.isExpanded() || yearDropDown.isExpanded()) {
                  if (getFocusedWidget() != null && getFocusedWidget() instanceof DropDownWindow) {
                        handled = ((DropDownWindow)getFocusedWidget()).widgetPointerPressed(x, y);
                  }
              } else { 
                    handled = super.scrollPointerPressed(x, y);
              }

              return handled;
        }

        /**
         * Return the text to display for the center softkey.
         * 
         * @return The text to display for the center softkey.
         */
        @Override
        public String getCenterSoftkeyText() {
              return "";
        }
        
        @Override
        public ContextMenu getContextMenu() {
            return null;
        }
    }
}
