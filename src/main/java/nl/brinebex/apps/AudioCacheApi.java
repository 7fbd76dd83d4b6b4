/*
 * Declares the callback that is told a cache file's new status.
 */
package nl.brinebex.apps;

public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String file, CacheItem.ItemStatus status);
    }
}
