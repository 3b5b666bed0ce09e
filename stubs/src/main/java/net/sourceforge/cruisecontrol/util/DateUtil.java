// Stand-in for CruiseControl's date helpers (the host program can't be had here).
package net.sourceforge.cruisecontrol.util;

public final class DateUtil {

    private DateUtil() {
    }

    /** A duration in milliseconds as text, e.g. "1 minute(s) 5 second(s)". */
    public static String getDurationAsString(long millis) {
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        seconds %= 60;
        return minutes > 0 ? minutes + " minute(s) " + seconds + " second(s)" : seconds + " second(s)";
    }
}
