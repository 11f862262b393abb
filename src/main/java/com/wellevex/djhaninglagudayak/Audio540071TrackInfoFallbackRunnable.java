/*
 * Runnable for Audio540071 that shows the track info dialog (id 2) without a lookup result. It
 * clears the pending lookup through the activity's static helpers and fills the fields from the
 * item's title and description.
 */
package com.wellevex.djhaninglagudayak;

final class Audio540071TrackInfoFallbackRunnable implements Runnable {

    final Audio540071 activity;
     final AudioItem audioItem;

    Audio540071TrackInfoFallbackRunnable(Audio540071 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // This shows the item's own title and description with empty track fields.
        this.activity.removeDialog(3);
        Audio540071.clearTrackInfo(this.activity);
        // The views are refreshed right after clearing and before the fields are set, so they show
        // the cleared state until prepareTrackInfo and dialog 2.
        Audio540071.refreshTrackInfoViews(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Audio540071.prepareTrackInfo(this.activity);
        // Raised just before showDialog(2), as in the result callback.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
