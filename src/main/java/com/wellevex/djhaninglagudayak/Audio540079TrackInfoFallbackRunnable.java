package com.wellevex.djhaninglagudayak;

final class Audio540079TrackInfoFallbackRunnable implements Runnable {
  final Audio540079 this$0;
  
  final AudioItem val$item;
  
  Audio540079TrackInfoFallbackRunnable(Audio540079 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }
  
  /**
   * Used when no track info is available. Title and path come from the item; every other field is
   * empty.
   */
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.updateTrackInfoDisplay();
    this.this$0.infoTitle = this.val$item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoPath = this.val$item.uri;
    this.this$0.setupTrackInfoView();
    this.this$0.infoLoaded = true;
    this.this$0.showDialog(2);
  }
}
