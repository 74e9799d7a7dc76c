package com.Dravenix.laylaylayJoker;

import java.util.Locale;

/**
 * Formats a playback time in milliseconds as m:ss, or h:mm:ss from one hour on.
 */
final class TimeFormat {
    private TimeFormat() {
    }

    static String format(int millis) {
        // Negative times show as 0:00, and partial seconds are dropped. For example, 3,725,000 ms
        // gives "1:02:05".
        int total_seconds = Math.max(millis, 0) / 1000;
        int hours = total_seconds / 3600;
        int minutes = (total_seconds / 60) % 60;
        int seconds = total_seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
