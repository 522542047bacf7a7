/*
 * Formats and parses the app's fixed-pattern date strings. Stored values use Locale.US patterns so
 * their digits stay ASCII whatever the device language, while display strings use English month
 * names. Every format or parse builds a new SimpleDateFormat, so no formatter instance is shared
 * between calls. The month helpers take a 1-based month and convert it to Calendar's 0-based
 * field.
 */
package com.dalvorix.dutytracker.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Dates are stored as "yyyy-MM-dd", times as "HH:mm", timestamps as "yyyy-MM-dd HH:mm:ss".
 */
public class DateUtils {

    private static final String DATE = "yyyy-MM-dd";

    public static String today() { return format(DATE, new Date()); }

    public static String now() { return format("yyyy-MM-dd HH:mm:ss", new Date()); }

    public static int getCurrentYear() { return Calendar.getInstance().get(Calendar.YEAR); }

    /** 1-based: January is 1. */
    public static int getCurrentMonth() { return Calendar.getInstance().get(Calendar.MONTH) + 1; }

    /**
     * E.g. (2025, 3) gives "2025-03-01"; zero padding makes these strings order correctly as plain
     * text.
     */
    public static String getMonthStart(int year, int month) {
        return String.format(Locale.US, "%04d-%02d-01", year, month);
    }

    /** The month's real last day, e.g. 2024-02-29. */
    public static String getMonthEnd(int year, int month) {
        Calendar c = Calendar.getInstance();
        // clear() drops the current time fields so only the set date counts, and month - 1
        // converts to Calendar's 0-based month; e.g. (2024, 2) sets February and getActualMaximum
        // gives 29.
        c.clear();
        c.set(year, month - 1, 1);
        return String.format(Locale.US, "%04d-%02d-%02d", year, month,
                c.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    /** E.g. "March 2025". */
    public static String getMonthYear(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        return new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(c.getTime());
    }

    /** "Today", "Yesterday", "Tomorrow", else formatDate(date). */
    public static String getRelativeDate(String date) {
        if (date == null) return "";
        Calendar c = Calendar.getInstance();
        if (date.equals(format(DATE, c.getTime()))) return "Today";
        // One Calendar is moved back a day and then forward two, so the three checks use yesterday
        // and tomorrow relative to the same instant, rolling over month and year ends.
        c.add(Calendar.DAY_OF_MONTH, -1);
        if (date.equals(format(DATE, c.getTime()))) return "Yesterday";
        c.add(Calendar.DAY_OF_MONTH, 2);
        if (date.equals(format(DATE, c.getTime()))) return "Tomorrow";
        return formatDate(date);
    }

    /** "2025-03-07" gives "07 Mar 2025"; anything unparseable is returned as given. */
    public static String formatDate(String date) {
        if (date == null || date.isEmpty()) return "";
        try {
            Date d = new SimpleDateFormat(DATE, Locale.US).parse(date);
            return new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(d);
        } catch (Exception e) { return date; }
    }

    /** "13:05" gives "01:05 PM"; blank gives "", anything unparseable is returned as given. */
    public static String formatTime12h(String time) {
        if (time == null || time.trim().isEmpty()) return "";
        try {
            String[] p = time.trim().split(":");
            int h = Integer.parseInt(p[0]), m = Integer.parseInt(p[1]);
            // Hours 0 and 12 both map to 12; e.g. "13:05" gives 1 and PM, "00:30" gives "12:30
            // AM". A value without a colon fails on p[1] and is returned unchanged by the catch.
            int h12 = h % 12 == 0 ? 12 : h % 12;
            return String.format(Locale.US, "%02d:%02d %s", h12, m, h < 12 ? "AM" : "PM");
        } catch (Exception e) { return time; }
    }

    /** A unique id for a record created on this device. */
    public static String generateLocalId() { return UUID.randomUUID().toString(); }

    private static String format(String pattern, Date d) {
        return new SimpleDateFormat(pattern, Locale.US).format(d);
    }
}
