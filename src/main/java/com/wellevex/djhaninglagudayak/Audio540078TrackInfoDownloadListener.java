/*
 * Passes the outcome of a StreamInfoTask lookup back to an Audio540078 screen. Metadata goes to
 * showTrackInfo with the item captured at construction, and onError may record the failing url on
 * the screen for a later lookup to compare against.
 */
package com.wellevex.djhaninglagudayak;

final class Audio540078TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final Audio540078 activity;
    final AudioItem item;

    Audio540078TrackInfoDownloadListener(Audio540078 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo shoutcastMetadata) {
        activity.showTrackInfo(item, shoutcastMetadata);
    }

    @Override
    public final void onError(String url, int result) {
        // Only these two results store the failed url in lastFailedUrl. Any other result keeps the
        // earlier value.
        if (result == StreamInfoTask.ERROR_HTTP_STATUS || result == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
            activity.lastFailedUrl = url;
        }
    }
}
