package com.welvavex.mobile.util;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.ui.resources.ResourceManager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Wrapper class for Calendar
 */
public class DateTime {

    private Calendar calendar;
    /** Contains value for milliseconds per day */
    public static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;
    /** Contains value for milliseconds per hour */
    public static final int MILLIS_PER_HR = 60 * 60 * 1000;
    /** Contains value for milliseconds per min */
    public static final int MILLIS_PER_MIN =  60 * 1000;
    /** Contains value for days per week */
    public static final int DAYS_PER_WEEK = 7;

    /**
     * Constructor
     */
    public DateTime() {
        //create calendar for current time in the current time zone
        this.calendar = Calendar.getInstance();
    }

    /**
     * Constructor for the DateTime class
     * @param timeStamp the date in milliseconds
     */
    public DateTime(long timeStamp) {//create calendar for passed in time in GMT time zone
        // Uses GMT rather than the default zone, so getTime() adds no offset and the other methods
        // can rebuild a DateTime from a shifted value without shifting it a second time.
        this.calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        this.calendar.setTime(new Date(timeStamp));
    }

    /**
     * Used to return the current time in a specific format.
     * <br> Example format: <hr> hh:mm
     * @param shortTime determines whether to add AM or PM to the end of the time
     * @return Returns the current time in a specific format String hh:mm or hh:mmAM/PM
     *
     */
    public static String getTimeOfDay(boolean shortTime) {
        String minVal = "";
        String hourVal = "";
        String meridianVal = "";

        // Reads the current time in the default zone, not any stored DateTime.
        Calendar calendar = Calendar.getInstance();
        if (calendar.get(Calendar.MINUTE) < 10)
            minVal = "0" + calendar.get(Calendar.MINUTE);
        else
            minVal = Integer.toString(calendar.get(Calendar.MINUTE));

        // Calendar.HOUR runs 0-11, so 0 becomes 12 for a 12-hour clock. The hour is not
        // zero-padded, as in "9:05" or "9:05AM".
        int hr = calendar.get(Calendar.HOUR);
        if (hr == 0)
            hr = 12;

        hourVal = "" + hr;

        if (shortTime) {
            if (calendar.get(Calendar.AM_PM) == 0)
                meridianVal = "AM";
            else if (calendar.get(Calendar.AM_PM) == 1)
                meridianVal = "PM";
        }

        return hourVal + ":" + minVal + meridianVal;
    }


    /**
     * Used to get the stored time in a specific format without adding in the current time.
     * Example format: hh:mm (10:30)
     * @param shortTime determines whether to add AM or PM to the end of the time
     * @return Returns the current time in a specific format String hh:mm or hh:mmAM/PM
     *
     */
    public String getThisTimeOfDay(boolean shortTime) {

        String minVal = "";
        String hourVal = "";
        String meridianVal = "";

        if (calendar.get(Calendar.MINUTE) < 10)
            minVal = "0" + calendar.get(Calendar.MINUTE);
        else
            minVal = Integer.toString(calendar.get(Calendar.MINUTE));

        // Calendar.HOUR runs 0-11, so 0 becomes 12. The hour is not zero-padded.
        int hour = calendar.get(Calendar.HOUR);
        if (hour == 0)
            hour = 12;

        hourVal = "" + hour;

        if (shortTime) {
            if (calendar.get(Calendar.AM_PM) == 0)
                meridianVal = "AM";
            else if (calendar.get(Calendar.AM_PM) == 1)
                meridianVal = "PM";
        }

        return hourVal + ":" + minVal + meridianVal;
    }

    /**
     * Used to return the passed in time in a specific format.
     * Example format: hh:mm (10:30)
     * @param calendar the time to be formatted
     * @param shortTime determines whether to add AM or PM to the end of the time
     * @return Returns the current time in a specific format String hh:mm or hh:mmAM/PM
     *
     */
    public static String getTimeOfDay(Calendar calendar, boolean shortTime) {

        String minVal = "";
        String hourVal = "";
        String meridianVal = "";

        if (calendar.get(Calendar.MINUTE) < 10)
            minVal = "0" + calendar.get(Calendar.MINUTE);
        else
            minVal = Integer.toString(calendar.get(Calendar.MINUTE));

        // Calendar.HOUR runs 0-11, so 0 becomes 12. The hour is not zero-padded.
        int hour = calendar.get(Calendar.HOUR);
        if (hour == 0)
            hour = 12;

        hourVal = "" + hour;

        if (shortTime) {
            if (calendar.get(Calendar.AM_PM) == 0)
                meridianVal = "AM";
            else if (calendar.get(Calendar.AM_PM) == 1)
                meridianVal = "PM";
        }

        return hourVal + ":" + minVal + meridianVal;
    }

    /**
     * Used to get a duration in String "H:MM:SS" format
     * @param seconds - total number of seconds which we want to convert to String
     * @return String of format "H:MM:SS", the hours only when greater than zero
     */
    public static String getTimeString(long seconds) {
        StringBuffer timeText = new StringBuffer(10);
        // Example: 3725 seconds gives mm = 62 and ss = 5, then hh = 1 and mm = 2, for "1:02:05".
        // 65 seconds has no hour part and gives "01:05".
        int mm = (int) (seconds / 60);
        int ss = (int) (seconds % 60);

        //Get Hour
        int hh = mm / 60;
        if (hh > 0) {
            timeText.append(hh + ":");
        }
        //Get minutes
        mm = mm % 60;
        if(mm < 10){
            timeText.append("0");
        }
        timeText.append(mm + ":");

        if(ss < 10){
            timeText.append("0");
        }
        timeText.append(ss);
        return timeText.toString();
    }

    /**
     * Used to convert a specific number of days to milliseconds
     * @param days the number of days that will be converted into milliseconds
     * @return the number of days that were converted into milliseconds
     */
    public static long daysToMilliseconds(int days) {
        long millis = 0;
        // The 24L promotes the product to long before it can overflow. 30 days is 2,592,000,000
        // ms, which is above the int maximum of 2,147,483,647.
        millis = days * 24L * 60L * 60L * 1000L;
        return millis;
    }

    /**
     * Used to convert a specific number of milliseconds to days
     * @param millis the number of milliseconds that will be converted into days
     * @return the number of milliseconds that were converted into days
     */
    public static int millisecondsToDays(long millis) {
        int days = 0;
        // Integer division truncates toward zero, so 1.5 days of milliseconds gives 1, and
        // anything under one day, negative or positive, gives 0.
        days = (int)(millis / 1000 / 60 / 60 / 24);
        return days;
    }

    /**
     * Used to get the current year
     * @param shortVersion boolean determining if the number of digits should be shortened to 2
     * @return the current year in a String
     */
    public String getYear(boolean shortVersion) {
        String year = "" + calendar.get(Calendar.YEAR);
        if (shortVersion)
            year = year.substring(year.length() - 2, year.length());

        return year;
    }

    /**
     * This function is used to get the DateTime month
     *
     * @param numericVersion true to return the month number (1 - 12)
     * @param shortVersion true to return the short label of the month
     * @return the month as a String
     */
    public String getMonth(boolean numericVersion, boolean shortVersion) {
        String month = "";
        switch (calendar.get(Calendar.MONTH)) {
        case Calendar.JANUARY:
            // numericVersion takes precedence over shortVersion. The number is 1-12 without
            // padding.
            if (numericVersion)
                month = "1";
            else if (shortVersion)
                month = ResourceManager.getString("januaryShortLabel");
            else
                month = ResourceManager.getString("januaryLongLabel");
            break;
        case Calendar.FEBRUARY:
            if (numericVersion)
                month = "2";
            else if (shortVersion)
                month = ResourceManager.getString("februaryShortLabel");
            else
                month = ResourceManager.getString("februaryLongLabel");
            break;
        case Calendar.MARCH:
            if (numericVersion)
                month = "3";
            else if (shortVersion)
                month = ResourceManager.getString("marchShortLabel");
            else
                month = ResourceManager.getString("marchLongLabel");
            break;
        case Calendar.APRIL:
            if (numericVersion)
                month = "4";
            else if (shortVersion)
                month = ResourceManager.getString("aprilShortLabel");
            else
                month = ResourceManager.getString("aprilLongLabel");
            break;
        case Calendar.MAY:
            if (numericVersion)
                month = "5";
            else if (shortVersion)
                month = ResourceManager.getString("mayShortLabel");
            else
                month = ResourceManager.getString("mayLongLabel");
            break;
        case Calendar.JUNE:
            if (numericVersion)
                month = "6";
            else if (shortVersion)
                month = ResourceManager.getString("juneShortLabel");
            else
                month = ResourceManager.getString("juneLongLabel");
            break;
        case Calendar.JULY:
            if (numericVersion)
                month = "7";
            else if (shortVersion)
                month = ResourceManager.getString("julyShortLabel");
            else
                month = ResourceManager.getString("julyLongLabel");
            break;
        case Calendar.AUGUST:
            if (numericVersion)
                month = "8";
            else if (shortVersion)
                month = ResourceManager.getString("augustShortLabel");
            else
                month = ResourceManager.getString("augustLongLabel");
            break;
        case Calendar.SEPTEMBER:
            if (numericVersion)
                month = "9";
            else if (shortVersion)
                month = ResourceManager.getString("septemberShortLabel");
            else
                month = ResourceManager.getString("septemberLongLabel");
            break;
        case Calendar.OCTOBER:
            if (numericVersion)
                month = "10";
            else if (shortVersion)
                month = ResourceManager.getString("octoberShortLabel");
            else
                month = ResourceManager.getString("octoberLongLabel");
            break;
        case Calendar.NOVEMBER:
            if (numericVersion)
                month = "11";
            else if (shortVersion)
                month = ResourceManager.getString("novemberShortLabel");
            else
                month = ResourceManager.getString("novemberLongLabel");
            break;
        case Calendar.DECEMBER:
            if (numericVersion)
                month = "12";
            else if (shortVersion)
                month = ResourceManager.getString("decemberShortLabel");
            else
                month = ResourceManager.getString("decemberLongLabel");
            break;
        }
        // Stays empty only if Calendar.MONTH falls outside JANUARY..DECEMBER.
        return month;
    }

    /**
     * This function is used to get the day of the month
     *
     * @return returns a String representing the day of the month
     */
    public String getDayOfMonth() {
        return "" + calendar.get(Calendar.DATE);
    }

    public final long getStartOfMonth() {
        int daysSince = Integer.parseInt(getDayOfMonth().trim()) - 1;
        // getTime() is the wall-clock time encoded as if it were GMT, and new DateTime(long)
        // always uses GMT, so temp reads back the same local day, hour and minute fields. For
        // example, on day 15 the code steps back 14 whole days to day 1 before taking that day's
        // start.
        long millis = this.getTime() - daysSince * MILLIS_PER_DAY;
        DateTime temp = new DateTime(millis);
        return temp.getStartOfDay();
    }

    public final long getEndOfMonth() {
        // Example: in a 30-day month on day 10, daysTo is 20. If the month index is invalid,
        // getNumberOfDaysForMonth returns 0 and daysTo turns negative.
        int daysTo = this.getNumberOfDaysForCurrentMonth() - Integer.parseInt(getDayOfMonth().trim());
        long millis = this.getTime() + daysTo * MILLIS_PER_DAY;
        DateTime temp = new DateTime(millis);
        return temp.getEndOfDay();
    }

    /**
     * This function is used to display the day of the week
     * @param shortVersion
     * @return returns a String value for the day of the week
     */
    public String getDayOfWeek(boolean shortVersion) {
        String dayOfWeek = "";
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
        case Calendar.SUNDAY:
            if (shortVersion)
                dayOfWeek = ResourceManager.getString("sundayShortLabel");
            else
                dayOfWeek = ResourceManager.getString("sundayLongLabel");
            break;
        case Calendar.MONDAY:
            if (shortVersion)
                dayOfWeek = ResourceManager.getString("mondayShortLabel");
            else
                dayOfWeek = ResourceManager.getString("mondayLongLabel");
            break;
        case Calendar.TUESDAY:
            if (shortVersion)
                dayOfWeek = ResourceManager.getString("tuesdayShortLabel");
            else
                dayOfWeek = ResourceManager.getString("tuesdayLongLabel");
            break;
        case Calendar.WEDNESDAY:
            if (shortVersion)
                dayOfWeek = ResourceManager.getString("wednesdayShortLabel");
            else
                dayOfWeek = ResourceManager.getString("wednesdayLongLabel");
            break;
        case Calendar.THURSDAY:
            if (shortVersion)
                dayOfWeek = ResourceManager.getString("thursdayShortLabel");
            else
                dayOfWeek = ResourceManager.getString("thursdayLongLabel");
            break;
        case Calendar.FRIDAY:
            if (shortVersion)
                dayOfWeek = ResourceManager.getString("fridayShortLabel");
            else
                dayOfWeek = ResourceManager.getString("fridayLongLabel");
            break;
        case Calendar.SATURDAY:
            if (shortVersion)
                dayOfWeek = ResourceManager.getString("saturdayShortLabel");
            else
                dayOfWeek = ResourceManager.getString("saturdayLongLabel");
            break;
        }
        // Stays empty only if DAY_OF_WEEK matches none of Calendar's constants.
        return dayOfWeek;
    }

    /**
     * This function is used to return the number for the day of the week
     * using Calendar's day of the week
     *
     * @return int, the number of the day of the week
     */
    public int getDayOfWeek() {
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Monday = 1 through Sunday = 7. -1 is returned only if DAY_OF_WEEK matches none of Calendar's
     * constants.
     */
    public int getMappedDayOfWeek() {
        int dayOfWeek = -1;
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
        case Calendar.SUNDAY:
            dayOfWeek = 7;
            break;
        case Calendar.MONDAY:
            dayOfWeek = 1;
            break;
        case Calendar.TUESDAY:
            dayOfWeek = 2;
            break;
        case Calendar.WEDNESDAY:
            dayOfWeek = 3;
            break;
        case Calendar.THURSDAY:
            dayOfWeek = 4;
            break;
        case Calendar.FRIDAY:
            dayOfWeek = 5;
            break;
        case Calendar.SATURDAY:
            dayOfWeek = 6;
            break;
        }
        return dayOfWeek;
    }

    public final long getStartOfWeek() {
        // Monday is 2nd day
        int daysSince = calendar.get(Calendar.DAY_OF_WEEK) - 2;
        if (daysSince < 0)
            daysSince += 7;

        long millis = this.getTime() - daysSince * MILLIS_PER_DAY;
        // Subtracts the elapsed part of the current day, so the result is midnight of that Monday
        // on the shifted time scale used by getTime().
        millis -= (this.getHrOfDay() * MILLIS_PER_HR + this.getMinute() * MILLIS_PER_MIN + this.getSecond() * 1000 + this.getMilliSecond());
        return millis;
    }

    /**
     * This function is used to return the time that represents the end of the week of the current calendar day
     *
     * @return long, the time in millis representing the end of the current calendar week
     */
    public final long getEndOfWeek() {
        // Sunday is 1st day of week, but we want Sunday to be the end of the week
        int daysFrom = 0;
        if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
            daysFrom = 0;
        else
            daysFrom = 8 - calendar.get(Calendar.DAY_OF_WEEK);

        long millis = this.getTime() + daysFrom * MILLIS_PER_DAY;
        // The end of day is 23:59:59 with 0 milliseconds, so a time within the last second lies
        // after the value returned. The largest value, 86,399,000, still fits in an int.
        int maxTimeMilli = 23 * MILLIS_PER_HR + 59 * MILLIS_PER_MIN + 59 * 1000;
        int currentTimeMilli = this.getHrOfDay() * MILLIS_PER_HR + this.getMinute() * MILLIS_PER_MIN + this.getSecond() * 1000 + this.getMilliSecond();
        int timeDifference = maxTimeMilli - currentTimeMilli;
        millis += timeDifference;
        return millis;
    }

    /**
     * This function is used to return the start time of the day used as a parameter within the week
     *
     * @param destinationDay - a day of the week as represented by Calendar's constant values
     * @return long representation of time in millis for finding the destination day
     */
    public final long getStartOfDay(int destinationDay) {
        int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
        // Positive means the destination day lies earlier in a Monday-first week. From Sunday (1)
        // to Monday (2), -1 + 7 = 6 days back. From Wednesday (4) to Sunday (1), 3 - 7 = -4, which
        // moves four days forward. The same day gives 0.
        int dayDifference = currentDay - destinationDay;
        // check if days are different and if one value is Sunday
        if (currentDay == Calendar.SUNDAY && dayDifference != 0)
            dayDifference += 7;
        else if(destinationDay == Calendar.SUNDAY && dayDifference != 0)
            dayDifference -= 7;

        long millis = this.getTime() - dayDifference * MILLIS_PER_DAY;
        millis -= (this.getHrOfDay() * MILLIS_PER_HR + this.getMinute() * MILLIS_PER_MIN + this.getSecond() * 1000 + this.getMilliSecond());
        return millis;
    }

    /**
     * This function is used to return the end time of the day used as a parameter within the week
     *
     * @param destinationDay - a day of the week as represented by Calendar's constant values
     * @return long representation of time in millis for finding the destination day
     */
    public final long getEndOfDay(int destinationDay) {
        int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
        // Uses the same Monday-to-Sunday week as getStartOfDay(int), so both methods resolve the
        // same destination day from any current day.
        int dayDifference = currentDay - destinationDay;
        // check if days are different and if one value is Sunday
        if(currentDay == Calendar.SUNDAY && dayDifference != 0)
            dayDifference += 7;
        else if(destinationDay == Calendar.SUNDAY && dayDifference != 0)
            dayDifference -= 7;

        long millis = this.getTime() - dayDifference * MILLIS_PER_DAY;
        int maxTimeMilli = 23 * MILLIS_PER_HR + 59 * MILLIS_PER_MIN + 59 * 1000;
        int currentTimeMilli = this.getHrOfDay() * MILLIS_PER_HR + this.getMinute() * MILLIS_PER_MIN + this.getSecond() * 1000 + this.getMilliSecond();
        int timeDifference = maxTimeMilli - currentTimeMilli;
        millis += timeDifference;
        return millis;
    }

    public final long getStartOfDay() {
        long millis = this.getTime();
        millis -= (this.getHrOfDay() * MILLIS_PER_HR + this.getMinute() * MILLIS_PER_MIN + this.getSecond() * 1000 + this.getMilliSecond());
        return millis;
    }

    public final long getEndOfDay() {
        long millis = this.getTime();
        int maxTimeMilli = 23 * MILLIS_PER_HR + 59 * MILLIS_PER_MIN + 59 * 1000;
        int currentTimeMilli = this.getHrOfDay() * MILLIS_PER_HR + this.getMinute() * MILLIS_PER_MIN + this.getSecond() * 1000 + this.getMilliSecond();
        int timeDifference = maxTimeMilli - currentTimeMilli;
        millis += timeDifference;
        return millis;
    }

    /**
     * This function is used to display the starting day of the week
     * using getDayOfWeek(boolean shortVersion), getDayOfMonth(), getMonth() and getYear()
     *
     * @return Start of the week in String format
     * @param shortVersion
     */
    public String getStartOfWeekInString(boolean shortVersion) {
        DateTime start = new DateTime(this.getStartOfWeek());
        // shortVersion applies to the day label, the month label and the year at once, so short
        // output also has a two-digit year.
        return new StringBuffer().append(start.getDayOfWeek(shortVersion)).append(", ").append(start.getDayOfMonth()).append(" ")
        .append(start.getMonth(false, shortVersion)).append(" ").append(start.getYear(shortVersion)).toString();
    }

    /**
     * This function is used to display the ending day of the week
     * using getDayOfWeek(boolean shortVersion), getDayOfMonth(), getMonth() and getYear()
     *
     * @return end of the week in string format
     * @param shortVersion
     */
    public String getEndOfWeekInString(boolean shortVersion) {
        DateTime end = new DateTime(this.getEndOfWeek());
        return new StringBuffer().append(end.getDayOfWeek(shortVersion)).append(", ").append(end.getDayOfMonth()).append(" ")
        .append(end.getMonth(false, shortVersion)).append(" ").append(end.getYear(shortVersion)).toString();
    }

    /**
     * This function is used to return the date in String format
     * using getDayOfWeek(boolean shortVersion), getDayOfMonth(), getMonth() and getYear()
     *
     * @return The date String
     * @param shortVersion
     */
    public String getDate(boolean shortVersion) {
        return new StringBuffer().append(getDayOfWeek(shortVersion)).append(", ").append(getDayOfMonth()).append(" ")
        .append(getMonth(false, shortVersion)).append(" ").append(getYear(shortVersion)).toString();
    }

    /**
     *
     * @return The hour as a number between 0 - 23
     */
    public int getHrOfDay() {
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     *
     * @return The minute as number between 0 - 59
     */
    public int getMinute() {
        return calendar.get(Calendar.MINUTE);
    }

    public int getSecond () {
        return calendar.get(Calendar.SECOND);
    }

    public int getMilliSecond() {
        return calendar.get(Calendar.MILLISECOND);
    }

    /**
     * This function is used to return the first character of every day of the week
     *
     * @return char array representing the first letter for each day of the week
     */
    public char[] getDayCharacters() {
        char[] days = new char[7];
        // Monday first, in the same order as getDaysOfWeek and the index from
        // getFirstWeekdayOfTheMonth. Each resource string must have at least one character, or
        // charAt(0) throws.
        days[0] = ResourceManager.getString("mondayFirstCharacter").charAt(0);
        days[1] = ResourceManager.getString("tuesdayFirstCharacter").charAt(0);
        days[2] = ResourceManager.getString("wednesdayFirstCharacter").charAt(0);
        days[3] = ResourceManager.getString("thursdayFirstCharacter").charAt(0);
        days[4] = ResourceManager.getString("fridayFirstCharacter").charAt(0);
        days[5] = ResourceManager.getString("saturdayFirstCharacter").charAt(0);
        days[6] = ResourceManager.getString("sundayFirstCharacter").charAt(0);

        return days;
    }

    /**
     * This function is used to return the name of every day of the week
     *
     * @param shortVersion true if short label needs to be returned.
     * @return String representing all the days of the week
     */
    public String[] getDaysOfWeek(boolean shortVersion) {
        String[] weekdays = new String[7];
        weekdays[0] = (shortVersion) ? ResourceManager.getString("mondayShortLabel") : ResourceManager.getString("mondayLongLabel");
        weekdays[1] = (shortVersion) ? ResourceManager.getString("tuesdayShortLabel") : ResourceManager.getString("tuesdayLongLabel");
        weekdays[2] = (shortVersion) ? ResourceManager.getString("wednesdayShortLabel") : ResourceManager.getString("wednesdayLongLabel");
        weekdays[3] = (shortVersion) ? ResourceManager.getString("thursdayShortLabel") : ResourceManager.getString("thursdayLongLabel");
        weekdays[4] = (shortVersion) ? ResourceManager.getString("fridayShortLabel") : ResourceManager.getString("fridayLongLabel");
        weekdays[5] = (shortVersion) ? ResourceManager.getString("saturdayShortLabel") : ResourceManager.getString("saturdayLongLabel");
        weekdays[6] = (shortVersion) ? ResourceManager.getString("sundayShortLabel") : ResourceManager.getString("sundayLongLabel");
        return weekdays;
    }

    /**
     * This function is used to get the names of the months
     *
     * @return the names of the months of the year in String format
     * @param shortVersion
     */
    public String[] getMonths(boolean shortVersion) {
        String[] months = new String[12];
        months[0] = (shortVersion) ? ResourceManager.getString("januaryShortLabel") : ResourceManager.getString("januaryLongLabel");
        months[1] = (shortVersion) ? ResourceManager.getString("februaryShortLabel") : ResourceManager.getString("februaryLongLabel");
        months[2] = (shortVersion) ? ResourceManager.getString("marchShortLabel") : ResourceManager.getString("marchLongLabel");
        months[3] = (shortVersion) ? ResourceManager.getString("aprilShortLabel") : ResourceManager.getString("aprilLongLabel");
        months[4] = (shortVersion) ? ResourceManager.getString("mayShortLabel") : ResourceManager.getString("mayLongLabel");
        months[5] =  (shortVersion) ? ResourceManager.getString("juneShortLabel") : ResourceManager.getString("juneLongLabel");
        months[6] = (shortVersion) ? ResourceManager.getString("julyShortLabel") : ResourceManager.getString("julyLongLabel");
        months[7] = (shortVersion) ? ResourceManager.getString("augustShortLabel") : ResourceManager.getString("augustLongLabel");
        months[8] = (shortVersion) ? ResourceManager.getString("septemberShortLabel") : ResourceManager.getString("septemberLongLabel");
        months[9] = (shortVersion) ? ResourceManager.getString("octoberShortLabel") : ResourceManager.getString("octoberLongLabel");
        months[10] = (shortVersion) ? ResourceManager.getString("novemberShortLabel") : ResourceManager.getString("novemberLongLabel");
        months[11] = (shortVersion) ? ResourceManager.getString("decemberShortLabel") : ResourceManager.getString("decemberLongLabel");
        return months;
    }

    /**This method receives a Integer representing the passed in year and month
     * An invalid month is logged and the current date is used instead.
     *
     * @param month
     * @param year
     * @return Returns the first day of month
     */
    public int getFirstWeekdayOfTheMonth(int month, int year) {
        Calendar cal1 = Calendar.getInstance();
        try {
            if (month <= 11 && month >= 0) {
                cal1.set(Calendar.MONTH, month);
                cal1.set(Calendar.YEAR, year);
                cal1.set(Calendar.DATE, 1);
            }
            else {
                // Thrown and caught in this same method, so callers never see it. An out-of-range
                // month leaves cal1 on today's date, and the method returns today's weekday index.
                throw new IllegalArgumentException("DT::GST you've passed in incorrect parameters!");
            }
        }
        catch (IllegalArgumentException iae) {
            Debug.debugWrite("DT::GST IllegalArgumentException: " + iae);
        }

        // Maps Calendar's Sunday=1..Saturday=7 to a Monday-first index: Monday (2) gives (2+5)%7 =
        // 0 and Sunday (1) gives 6. This matches the index order of getDayCharacters and
        // getDaysOfWeek.
        return (cal1.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    /**This method returns the number of days in the month
     */
    public int getNumberOfDaysForCurrentMonth() {
        return getNumberOfDaysForMonth(calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
    }


    public int getNumberOfDaysForMonth(int month, int year) {
        int days = 0;
        try {
            // Month is 0-based like Calendar.MONTH (0 = January), not the 1-12 that getMonth(true,
            // ...) returns.
            if (month <= 11 && month >= 0) {
                switch(month) {
                case Calendar.FEBRUARY:
                    // Gregorian leap rule: a year divisible by 4 has 29 days in February, except
                    // centuries, which need divisibility by 400. So a year divisible by 100 but
                    // not by 400 gets 28.
                    if ((year % 4 == 0 && !(year % 100 == 0)) || year % 400 == 0)
                        days = 29;
                    else
                        days = 28;
                    break;

                case Calendar.APRIL:
                case Calendar.JUNE:
                case Calendar.SEPTEMBER:
                case Calendar.NOVEMBER:
                    days =  30;
                    break;
                    //all of the rest have 31
                default:
                    days = 31;
                    break;
                }
            }
            else {
                // Caught just below, so an out-of-range month is only logged and the method
                // returns 0 days.
                throw new IllegalArgumentException("DT::GNODFM you've passed in incorrect parameters!");
            }
        }
        catch (IllegalArgumentException iae) {
            Debug.debugWrite("DT::GNODFM IllegalArgumentException: " + iae);
        }

        return days;
    }

    /**
     * This method sets the Calendar's time to a passed in Date
     * @param date
     */
    public void setTime(Date date) {
        // Keeps the calendar's existing time zone and changes only the instant.
        calendar.setTime(date);
    }

    /**
     * This method sets the Calendar's time to a passed in milliseconds date
     * @param millisecondsDate
     */
    public void setTime(long millisecondsDate) {
        setTime(new Date(millisecondsDate));
    }

    /**
     * Gets the wrapped Calendar object
     * @return Calendar
     */
    public Calendar getCalendar() {
        // Returns the live wrapped instance, so changes made through it change this DateTime as
        // well.
        return calendar;
    }

    /**
     * This method looks at the calendar's time zone and gets the current offset from GMT.
     * To convert the Calendar object from GMT to local time simply add the offset to new Date (GMT time).
     */
    public long getTimeZoneRawOffset() {
        long offset = calendar.getTimeZone().getOffset(GregorianCalendar.AD, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE),
                calendar.get(Calendar.DAY_OF_WEEK), calendar.get(Calendar.HOUR_OF_DAY) * MILLIS_PER_HR
                + calendar.get(Calendar.MINUTE) * MILLIS_PER_MIN + calendar.get(Calendar.SECOND) * 1000
                + calendar.get(Calendar.MILLISECOND));
        return offset;
    }


    /**
     * This method gets the CalendarTime's time value as number of milliseconds
     * since January 1, 1970, 00:00:00, shifted by the calendar's time zone offset.
     */
    public long getTime() {
        // Adds this calendar's zone offset, so the result is local wall-clock time expressed as
        // GMT milliseconds. For a DateTime built from a long, the zone is GMT, the offset is 0,
        // and the stored value comes back unchanged. Every getStartOf and getEndOf method builds
        // on this shifted value.
        Date date = calendar.getTime();
        long convertedTime = date.getTime() + getTimeZoneRawOffset();
        return convertedTime;
    }

    /**
     * This method returns the calendars timezone id
     */
    public String getTimeZoneID() {
        return calendar.getTimeZone().getID();
    }

    /**
     * This method returns the current time in the locale's time zone
     */
    public static long getCurrentTimeInLocalTimeZone(){
        TimeZone timeZone = TimeZone.getDefault();
        Calendar tempCalendar = Calendar.getInstance(timeZone);
        long offset = timeZone.getOffset(GregorianCalendar.AD, tempCalendar.get(Calendar.YEAR),
                tempCalendar.get(Calendar.MONTH), tempCalendar.get(Calendar.DATE),
                tempCalendar.get(Calendar.DAY_OF_WEEK), tempCalendar.get(Calendar.HOUR_OF_DAY) * MILLIS_PER_HR
                + tempCalendar.get(Calendar.MINUTE) * MILLIS_PER_MIN + tempCalendar.get(Calendar.SECOND) * 1000
                + tempCalendar.get(Calendar.MILLISECOND));
        // Same convention as getTime(): local wall-clock time expressed as GMT milliseconds.
        long convertedTime = System.currentTimeMillis() + offset;
        return convertedTime;
    }


    /**
     * Returns a String UTC or GMT
     * timestamp
     */

    public String getDateFormatString() {
        return getDateFormatString(false);
    }


    public String getDateFormatString(boolean useUTC) {
        String dateStr = "";

        String year = "", month = "", day = "", hour = "", min = "", sec = "";
        // Local fields come from the calendar's own zone; the "Z" form reads them in GMT. The
        // format is YYYY-MM-DDTHH:MM:SS.
        if (!useUTC) {
            year += "" + calendar.get(Calendar.YEAR);
            dateStr += year + "-";
            // Calendar.MONTH is 0-based, hence the + 1.
            month += "" + convertToTwoDigits(calendar.get(Calendar.MONTH) + 1);
            dateStr += month + "-";
            day += "" + convertToTwoDigits(calendar.get(Calendar.DATE));
            dateStr +=  day + "T";
            hour += "" + convertToTwoDigits(calendar.get(Calendar.HOUR_OF_DAY));
            dateStr +=  hour + ":";
            min += "" + convertToTwoDigits(calendar.get(Calendar.MINUTE));
            dateStr +=  min + ":";
            sec +=  "" + convertToTwoDigits(calendar.get(Calendar.SECOND));
            dateStr +=  sec;
        }
        else {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            calendar.setTime(this.calendar.getTime());
            year += "" + calendar.get(Calendar.YEAR);
            dateStr += year + "-";
            month += "" + convertToTwoDigits(calendar.get(Calendar.MONTH) + 1);
            dateStr += month + "-";
            day += "" + convertToTwoDigits(calendar.get(Calendar.DATE));
            dateStr +=  day + "T";
            hour += "" + convertToTwoDigits(calendar.get(Calendar.HOUR_OF_DAY));
            dateStr +=  hour + ":";
            min += "" + convertToTwoDigits(calendar.get(Calendar.MINUTE));
            dateStr +=  min + ":";
            sec +=  "" + convertToTwoDigits(calendar.get(Calendar.SECOND));
            dateStr +=  sec + "Z";
        }

        return  dateStr;
    }

    private String convertToTwoDigits(int digit) {
        String retVal = "" + digit;
        // Pads only single-character values, so 7 becomes "07". A negative single digit such as -5
        // already has length 2 and is left unchanged.
        if (retVal.length() == 1) {
            retVal = "0" + retVal;
        }

        return retVal;
    }

    public String getDateOnlyString() {
        String dateStr = "";

        String  month = "", day = "", year = "";
        // Produces MM/DD/YYYY with the month shifted from 0-based to 1-12.
        month = "" + convertToTwoDigits(calendar.get(Calendar.MONTH) + 1);
        dateStr += month + "/";
        day += "" + convertToTwoDigits(calendar.get(Calendar.DATE));
        dateStr +=  day + "/";
        year += calendar.get(Calendar.YEAR);
        dateStr += year;

        return dateStr;
    }
}
