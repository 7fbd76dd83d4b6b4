/*
 * Handles one load request at a time on the IntentService worker thread and always answers with a
 * local broadcast. A missing or unnamed file gives FILE_NOT_FOUND, a read or parse failure gives
 * ERROR, and a success gives LOADED. Each reply carries back the request's file name and its
 * MERGE_AND_DELETE flag.
 */
package nl.brinebex.apps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads FILENAME from the app's files into the map registered under that name, registering a new
 * map when there is none. MERGE_AND_DELETE is only echoed: the receiver does the merge.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("nl.brinebex.apps.extra.FILENAME");
        String action;
        File file = filename != null && filename.length() > 0 ? getFileStreamPath(filename) : null;
        if (file == null || !file.exists()) {
            action = "nl.brinebex.apps.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                // An existing map is loaded into in place, so its current records stay unless the
                // file holds the same uri.
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    cache = new AudioCacheMap(null);
                    AudioCacheService.registerCache(filename, cache);
                }
                cache.load(file);
                action = "nl.brinebex.apps.AudioCacheLoader.broadcast.LOADED";
            } catch (Exception e) {
                action = "nl.brinebex.apps.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("nl.brinebex.apps.extra.FILENAME", filename);
        reply.putExtra("nl.brinebex.apps.extra.MERGE_AND_DELETE", intent.getBooleanExtra("nl.brinebex.apps.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
