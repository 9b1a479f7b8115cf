/*
 * Converts milliseconds to whole seconds, clamping negatives to 0 and dropping the remainder.
 */
package com.briritra.hanishakir;

import java.util.Locale;

/**
 * Track times as the player shows them: "m:ss", or "h:mm:ss" from an hour on.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        if (seconds >= 3600) {
            // For example, 3725000 gives "1:02:05" and 65999 gives "1:05". Locale.US keeps the
            // digits ASCII.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
