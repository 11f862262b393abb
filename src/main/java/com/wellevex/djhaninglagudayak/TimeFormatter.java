/*
 * Turns millisecond positions into clock strings for the player.
 */
package com.wellevex.djhaninglagudayak;

import java.util.Locale;

/**
 * Formats player times.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", e.g. 205000 gives "3:25"; an hour or more as "h:mm:ss". */
    public static String format(int millis) {
        // Negative input counts as 0 and fractions of a second are dropped; e.g. 3725000 gives
        // 1:02:05, and -5 gives 0:00.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
