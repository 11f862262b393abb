package com.wellevex.djhaninglagudayak;

/**
 * Receives the tags read by AssetInfoTask or ScrapeTask, on the main thread.
 */
interface ResultCallback {

    /** The tags read, or null when the file could not be read. */
    void onResult(TrackInfo trackInfo);
}
