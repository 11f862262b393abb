/*
 * Forwards StreamInfoTask results for one AudioItem to the player activity. A successful fetch
 * becomes track info for that item, while some failures leave their URL in the activity's
 * lastFailedUrl field.
 */
package com.wellevex.djhaninglagudayak;

final class Audioplayer_1580193332_21e19f6fa6TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
	final Audioplayer_1580193332_21e19f6fa6 activity;
	final AudioItem item;
	
    Audioplayer_1580193332_21e19f6fa6TrackInfoDownloadListener(Audioplayer_1580193332_21e19f6fa6 activity, AudioItem item) {
    	super();
        this.activity = activity;
        this.item = item;
    }

    
    @Override  public final void onStreamInfo(StreamInfo streamInfo) {
		// Hands the stream info to the activity together with the item this listener was created for.
		this.activity.showTrackInfo(this.item, streamInfo);
	}


	/**
	 * Only these two codes record the failed URL on the activity. Other codes are ignored.
	 */
	@Override  public final void onError(String url, int error) {
		// The URL is only stored here. Nothing in this listener reads it back or tells the user.
		if (error == StreamInfoTask.ERROR_HTTP_STATUS || error == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
			activity.lastFailedUrl = url;
		}
	}
	
}
