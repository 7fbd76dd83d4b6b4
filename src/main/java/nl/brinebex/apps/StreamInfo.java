/*
 * Carries a radio's counts, filled field by field by StreamInfoTask.parse, and the song name,
 * which is never null.
 */
package nl.brinebex.apps;

/**
 * A radio's stats as its /7.html gives them.
 */
class StreamInfo {
    /**
     * Built once, with an empty name and every count 0.
     */
    private static final StreamInfo EMPTY = new StreamInfo("");

    int online;
    int currentListeners;
    int listenerLimit;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private final String name;

    StreamInfo(String name) {
        this.name = name != null ? name : "";
    }

    /**
     * The song the radio plays now, or an empty string.
     */
    String getName() {
        return name;
    }

    /**
     * The one "no stats" instance: callers compare against it by reference.
     */
    static StreamInfo empty() {
        return EMPTY;
    }
}
