/*
 * Runs downloads on the IntentService worker, one request at a time in arrival order, and reports
 * each step by local broadcast: DOWNLOADING, throttled PROGRESS, then DOWNLOADED, CANCELLED or
 * ERROR. A cancel is put into the shared cancelled set on the main thread as soon as it arrives.
 * The worker consumes that mark before starting a request or between chunks, and the queued cancel
 * intent reports CANCELLED itself only when no download consumed it. Data goes to a side file that
 * replaces TO_PATH only after the whole body was read.
 */
package nl.brinebex.apps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Fetches FROM_URI into TO_PATH, one download at a time. Every reply carries the extras of the
 * intent it answers, so the receiver gets back its tags (cache file, autoplay intent).
 */
public class FileDownloader extends IntentService {
    /**
     * Shortest gap in ms between two PROGRESS broadcasts; when 8 KB chunks arrive fast, most
     * chunks send none.
     */
    private static final long PROGRESS_INTERVAL = 250;

    /**
     * Uris whose download is cancelled. Written on the main thread by onStartCommand and read by
     * the worker between chunks.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel left to onHandleIntent would only run after the download it cancels.
        if (intent != null && "nl.brinebex.apps.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("nl.brinebex.apps.extra.FROM_URI");
            if (uri != null) {
                cancelled.add(uri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String uri = intent.getStringExtra("nl.brinebex.apps.extra.FROM_URI");
        // A request without an intent or a FROM_URI is dropped without any broadcast, so the
        // sender hears nothing back.
        if (uri == null || uri.length() == 0) {
            return;
        }
        if ("nl.brinebex.apps.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Still set when no download of the uri was queued or running, as after a restart:
            // the reply resets the record all the same.
            if (cancelled.remove(uri)) {
                broadcast("nl.brinebex.apps.FileDownloader.broadcast.CANCELLED", intent);
            }
            return;
        }
        // A cancel that arrived while this request waited in the queue is consumed here, so the
        // download never starts.
        if (cancelled.remove(uri)) {
            broadcast("nl.brinebex.apps.FileDownloader.broadcast.CANCELLED", intent);
            return;
        }

        String path = intent.getStringExtra("nl.brinebex.apps.extra.TO_PATH");
        File file = new File(path);
        // An existing file counts as done, with no connection made, unless OVERWRITE is set.
        if (file.exists() && !intent.getBooleanExtra("nl.brinebex.apps.extra.OVERWRITE", false)) {
            broadcast("nl.brinebex.apps.FileDownloader.broadcast.DOWNLOADED", intent);
            return;
        }

        // Written beside the target and renamed at the end, so TO_PATH only ever holds a whole file.
        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            // Waits up to 15 s to connect and 30 s between reads; a timeout lands in the
            // IOException handler and is reported as an ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("nl.brinebex.apps.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status but 200, 206 included, ends as an ERROR carrying the code and the uri.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " " + uri);
                return;
            }
            String type = connection.getContentType();
            if (type != null) {
                // Parameters are cut off and the case folded before the refused list is checked,
                // so "Audio/MPEG; charset=x" is compared as "audio/mpeg". A reply without a
                // Content-Type is never refused.
                type = type.split(";")[0].trim().toLowerCase();
                ArrayList<String> refused = intent.getStringArrayListExtra("nl.brinebex.apps.extra.UNACCEPTABLE_MIME_TYPES");
                if (refused != null && refused.contains(type)) {
                    broadcastError(intent, getString(R.string.error_unacceptable_mime_type, type));
                    return;
                }
            }

            // Sent once the reply is accepted, before any byte is written.
            broadcast("nl.brinebex.apps.FileDownloader.broadcast.DOWNLOADING", intent);
            // 0 when the length is unknown, which leaves the notification without a progress bar.
            long total = Math.max(0, connection.getContentLength());
            long done = 0;
            long lastProgress = 0;
            // Creates missing folders of TO_PATH; if that fails, the FileOutputStream below fails
            // and the IOException handler reports it.
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked after each read, so a cancel takes effect within one chunk; the
                    // partial side file is removed and no rename happens.
                    if (cancelled.remove(uri)) {
                        out.close();
                        part.delete();
                        broadcast("nl.brinebex.apps.FileDownloader.broadcast.CANCELLED", intent);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always reports. After that a
                    // chunk reports only 250 ms after the last report: chunks at 10, 120 and 300
                    // ms report at 10 and 300.
                    if (now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        broadcastProgress(intent, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Catches a cancel that came after the last chunk was read and before the file is put
            // in place.
            if (cancelled.remove(uri)) {
                part.delete();
                broadcast("nl.brinebex.apps.FileDownloader.broadcast.CANCELLED", intent);
                return;
            }
            // The old file is removed first because File.renameTo may fail when the target exists.
            if (file.exists()) {
                file.delete();
            }
            // A failed rename goes through the IOException handler, which deletes the side file
            // and reports an ERROR.
            if (!part.renameTo(file)) {
                throw new IOException(getString(R.string.unable_to_save_file, path));
            }
            broadcast("nl.brinebex.apps.FileDownloader.broadcast.DOWNLOADED", intent);
        } catch (IOException e) {
            // The side file is dropped on every failure, so a later request starts from zero;
            // TO_PATH is untouched unless it was already deleted for the rename.
            part.delete();
            // Some exceptions carry no message; their toString() then still names the exception
            // class.
            broadcastError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Every reply is a new intent with the given action, the default category and a copy of all
     * request extras, so FROM_URI, TO_PATH and any tags the sender added come back with it.
     */
    private Intent reply(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        return intent;
    }

    private void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply(action, request));
    }

    /**
     * PROGRESS_BYTES counts the bytes written so far; TOTAL_BYTES is 0 when the length is unknown.
     */
    private void broadcastProgress(Intent request, long done, long total) {
        Intent intent = reply("nl.brinebex.apps.FileDownloader.broadcast.PROGRESS", request);
        intent.putExtra("nl.brinebex.apps.extra.PROGRESS_BYTES", done);
        intent.putExtra("nl.brinebex.apps.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = reply("nl.brinebex.apps.FileDownloader.broadcast.ERROR", request);
        intent.putExtra("nl.brinebex.apps.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
