/*
 * Turns the result of a track info lookup into the info dialog of an Audio540078 screen. It
 * removes the progress dialog, drops the pending lookup, copies the item's title and description
 * and the result's artist, album and year into the screen's fields, fills the views, marks the
 * info as showing and opens DIALOG_TRACK_INFO.
 */
package com.wellevex.djhaninglagudayak;

/**
 * Shows track info from the looked-up TrackInfo. A null TrackInfo still shows the item's title and
 * description, with artist, album and year blank.
 */
final class Audio540078TrackInfoResultCallback implements ResultCallback {
    final Audio540078 activity;
    final AudioItem item;

    Audio540078TrackInfoResultCallback(Audio540078 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        activity.removeDialog(Audio540078.DIALOG_GETTING_TRACK_INFO);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.populateTrackInfo();
        activity.showingTrackInfo = true;
        // Unlike the fallback runnable, the refresh here comes after populateTrackInfo.
        activity.refreshTrackInfoView();
        activity.showDialog(Audio540078.DIALOG_TRACK_INFO);
    }
}
