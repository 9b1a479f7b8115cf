/*
 * A plain holder of four tag strings, filled from a MediaMetadataRetriever that the caller has
 * already given a data source.
 */
package com.briritra.hanishakir;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a bundled or remote audio file.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;

    /** The tags the retriever reports for its data source, or null when it reports none. */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A single tag is enough to keep the object, with the other fields left null. A file with
        // no tags at all gives null.
        return info.title == null && info.artist == null && info.album == null && info.year == null ? null : info;
    }
}
