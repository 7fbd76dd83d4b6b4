/*
 * Saves one cache map per request as a foreground service. It looks up the in-memory AudioCacheMap
 * that AudioCacheService holds under the FILENAME extra and writes it to the app-private file of
 * that name. It then answers with a local broadcast carrying the same FILENAME, so a listener can
 * tell which file the reply is about.
 */
package nl.brinebex.apps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under FILENAME to that file in the app's files.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 7301;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("nl.brinebex.apps.extra.FILENAME");
        // The reply starts as ERROR, so both a missing map and a save that throws end in the error
        // broadcast; it becomes SAVED only after save returns normally.
        String action = "nl.brinebex.apps.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache != null) {
            try {
                cache.save(getFileStreamPath(filename));
                action = "nl.brinebex.apps.AudioCacheSaver.broadcast.SAVED";
            } catch (Exception e) {
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("nl.brinebex.apps.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
