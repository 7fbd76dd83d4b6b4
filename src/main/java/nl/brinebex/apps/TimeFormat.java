/*
 * Formats playback positions as minutes and seconds.
 */
package nl.brinebex.apps;

import java.util.Locale;

public class TimeFormat {

    /**
     * Milliseconds as "m:ss", for example 75000 gives "1:15". A negative time gives "0:00".
     */
    public static String format(int ms) {
        // Integer division drops leftover milliseconds, so 75999 gives 1:15, and minutes never
        // roll into hours, so an hour gives 60:00.
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
