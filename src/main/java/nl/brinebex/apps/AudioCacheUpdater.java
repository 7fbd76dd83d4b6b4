/*
 * Handles SET_DOWNLOADED requests one at a time as a foreground service. It takes the cache map
 * for AUDIO_CACHE_FILENAME, either the one AudioCacheService holds in memory or a new one read
 * from the app-private file. It sets KEY's path to PATH, sets its flag and marks it DOWNLOADED,
 * then writes the map back to that file. The outcome goes out as a local SAVED or ERROR broadcast.
 */
package nl.brinebex.apps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

import nl.brinebex.apps.CacheItem.ItemStatus;

/**
 * SET_DOWNLOADED marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME and saves
 * that file. Used for a download that finished after its cache file stopped being the current one.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 7302;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(R.string.status_saving_cache))
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"nl.brinebex.apps.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("nl.brinebex.apps.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("nl.brinebex.apps.extra.KEY");
        String path = intent.getStringExtra("nl.brinebex.apps.extra.PATH");
        String action = "nl.brinebex.apps.AudioCacheUpdater.broadcast.ERROR";
        // Both the file name and the key must be non-empty, or nothing is read or written and
        // ERROR is sent; PATH is not checked.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0) {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                // With no map held in memory the file on disk is the starting point, and when that
                // file does not exist yet the newly built map is used as it is.
                if (cache == null) {
                    cache = new AudioCacheMap(null);
                    if (file.exists()) {
                        cache.load(file);
                    }
                }
                cache.setPath(key, path);
                cache.setFlag(key, true);
                cache.setStatus(key, ItemStatus.DOWNLOADED);
                // A map held by AudioCacheService is changed in place before this write, so the
                // running cache and the file end up with the same entry.
                cache.save(file);
                action = "nl.brinebex.apps.AudioCacheUpdater.broadcast.SAVED";
            } catch (Exception e) {
            }
        }
        // The request's extras go back too: the receiver reads AUTOPLAY and AUTOPLAY_INTENT.
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
