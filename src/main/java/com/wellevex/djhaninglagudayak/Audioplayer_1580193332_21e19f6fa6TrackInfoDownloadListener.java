package com.wellevex.djhaninglagudayak;

final class Audioplayer_1580193332_21e19f6fa6TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
	final Audioplayer_1580193332_21e19f6fa6 anonymousClass2;
	final AudioItem item;
	
    Audioplayer_1580193332_21e19f6fa6TrackInfoDownloadListener(Audioplayer_1580193332_21e19f6fa6 activity, AudioItem item) {
    	super();
        this.anonymousClass2 = activity;
        this.item = item;
    }

    
    @Override  public final void onStreamInfo(StreamInfo streamInfo) {
		// Hands the stream info to the activity together with the item this listener was created for.
		this.anonymousClass2.showTrackInfo(this.item, streamInfo);
	}


	/**
	 * Only codes -3 and -1 record the failed file name on the activity. Other codes are ignored.
	 */
	@Override  public final void onError(String fileName, int error) {
		if (error == -3 || error == -1) {
			anonymousClass2.failedFileName = fileName;
		}
	}
	
}
