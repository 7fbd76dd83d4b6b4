/*
 * Handles one intent at a time on IntentService's worker thread. It reads the track, the asset
 * folder and the sound type from extras, then setSound copies the bytes, registers a MediaStore
 * row and sets that row as the type's default. On release 29 and later MediaStore creates the file
 * and hands back a stream to write into. Earlier releases write the file directly and replace any
 * row already pointing at that path. One broadcast always follows, and it is RINGTONE_SET only
 * when setSound returned true.
 */
package nl.brinebex.apps;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public folder of its sound type, adds it to MediaStore and makes it the
 * default sound of that type. Reports RINGTONE_SET or ERROR by local broadcast.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra("nl.brinebex.apps.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("nl.brinebex.apps.SetRingtoneService.AUDIO_FOLDER");
        // Without this extra the type is TYPE_RINGTONE; any value other than ringtone,
        // notification or alarm makes setSound return false.
        int type = intent.getIntExtra("nl.brinebex.apps.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        // ERROR is the starting value, so a null item or url, a false result or any exception all
        // end in an ERROR broadcast.
        String action = "nl.brinebex.apps.SetRingtoneService.ERROR";
        try {
            if (item != null && item.url != null && setSound(item, folder, type)) {
                action = "nl.brinebex.apps.SetRingtoneService.RINGTONE_SET";
            }
        } catch (Exception e) {
            // an unreadable track, or a refusal by MediaStore: reported as ERROR
        }

        Intent bcIntent = new Intent(action);
        // An intent's categories must all appear in a receiver's filter, so receivers of these
        // broadcasts have to list CATEGORY_DEFAULT.
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }
        // The file name is the url's last path segment, so a url ending in tones/bell.mp3 gives
        // bell.mp3; a url with no path segment gives null and returns false.
        String name = Uri.parse(item.url).getLastPathSegment();
        if (name == null || name.length() == 0) return false;

        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        // The title falls back to the file name when the item's title is null or empty.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Exactly one of the three flags is true, the one matching the chosen type, and IS_MUSIC
        // is always false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri uri;
        // Opened before the try, so a failure to open skips the finally and propagates to
        // onHandleIntent as ERROR; an asset is read at folder + "/" + url, so folder tones and url
        // bell.mp3 give tones/bell.mp3.
        InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.url) : new URL(item.url).openStream();
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                // Scoped storage: MediaStore makes the file in the public folder and opens it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // The row is inserted before any bytes exist, and the returned uri is what the
                // copy writes into.
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) return false;
                // copy throws when openOutputStream gives null, which reaches onHandleIntent as
                // ERROR.
                copy(in, resolver.openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // mkdirs is tried only when the folder is missing; if it fails, nothing is written
                // and the result is ERROR.
                if (!dir.isDirectory() && !dir.mkdirs()) return false;
                File file = new File(dir, name);
                // A file of the same name in that folder is overwritten.
                copy(in, new FileOutputStream(file));
                // _data is unique, so the row of an earlier copy of this file would fail the insert.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) return false;
            }
        } finally {
            // Only the input is closed here, because copy closes the output itself.
            in.close();
        }

        // Reached only after a row was inserted and the copy completed.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // A null output becomes an IOException, so it takes the same ERROR path as a failed read.
        if (out == null) throw new IOException("No output stream");
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // The output is closed even when a read or write fails; the input stays the caller's
            // to close.
            out.close();
        }
    }
}
