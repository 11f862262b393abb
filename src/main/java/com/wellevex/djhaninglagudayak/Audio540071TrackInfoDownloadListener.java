package com.wellevex.djhaninglagudayak;

final class Audio540071TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {

    final Audio540071 activity;
    final AudioItem audioItem;

    Audio540071TrackInfoDownloadListener(Audio540071 activity, AudioItem audioItem) {
        this.activity = activity;
       this.audioItem =  audioItem;
    }

	  @Override
	  public final void onStreamInfo(StreamInfo streamInfo) {
	        Audio540071.applyStreamInfo(this.activity, audioItem, streamInfo);
	    }

	    @Override
	    public final void onError(String s, int i) {
	        // Only codes -3 and -1 keep the URL in lastFailedUrl. Other codes are ignored.
	        if (i == -3 || i == -1) {
	            this.activity.lastFailedUrl = s;
	        }
	    }
}
