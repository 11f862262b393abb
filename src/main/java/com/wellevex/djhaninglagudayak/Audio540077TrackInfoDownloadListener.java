/*
 * Passes the outcome of a StreamInfoTask lookup back to an Audio540077 screen. Stream metadata
 * goes to showTrackInfo together with the item captured at construction, and an error with either
 * of two codes records the failing url in the screen's lastFailedUrl field.
 */
package com.wellevex.djhaninglagudayak;

final class Audio540077TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final Audio540077 activity;
    final AudioItem item;

    Audio540077TrackInfoDownloadListener(Audio540077 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int responseCode) {
        // Only these two codes keep the url; every other code is dropped.
        if (responseCode == StreamInfoTask.ERROR_HTTP_STATUS || responseCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
            activity.lastFailedUrl = url;
        }
    }
}
