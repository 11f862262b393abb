/*
 * Adapts StreamInfoTask callbacks for Audio540071. Stream info goes to the static
 * Audio540071.applyStreamInfo with the item captured when the lookup began, and some error codes
 * record the failing URL on the activity.
 */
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
	        // The static helper receives both the activity and the captured item, so the result is
	        // tied to the track that was queried.
	        Audio540071.applyStreamInfo(this.activity, audioItem, streamInfo);
	    }

	    @Override
	    public final void onError(String url, int code) {
	        // Only these two codes keep the URL in lastFailedUrl. Other codes are ignored.
	        if (code == StreamInfoTask.ERROR_HTTP_STATUS || code == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
	            this.activity.lastFailedUrl = url;
	        }
	    }
}
