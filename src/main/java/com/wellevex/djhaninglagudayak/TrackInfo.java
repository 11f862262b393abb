/*
 * Built from a MediaMetadataRetriever whose data source is already set. The tags are copied out in
 * the constructor, so the object stays usable after the retriever is released.
 */
package com.wellevex.djhaninglagudayak;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one audio file. A tag the file does not have is null.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;
    final String genre;

    /** Reads the tags of the retriever's current data source. */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        // The year is kept as the raw string the file gives.
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }
}
