/*
 * Answers the cache's fixed rules as constants: downloads and deletes are always allowed,
 * downloaded files always stay pinned, and queued downloads are never fetched again on their own.
 */
package nl.brinebex.apps;

/**
 * Fixed rules of the download cache.
 */
public class CachePolicy {

    /**
     * Downloads and deletes are allowed.
     */
    public static boolean isAllowed() {
        return true;
    }

    /**
     * Downloaded files stay pinned while they exist.
     */
    public static boolean keepCached() {
        return true;
    }

    /**
     * A download left queued (the service ended before it ran) is not fetched again unasked.
     */
    public static boolean autoDownload() {
        return false;
    }
}
