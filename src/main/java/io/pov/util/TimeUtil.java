package io.pov.util;

/**
 * Elapsed-time text for feed, profile, notification and request rows.
 */
public class TimeUtil {

    private static final long MINUTE = 60;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final long WEEK = 7 * DAY;

    /**
     * Turns an age in seconds into its largest whole unit, e.g. 59 gives "59 seconds", 90 gives
     * "1 minute", 7200 gives "2 hours", 15 days give "2 weeks". There is no "ago": callers append
     * it where they want it. A negative age (a clock ahead of ours) counts as 0.
     */
    public static String timestampToHumanReadable(long seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        if (seconds < MINUTE) {
            return plural(seconds, "second");
        } else if (seconds < HOUR) {
            return plural(seconds / MINUTE, "minute");
        } else if (seconds < DAY) {
            return plural(seconds / HOUR, "hour");
        } else if (seconds < WEEK) {
            return plural(seconds / DAY, "day");
        }
        return plural(seconds / WEEK, "week");
    }

    private static String plural(long count, String unit) {
        return count + " " + unit + (count == 1 ? "" : "s");
    }
}
