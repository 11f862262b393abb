/*
 * Forwards the outcome of a stream info download to the Audio540079 activity: metadata goes to
 * showTrackInfo together with the stored item, and some errors leave the failing URL in
 * lastFailedUrl.
 */
package com.wellevex.djhaninglagudayak;

final class Audio540079TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
  final Audio540079 activity;
  
  final AudioItem item;
  
  Audio540079TrackInfoDownloadListener(Audio540079 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onStreamInfo(StreamInfo streamInfo) {
    this.activity.showTrackInfo(this.item, streamInfo);
  }
  
  @Override
  public final void onError(String url, int code) {
    // Only these two codes keep the stream URL for the activity; every other code is dropped.
    if (code == StreamInfoTask.ERROR_HTTP_STATUS || code == StreamInfoTask.ERROR_NOT_STATUS_PAGE)
      this.activity.lastFailedUrl = url; 
  }
}
