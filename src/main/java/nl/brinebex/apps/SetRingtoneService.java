package nl.brinebex.apps;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
        int type = intent.getIntExtra("nl.brinebex.apps.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        String action = "nl.brinebex.apps.SetRingtoneService.ERROR";
        try {
            if (item != null && item.url != null) {
                Uri uri = setSound(item, folder, type);
                if (uri != null) {
                    action = "nl.brinebex.apps.SetRingtoneService.RINGTONE_SET";
                }
            }
        } catch (IOException e) {
            // reported as ERROR below
        }

        Intent bcIntent = new Intent(action);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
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
                return null;
        }

        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) return null;
        String name = Uri.parse(item.url).getLastPathSegment();
        if (name == null || name.length() == 0) return null;
        File file = new File(dir, name);

        InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.url) : new URL(item.url).openStream();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        String path = file.getAbsolutePath();
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // A row left by an earlier copy of the same file would make the insert fail.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = getContentResolver().insert(contentUri, values);
        if (uri != null) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        return uri;
    }
}
