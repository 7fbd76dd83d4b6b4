/*
 * Holds one cached uri's pin flag, file path, status and download progress; empty() gives a record
 * with an empty path, status NONE and progress 0.
 */
package nl.brinebex.apps;

/**
 * One uri's record in an AudioCacheMap. pinned marks a downloaded file that is kept at localPath.
 */
public class CacheItem {

    public enum ItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean pinned;
    public String localPath = "";
    public ItemStatus state = ItemStatus.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
