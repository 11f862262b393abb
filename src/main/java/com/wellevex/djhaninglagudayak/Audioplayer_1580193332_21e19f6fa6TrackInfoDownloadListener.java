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
	 * Only codes -3 and -1 record the failed URL on the activity. Other codes are ignored.
	 */
	@Override  public final void onError(String fileName, int error) {
		if (error == -3 || error == -1) {
			activity.lastFailedUrl = fileName;
		}
	}
	
}
