package com.galbeto.kafe.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers. The server sends dates as "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" in UTC; chat dates are
 * epoch milliseconds.
 */
public class DateUtils {

    private static final String SERVER_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private static SimpleDateFormat serverFormat() {
        SimpleDateFormat format = new SimpleDateFormat(SERVER_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Parses a server date. An empty or unreadable value gives null.
     */
    private static Date parseServerDate(String date) {
        if (date == null || date.isEmpty()) {
            return null;
        }
        try {
            return serverFormat().parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String format(String pattern, Date date) {
        return date == null ? "" : new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * Age in whole years from a server birthday date, or "" when the date can't be read.
     */
    public static String getAge(String birthdayDate) {
        Date date = parseServerDate(birthdayDate);
        if (date == null) {
            return "";
        }
        Calendar birthday = Calendar.getInstance();
        birthday.setTime(date);
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - birthday.get(Calendar.YEAR);
        if (today.get(Calendar.DAY_OF_YEAR) < birthday.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }
        return String.valueOf(age);
    }

    public static Date getFormattedBirthdayDate(String birthdayDate) throws ParseException {
        return serverFormat().parse(birthdayDate);
    }

    /**
     * Year and day of the year, e.g. "2026351", so two times on the same day give equal strings.
     */
    public static String getDayNumber(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return String.valueOf(calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR));
    }

    public static int getDayNumber(Long time) {
        return Integer.parseInt(getDayNumber(time.longValue()));
    }

    public static String getEventDate(String date) {
        return format("dd MMM", parseServerDate(date));
    }

    public static String getEventFullDate(String date) {
        return format("EEEE, dd MMMM yyyy, HH:mm", parseServerDate(date));
    }

    public static long getEventDateInMillis(String date) {
        Date parsed = parseServerDate(date);
        return parsed == null ? 0 : parsed.getTime();
    }

    /**
     * The time for today's messages, otherwise the date.
     */
    public static String getFormattedDate(long time) {
        if (getDayNumber(time).equals(getDayNumber(System.currentTimeMillis()))) {
            return getFormattedDateInHours(time);
        }
        return format("dd.MM.yyyy", new Date(time));
    }

    public static String getFormattedDateInHours(Long time) {
        return format("HH:mm", new Date(time));
    }

    public static String getFormattedDateInDays(Long time) {
        return format("dd MMMM yyyy", new Date(time));
    }
}
