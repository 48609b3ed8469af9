/*
 * Turns a Date into short display text for web pages. formatDate and both formatDateWithTime
 * methods give a medium date, or "today"/"yesterday" when the date falls on the current or
 * previous calendar day. formatRelativeTime and formatRelativeFineTime give an age counted back
 * from the current clock. The relative methods measure with the fixed millisecond constants, not
 * calendar arithmetic. All methods are static and keep no state between calls.
 */
package com.torrotix.commons.web.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateFormatter {

    /**
     * Fixed unit lengths in milliseconds, built one from another. MONTH is always 30 days and YEAR
     * always 365 days, so relative ages ignore real month lengths and leap years.
     */
    public static final long SECOND = 1000;
    public static final long MINUTE = SECOND * 60;
    public static final long HOUR = MINUTE * 60;
    public static final long DAY = HOUR * 24;
    public static final long WEEK = DAY * 7;
    public static final long MONTH = DAY * 30;
    public static final long YEAR = DAY * 365;
    
    /**
     * Formats the date as "today", "yesterday", or a medium-style date.
     */
    public static String formatDate(Date date) {
        // These calendars use the JVM default time zone and locale, so "today" means today on the
        // server, not for the viewer.
        Calendar todayCalendar = Calendar.getInstance();
        Calendar yesterdayCalendar = Calendar.getInstance();
        yesterdayCalendar.add(Calendar.DATE, -1);
        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTime(date);

        String result = DateFormat.getDateInstance(DateFormat.MEDIUM)
                .format(date);

        // Matches on year, month and day of month together, so the same day in another month or
        // year is not taken as today. Any other date keeps the medium-format text built above.
        if (dateCalendar.get(Calendar.YEAR) == todayCalendar
                        .get(Calendar.YEAR)
                        && dateCalendar.get(Calendar.MONTH) == todayCalendar
                                        .get(Calendar.MONTH)
                        && dateCalendar.get(Calendar.DATE) == todayCalendar
                                        .get(Calendar.DATE)) {
            result = "today";
        }
        else if (dateCalendar.get(Calendar.YEAR) == yesterdayCalendar
                        .get(Calendar.YEAR)
                        && dateCalendar.get(Calendar.MONTH) == yesterdayCalendar
                                        .get(Calendar.MONTH)
                        && dateCalendar.get(Calendar.DATE) == yesterdayCalendar
                                        .get(Calendar.DATE)) {
            result = "yesterday";
        }
        return result;
    }

    /**
     * Formats the date to the format n units ago. For example, "5 hours ago",
     * "42 years ago"
     */
    public static String formatRelativeTime(Date date) {
        Date now = new Date();
        NumberFormat format = new DecimalFormat("#");
        // A date later than now gives a negative difference, which is below MINUTE and so reads
        // "less than a minute ago".
        long time = now.getTime() - date.getTime();

        String result = "";

        // less than 1 minute
        if (time < MINUTE) {
            result = "less than a minute ago";
        }
        else if (time < (MINUTE * 1.5)) {
            result = format.format(Math.ceil((double) time / (double) SECOND))
                    + " seconds ago";
        }
        else if (time < (HOUR * 1.5)) {
            result = format.format(Math.ceil((double) time / (double) MINUTE))
                    + " minutes ago";
        }
        else if (time < (DAY * 1.5)) {
            result = format.format(Math.ceil((double) time / (double) HOUR))
                    + " hours ago";
        }
        else if (time < (WEEK * 1.5)) {
            result = format.format(Math.ceil((double) time / (double) DAY))
                    + " days ago";
        }
        else if (time < (MONTH * 1.5)) {
            result = format.format(Math.ceil((double) time / (double) WEEK))
                    + " weeks ago";
        }
        else if (time < (YEAR * 1.5)) {
            result = format.format(Math.ceil((double) time / (double) MONTH))
                    + " months ago";
        }
        else {
            result = format.format(Math.ceil((double) time / (double) YEAR))
                    + " years ago";
        }

        return result;
    }


    /**
     * Similar to {@link #formatRelativeTime} except that it provides
     * a fine grain with two time units. To illustrate the difference,
     * consider the time duration corresponding to 7 hours and 23 minutes.
     * While formatRelativeTime method returns "7 hours ago", this method
     * would return "7 hours 23 mins ago". 
     */
    public static String formatRelativeFineTime(Date date) {
        Date now = new Date();
        NumberFormat format = new DecimalFormat("#");
        // Bands switch at exactly one next unit. The leading unit is rounded to nearest, and the
        // remainder is rounded in the smaller unit.
        long time = now.getTime() - date.getTime();

        String result = "";

        // less than 1 minute
        if (time < MINUTE) {
            result = format.format(Math.round((double) time / (double) SECOND)) + " seconds ago";
        }
        else if (time < (HOUR)) {
            // Example: 7 h 23 m gives round(7.38) = 7 hours and a 23-minute remainder, so the
            // result is "7 hours 23 mins ago". For 7 h 40 m the hours round to 8, and the
            // remainder of -20 minutes fails the "> 0" test and is left out, giving "8 hours ago".
            double minutes = Math.round((double) time / (double) MINUTE);
            double seconds = Math.round((double) (time - minutes * MINUTE) / (double) SECOND);

            // The plural "s" is added only when the count is above 1, so a count of 1 gives "1
            // min".
            result = format.format(minutes) + " min" + (minutes > 1 ? "s" : "");
            if (seconds > 0) {
                result += " " + format.format(seconds) + " sec" + (seconds > 1 ? "s" : "");
            }
            result += " ago";
        }
        else if (time < (DAY)) {
            double hours = Math.round((double) time / (double) HOUR);
            double minutes = Math.round((double) (time - hours * HOUR) / (double) MINUTE);

            result = format.format(hours) + " hour" + (hours > 1 ? "s" : "");
            if (minutes > 0) {
                result += " " + format.format(minutes) + " min" + (minutes > 1 ? "s" : "");
            }
            result += " ago";
        }
        else if (time < (WEEK)) {
            double days = Math.round((double) time / (double) DAY);
            double hours = Math.round((double) (time - days * DAY) / (double) HOUR);

            result = format.format(days) + " day" + (days > 1 ? "s" : "");
            if (hours > 0) {
                result += " " + format.format(hours) + " hour" + (hours > 1 ? "s" : "");
            }
            result += " ago";
        }
        else if (time < (MONTH)) {
            double weeks = Math.round((double) time / (double) WEEK);
            double days = Math.round((double) (time - weeks * WEEK) / (double) DAY);

            result = format.format(weeks) + " week" + (weeks > 1 ? "s" : "");
            if (days > 0) {
                result += " " + format.format(days) + " day" + (days > 1 ? "s" : "");
            }
            result += " ago";
        }
        else if (time < (YEAR)) {
            double months = Math.round((double) time / (double) MONTH);
            double weeks = Math.round((double) (time - months * MONTH) / (double) WEEK);

            result = format.format(months) + " month" + (months > 1 ? "s" : "");
            if (weeks > 0) {
                result += " " + format.format(weeks) + " week" + (weeks > 1 ? "s" : "");
            }
            result += " ago";
        }
        else {
            double years = Math.round((double) time / (double) YEAR);
            double months = Math.round((double) (time - years * YEAR) / (double) MONTH);

            result = format.format(years) + " year" + (years > 1 ? "s" : "");
            if (months > 0) {
                result += " " + format.format(months) + " month" + (months > 1 ? "s" : "");
            }
            result += " ago";
        }

        return result;
    }

    /**
     * Similar to formatDate() but uses the given timezone and displays the
     * time portion of the Date.
     */
    public static String formatDateWithTime(Date date, String timeZoneId) {
        // Integer.MAX_VALUE as the day limit means the days count never exceeds it, so this form
        // always includes the time of day.
        return formatDateWithTime(date, timeZoneId, Integer.MAX_VALUE);
    }

    /**
     * Similar to formatDate() but uses the given timezone and displays the
     * time portion of the Date. However, the date comes in this format
     * [day] [time]
     */
    public static String formatDateWithTime(Date date, String timeZoneId,
            int pastDatesWithTime) {

        Calendar serverCalendar = Calendar.getInstance();
        // An unrecognised zone ID makes TimeZone.getTimeZone return GMT, so formatting goes on in
        // GMT rather than failing.
        TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);

        Calendar todayCalendar = Calendar.getInstance();
        // Setting the zone after the instant makes the calendar report year, month and day as seen
        // in the requested zone. The comparisons below depend on this.
        todayCalendar.setTimeInMillis(serverCalendar.getTimeInMillis());
        todayCalendar.setTimeZone(timeZone);
        Calendar yesterdayCalendar = Calendar.getInstance(timeZone);
        yesterdayCalendar.setTimeInMillis(serverCalendar.getTimeInMillis());
        yesterdayCalendar.setTimeZone(timeZone);
        yesterdayCalendar.add(Calendar.DATE, -1);

        Date now = new Date();
        // Counts whole 24-hour periods, truncated toward zero. A date less than a day old, or in
        // the future, gives 0 or less and so always shows its time.
        long days = (now.getTime() - date.getTime()) / DAY;

        String result;
        // Only dates more than pastDatesWithTime full days old drop the time. With a limit of 2, a
        // date 3 days old shows only its medium date.
        if (days > pastDatesWithTime) {
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
            dateFormat.setTimeZone(timeZone);
            result = dateFormat.format(date);
        }
        else {
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                    DateFormat.SHORT);
            dateFormat.setTimeZone(timeZone);
            result = dateFormat.format(date);
        }

        Calendar dateCalendar = Calendar.getInstance(timeZone);
        dateCalendar.setTime(date);

        // The checks run in the requested zone. A matching date replaces the formatted text with
        // "today"/"yesterday" plus the time, whatever the day limit.
        if (dateCalendar.get(Calendar.YEAR) == todayCalendar
                        .get(Calendar.YEAR)
                        && dateCalendar.get(Calendar.MONTH) == todayCalendar
                                        .get(Calendar.MONTH)
                        && dateCalendar.get(Calendar.DATE) == todayCalendar
                                        .get(Calendar.DATE)) {
            result = "today " + formatTime(dateCalendar);
        }
        else if (dateCalendar.get(Calendar.YEAR) == yesterdayCalendar
                        .get(Calendar.YEAR)
                        && dateCalendar.get(Calendar.MONTH) == yesterdayCalendar
                                        .get(Calendar.MONTH)
                        && dateCalendar.get(Calendar.DATE) == yesterdayCalendar
                                        .get(Calendar.DATE)) {
            result = "yesterday " + formatTime(dateCalendar);
        }
        return result;
    }

    /**
     * Builds a 12-hour clock string from the calendar's own zone. For example, 00:05 gives "12:05
     * AM" and 13:07 gives "1:07 PM".
     */
    private static String formatTime(Calendar calendar) {
        String hour = Integer.toString(calendar.get(Calendar.HOUR));
        // Calendar.HOUR runs from 0 to 11, so 0 stands for both midnight and noon and is shown as
        // 12. AM_PM below tells the two apart.
        if (hour.equals("0")) {
            hour = "12";
        }

        String min = Integer.toString(calendar.get(Calendar.MINUTE));
        // Left-pads the minute to two digits, so 5 becomes "05".
        while (min.length() < 2) {
            min = "0" + min;
        }
        
        String amPm = (calendar.get(Calendar.AM_PM) == Calendar.AM) ? "AM" : "PM";

        return hour + ":" + min + " " + amPm;
    }
}
