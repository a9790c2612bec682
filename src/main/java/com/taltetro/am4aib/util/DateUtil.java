package com.taltetro.am4aib.util;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date keys and labels. The keys used in the data are fixed: month "yyyyMM" (month zero-padded),
 * day inside a month "D<day>" (day not padded, e.g. "D5"), and day path "yyyyMMdd".
 */
public class DateUtil {

    /**
     * CalendarDay months are zero-based, so March 2024 gives "202403".
     */
    public static String getYearMonth(CalendarDay calendarDay) {
        return String.valueOf(calendarDay.getYear() * 100 + calendarDay.getMonth() + 1);
    }

    /**
     * Read in the Calendar's own time zone.
     */
    public static String getYearMonth(Calendar calendar) {
        return String.valueOf(calendar.get(Calendar.YEAR) * 100 + calendar.get(Calendar.MONTH) + 1);
    }

    /**
     * Read in the Calendar's own time zone, so a Calendar set to the bucket's zone gives that
     * zone's day. 5 March 2024 gives "20240305".
     */
    public static String getYearMonthDay(Calendar calendar) {
        return String.valueOf(calendar.get(Calendar.YEAR) * 10000L
                + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Epoch milliseconds read in the device's default time zone.
     */
    public static String getYearMonthDay(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        return getYearMonthDay(calendar);
    }

    /**
     * The day key inside a month's attendance map: day 5 gives "D5".
     */
    public static String getDateKey(Calendar calendar) {
        return "D" + calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Day grouping key "yyyyMMdd" in the device's default time zone.
     */
    public static String getDayKey(Date date) {
        return getYearMonthDay(date.getTime());
    }

    /**
     * "202403" gives 2024.
     */
    public static int getYearFromKey(String yearMonth) {
        return Integer.parseInt(yearMonth.substring(0, 4));
    }

    /**
     * One-based: "202403" gives 3.
     */
    public static int getMonthFromKey(String yearMonth) {
        return Integer.parseInt(yearMonth.substring(4, 6));
    }

    /**
     * e.g. "05-Mar-2024".
     */
    public static String getReadableDate(Date date) {
        return new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(date);
    }

    public static String getReadableDate(CalendarDay calendarDay) {
        return getReadableDate(calendarDay.getDate());
    }

    /**
     * e.g. "05-Mar-2024 02:05 PM".
     */
    public static String getReadableDateWithTime(Date date) {
        return new SimpleDateFormat("dd-MMM-yyyy hh:mm a", Locale.getDefault()).format(date);
    }

    /**
     * Safe inside file names (no "/" or ":"), e.g. "05_Mar_2024".
     */
    public static String getReadableDateForFile(Date date) {
        return new SimpleDateFormat("dd_MMM_yyyy", Locale.ENGLISH).format(date);
    }

    /**
     * e.g. "March 2024".
     */
    public static String getReadableMonthYear(Date date) {
        return new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(date);
    }

    /**
     * e.g. "04-Mar-2024 - 10-Mar-2024".
     */
    public static String getReadableWeek(Calendar startDay, Calendar endDay) {
        return getReadableDate(startDay.getTime()) + " - " + getReadableDate(endDay.getTime());
    }

    /**
     * Time of day, e.g. "02:05 PM".
     */
    public static String getTime(Date date) {
        return new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(date);
    }
}
