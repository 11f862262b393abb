/*
 * Shows the Audio540079 track info dialog when no details could be fetched, filling the activity's
 * info fields from the AudioItem alone and marking them loaded before the dialog opens.
 */
package com.wellevex.djhaninglagudayak;

final class Audio540079TrackInfoFallbackRunnable implements Runnable {
  final Audio540079 activity;
  
  final AudioItem item;
  
  Audio540079TrackInfoFallbackRunnable(Audio540079 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * Used when no track info is available. Title and path come from the item; every other field is
   * empty.
   */
  @Override
  public final void run() {
    this.activity.removeDialog(Audio540079.DIALOG_TRACK_INFO_PROGRESS);
    this.activity.clearTrackInfo();
    // updateTrackInfoDisplay runs here before the fields are set; the result callback calls it
    // only after filling them.
    this.activity.updateTrackInfoDisplay();
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.uri;
    this.activity.setupTrackInfoView();
    this.activity.infoLoaded = true;
    this.activity.showDialog(Audio540079.DIALOG_TRACK_INFO);
  }
}
