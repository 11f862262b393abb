package com.wellevex.djhaninglagudayak;

final class Audio540079TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
  final Audio540079 this$0;
  
  final AudioItem item;
  
  Audio540079TrackInfoDownloadListener(Audio540079 activity, AudioItem item) {
    this.this$0 = activity;
    this.item = item;
  }
  
  @Override
  public final void onStreamInfo(StreamInfo paramStreamInfo) {
    this.this$0.showTrackInfo(this.item, paramStreamInfo);
  }
  
  @Override
  public final void onError(String paramString, int paramInt) {
    // Only codes -3 and -1 keep the stream URL for the activity; every other code is dropped.
    if (paramInt == -3 || paramInt == -1)
      this.this$0.streamErrorMessage = paramString; 
  }
}
