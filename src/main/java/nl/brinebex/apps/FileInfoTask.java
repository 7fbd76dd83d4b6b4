/*
 * Opens a MediaMetadataRetriever on the slice of an asset file given by the descriptor's offset
 * and length, reads the tags off the main thread and hands the outcome to whichever receiver the
 * task was built with.
 */
package nl.brinebex.apps;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset track's tags through its AssetFileDescriptor.
 */
class FileInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoTask.Callback callback;
    private final TrackInfoListener listener;

    /**
     * Exactly one of callback and listener is set, chosen by the constructor that is used.
     */
    FileInfoTask(TrackInfoTask.Callback callback) {
        this.callback = callback;
        this.listener = null;
    }

    FileInfoTask(TrackInfoListener listener) {
        this.callback = null;
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // A source the retriever cannot read makes this throw, and the catch turns that into a
            // null result rather than a crash.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackInfo.from(retriever);
        } catch (RuntimeException ex) {
            return null;
        } finally {
            // The descriptor is closed on every path, success or failure, so the caller hands it
            // over to the task for good.
            try {
                fd.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A listener gets the tags (null when none could be read); a callback gets no stream stats.
     */
    @Override
    protected void onPostExecute(TrackInfo result) {
        if (listener != null) {
            listener.onResult(result);
        } else if (callback != null) {
            callback.onTrackInfo(StreamInfo.empty());
        }
    }
}
