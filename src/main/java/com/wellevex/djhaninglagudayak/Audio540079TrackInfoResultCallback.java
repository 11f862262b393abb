/*
 * Takes the TrackInfo result of one AudioItem's lookup, copies it into the Audio540079 activity's
 * info fields, and opens the track info dialog in place of the progress dialog.
 */
package com.wellevex.djhaninglagudayak;

final class Audio540079TrackInfoResultCallback implements ResultCallback {
  final Audio540079 activity;
  
  final AudioItem item;
  
  Audio540079TrackInfoResultCallback(Audio540079 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * Closes dialog 3, then fills the info fields. A null result leaves artist, album and genre
   * empty rather than null. infoLoaded is set before dialog 2 opens.
   */
  @Override
  public final void onResult(TrackInfo trackInfo) {
    this.activity.removeDialog(Audio540079.DIALOG_TRACK_INFO_PROGRESS);
    this.activity.clearTrackInfo();
    // The title always comes from the item and never from trackInfo.
    this.activity.infoTitle = this.item.title;
    if (trackInfo != null) {
      this.activity.infoArtist = trackInfo.artist;
      this.activity.infoAlbum = trackInfo.album;
      this.activity.infoGenre = trackInfo.genre;
    } else {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
    } 
    // The comment is cleared on every result; only artist, album and genre are read from
    // trackInfo.
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.uri;
    this.activity.setupTrackInfoView();
    this.activity.infoLoaded = true;
    // The display is refreshed only once every field is written, unlike the fallback runnable.
    this.activity.updateTrackInfoDisplay();
    this.activity.showDialog(Audio540079.DIALOG_TRACK_INFO);
  }
}
