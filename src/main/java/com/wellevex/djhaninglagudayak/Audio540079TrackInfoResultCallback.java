package com.wellevex.djhaninglagudayak;

final class Audio540079TrackInfoResultCallback implements ResultCallback {
  final Audio540079 this$0;
  
  final AudioItem val$item;
  
  Audio540079TrackInfoResultCallback(Audio540079 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }
  
  /**
   * Closes dialog 3, then fills the info fields. A null result leaves artist, album and genre
   * empty rather than null. infoLoaded is set before dialog 2 opens.
   */
  @Override
  public final void onResult(TrackInfo paramTrackInfo) {
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.infoTitle = this.val$item.title;
    if (paramTrackInfo != null) {
      this.this$0.infoArtist = paramTrackInfo.artist;
      this.this$0.infoAlbum = paramTrackInfo.album;
      this.this$0.infoGenre = paramTrackInfo.genre;
    } else {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
    } 
    this.this$0.infoComment = "";
    this.this$0.infoPath = this.val$item.uri;
    this.this$0.setupTrackInfoView();
    this.this$0.infoLoaded = true;
    this.this$0.updateTrackInfoDisplay();
    this.this$0.showDialog(2);
  }
}
