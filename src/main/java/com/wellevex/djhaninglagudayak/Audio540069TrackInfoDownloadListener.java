/*
 * Adapts StreamInfoTask callbacks for Audio540069. A result is forwarded together with the item
 * the lookup was started for, and some error codes record the failing URL on the activity.
 */
package com.wellevex.djhaninglagudayak;

/**
 * Download callbacks bound to one AudioItem; stream info goes to the outer Audio540069 together
 * with that item.
 */
class Audio540069TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final Audio540069 outer;
    final AudioItem item;

    Audio540069TrackInfoDownloadListener(Audio540069 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    public final void onError(String url, int code) {
        // Only these two codes store the URL; other codes are ignored.
        if (code == StreamInfoTask.ERROR_HTTP_STATUS || code == StreamInfoTask.ERROR_NOT_STATUS_PAGE)
            this.outer.lastFailedUrl = url;
    }

    public final void onStreamInfo(StreamInfo streamInfo) {
        // The item captured at construction is passed on, so the result is tied to the track that
        // was queried.
        this.outer.onTrackInfoLoaded(this.item, streamInfo);
    }
}
