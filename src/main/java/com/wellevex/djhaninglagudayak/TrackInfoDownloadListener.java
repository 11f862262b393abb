package com.wellevex.djhaninglagudayak;

/**
 * Listener for a metadata download of a track; keeps the URL of
 * responses that came back with certain error types.
 */
final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {

	TrackInfoDownloadListener(Audio540070 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int errorType) {
		// Only these two error types keep the URL; other errors leave owner.lastFailedUrl
		// unchanged.
		if (errorType == StreamInfoTask.ERROR_HTTP_STATUS || errorType == StreamInfoTask.ERROR_NOT_STATUS_PAGE)
			owner.lastFailedUrl = url;
	}

	@Override
	public final void onStreamInfo(StreamInfo metadata) {
		owner.showTrackInfo(item, metadata);
	}

	private final Audio540070 owner;
	private final AudioItem item;
}

final class Audio540087TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final Audio540087 owner;
    final AudioItem item;


    @SuppressWarnings("unused")
	Audio540087TrackInfoDownloadListener(Audio540087 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo parsed) {
        owner.showTrackInfo(item, parsed);
    }

    @Override
    public final void onError(String url, int errCode) {
        // Only these two error codes store the URL on the owner. All other codes are ignored.
        if (errCode == StreamInfoTask.ERROR_HTTP_STATUS || errCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
            owner.lastFailedUrl = url;
        }
    }
}
