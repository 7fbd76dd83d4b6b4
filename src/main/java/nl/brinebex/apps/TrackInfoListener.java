/*
 * A callback with one method, which is handed a TrackInfo.
 */
package nl.brinebex.apps;

interface TrackInfoListener {
    void onResult(TrackInfo result);
}
