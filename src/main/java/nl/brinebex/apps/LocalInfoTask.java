/*
 * Reads track tags on a background thread. Remote urls go through the retriever's header-map form
 * and anything else is taken as a local path; the outcome reaches the listener or the callback on
 * the main thread.
 */
package nl.brinebex.apps;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by url or local file path.
 */
class LocalInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoTask.Callback callback;
    private final TrackInfoListener listener;

    /**
     * Exactly one of callback and listener is set, chosen by the constructor that is used.
     */
    LocalInfoTask(TrackInfoTask.Callback callback) {
        this.callback = callback;
        this.listener = null;
    }

    LocalInfoTask(TrackInfoListener listener) {
        this.callback = null;
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String url = params[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return TrackInfo.from(retriever);
        } catch (RuntimeException ex) {
            // A source the retriever cannot open ends as a null result.
            return null;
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
