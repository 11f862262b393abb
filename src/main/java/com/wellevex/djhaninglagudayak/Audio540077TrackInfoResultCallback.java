/*
 * Turns the result of a non-stream track info lookup into the info dialog of an Audio540077
 * screen. It removes progress dialog 3, clears the earlier lookup state, fills the screen's fields
 * from the item's title and description and the result's artist, album and year, fills the views,
 * marks the info as showing, refreshes the display and opens dialog 2.
 */
package com.wellevex.djhaninglagudayak;

final class Audio540077TrackInfoResultCallback implements ResultCallback {
    final Audio540077 activity;
    final AudioItem item;

    Audio540077TrackInfoResultCallback(Audio540077 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo result) {
        activity.removeDialog(3);
        // State is cleared before the fields are set, so nothing is left over from the previous
        // item.
        activity.clearTrackInfoState();
        activity.trackInfoTitle = item.title;

        if (result != null) {
            activity.trackInfoArtist = result.artist;
            activity.trackInfoAlbum = result.album;
            activity.trackInfoYear = result.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        // This path never fills the shoutcast field.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.populateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.updateTrackInfoDisplay();
        activity.showDialog(2);
    }
}
