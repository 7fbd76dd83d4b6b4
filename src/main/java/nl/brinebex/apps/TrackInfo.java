/*
 * Holds a track's artist, album and year, filled by from, which reads them out of a
 * MediaMetadataRetriever and always releases it afterwards.
 */
package nl.brinebex.apps;

import android.media.MediaMetadataRetriever;

class TrackInfo {
    String artist, album, year;

    /**
     * Reads the tags of the retriever's data source and releases the retriever. A missing tag is
     * an empty string.
     */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        try {
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        } finally {
            // An exception from release is dropped, so tags that were read successfully are still
            // returned.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
