/*
 * Turns stamps in epoch seconds into text and computes the bounds of the current week. Every step
 * uses the fixed zone and the English locale, so results do not depend on device settings.
 * getWeekEnd is derived from getWeekStart.
 */
package utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers. Stamps are seconds since the epoch; dates are read in the app's zone,
 * Asia/Calcutta, with English names.
 */
public class DateUtils {

    private static final TimeZone ZONE = TimeZone.getTimeZone("Asia/Calcutta");

    public enum DateFormat {
        /** "10:30 AM" */
        HH_12("hh:mm a"),
        /** "05 Mar" */
        DD_MMM("dd MMM"),
        /** "05-03-2024" */
        DD_MM_YYYY("dd-MM-yyyy"),
        /** "05-03-2024 10:30 AM" */
        DD_MM_YYYY_HH_MM_A("dd-MM-yyyy hh:mm a"),
        /** "2024-03-05" */
        YYYY_MM_DD("yyyy-MM-dd"),
        /** "Tue Mar 05 10:30:00 IST 2024", the Date.toString() form */
        E_MMM_DD_HH_SS_Z_YYYY("EEE MMM dd HH:mm:ss zzz yyyy");

        private final String pattern;

        DateFormat(String pattern) {
            this.pattern = pattern;
        }

        public String getPattern() {
            return pattern;
        }
    }

    /**
     * Formats a stamp in seconds since the epoch.
     */
    public static String format(long seconds, DateFormat format) {
        // Builds a new formatter per call because SimpleDateFormat keeps mutable state; without
        // setTimeZone it would use the device's default zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format.getPattern(), Locale.ENGLISH);
        dateFormat.setTimeZone(ZONE);
        // Multiplies by 1000 because Date takes milliseconds. For example, 0 with DD_MM_YYYY gives
        // "01-01-1970", since the epoch falls at 05:30 that day in this zone.
        return dateFormat.format(new Date(seconds * 1000L));
    }

    /**
     * Now, in seconds since the epoch.
     */
    public static long now() {
        // Integer division drops the milliseconds, so 1999 ms gives 1.
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Monday 00:00:00 of the current week, in seconds.
     */
    public static long getWeekStart() {
        Calendar calendar = Calendar.getInstance(ZONE, Locale.ENGLISH);
        // Moves to the Monday of the week as the English calendar counts it, keeping the time of
        // day, which the next lines set to zero.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000L;
    }

    /**
     * Sunday 23:59:59 ending the current week (seven days from getWeekStart), in seconds.
     */
    public static long getWeekEnd() {
        // 7 × 24 × 60 × 60 is 604800 seconds; subtracting 1 gives the last second before the
        // following week's start.
        return getWeekStart() + 7L * 24 * 60 * 60 - 1;
    }
}
