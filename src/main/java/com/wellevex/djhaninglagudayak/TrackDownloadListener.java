package com.wellevex.djhaninglagudayak;

/**
 * Passes stream info for one item back to its owner.
 */
final class TrackDownloadListener implements StreamInfoTask.DownloadListener {

    TrackDownloadListener(Audio540085 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        owner.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only these two error codes store the url in owner.lastFailedUrl. Any other code is
        // ignored.
        if (errorCode == StreamInfoTask.ERROR_HTTP_STATUS ||
                errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
            owner.lastFailedUrl = url;
        }
    }

    private final Audio540085 owner;
    private final AudioItem item;
}
