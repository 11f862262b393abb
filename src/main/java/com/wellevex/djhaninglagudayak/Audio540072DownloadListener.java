package com.wellevex.djhaninglagudayak;

final class Audio540072DownloadListener implements StreamInfoTask.DownloadListener {
	final Audio540072 activity;
	
	final AudioItem item;
	
	Audio540072DownloadListener(Audio540072 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

    // called when the stream is available
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        // show the stream's track info
        activity.showTrackInfo(item, streamInfo);
    }

    // called if error occurs
    @Override
    public final void onError(final String url, final int result) {
        // store the url for these two results
        if (result == StreamInfoTask.ERROR_HTTP_STATUS
                || result == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
            // Only these two results record the URL. Any other code leaves lastFailedUrl at its
            // previous value.
            activity.lastFailedUrl = url;
        }
    }
	
}
