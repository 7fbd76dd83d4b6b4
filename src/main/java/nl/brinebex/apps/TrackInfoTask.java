/*
 * Adds no behaviour to AsyncTask; it fixes progress to Void and declares a StreamInfo callback.
 */
package nl.brinebex.apps;

import android.os.AsyncTask;

/**
 * A track info lookup. The screen holds the running one so it can cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    interface Callback {
        void onTrackInfo(StreamInfo info);
    }
}
