/*
 * Turns milliseconds into minutes:seconds, with negatives treated as zero and partial seconds
 * dropped.
 */
package com.belnovik.ncstrapmusic;

import java.util.Locale;

/**
 * Milliseconds as minutes and seconds, such as 3:07.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int milliseconds) {
        int seconds = Math.max(milliseconds, 0) / 1000;
        // Minutes are not wrapped into hours: 3,600,000 ms gives "60:00", and 187,499 ms gives
        // "3:07".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
