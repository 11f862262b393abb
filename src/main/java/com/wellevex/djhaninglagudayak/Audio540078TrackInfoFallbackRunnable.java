/*
 * Runnable that opens the track info dialog for an Audio540078 item without a lookup result. It
 * removes the progress dialog, drops the pending lookup through clearTrackInfo, fills the screen's
 * track info fields and views, sets showingTrackInfo and shows DIALOG_TRACK_INFO.
 */
package com.wellevex.djhaninglagudayak;

/**
 * Shows only the item's own title and description; every looked-up field is blank. Here the view
 * is refreshed before populateTrackInfo runs.
 */
final class Audio540078TrackInfoFallbackRunnable implements Runnable {
    final Audio540078 activity;
    final AudioItem item;

    Audio540078TrackInfoFallbackRunnable(Audio540078 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio540078.DIALOG_GETTING_TRACK_INFO);
        activity.clearTrackInfo();
        activity.refreshTrackInfoView();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.populateTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio540078.DIALOG_TRACK_INFO);
    }
}
