/*
 * Turns a millisecond count into a clock-style string, dropping any fraction of a second.
 */
package com.priteren.panduaniduladha;

import java.util.Locale;

/**
 * Formats a playing time.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * @return m:ss, or h:mm:ss from an hour on.
     */
    public static String format(int millis) {
        // Negative input shows as 0:00; 3725000 ms gives 3725 s, that is 1 hour, 2 minutes and 5
        // seconds, so "1:02:05", while 65000 ms gives "1:05".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
