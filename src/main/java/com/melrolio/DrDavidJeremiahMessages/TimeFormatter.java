package com.melrolio.DrDavidJeremiahMessages;

import java.util.Locale;

/**
 * Formats a play time for the player's time labels.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss" under an hour, "h:mm:ss" from an hour; 75000 gives "1:15". */
    static String format(int ms) {
        // Truncates, so 59999 shows "0:59"; 3723000 gives "1:02:03".
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
