package com.zenlavo.nonstop.EDM.music2018;

import java.util.Locale;

/**
 * Formats a playback time as the screens show it, m:ss ("0:00", "3:07", "75:00").
 */
final class TimeFormatter {
    /** @param millis a position or duration in milliseconds, as AudioService gives them */
    static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
