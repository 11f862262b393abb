/*
 * ResultCallback for Audio540069 that turns a tag lookup for one item into the track info dialog.
 * It swaps the progress dialog for the info dialog and fills the activity's track info fields,
 * from the item and, when present, from the result.
 */
package com.wellevex.djhaninglagudayak;

class Audio540069TrackInfoResultCallback implements ResultCallback {
    final Audio540069 outer;
    final AudioItem item;

    Audio540069TrackInfoResultCallback(Audio540069 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Removes dialog 3 and shows dialog 2 for this item. Title and description always come from
     * the item and shoutcast is always cleared. A null result clears artist, album and year so
     * values from an earlier track are not shown.
     */
    public final void onResult(TrackInfo trackInfo) {
        this.outer.removeDialog(Audio540069.DIALOG_TRACK_INFO_PROGRESS);
        this.outer.clearTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.setupTrackInfoView();
        // Set before the dialog is shown.
        this.outer.showingTrackInfo = true;
        // Unlike the fallback runnable, the display update here runs after every field is set and
        // after the flag is raised.
        this.outer.updateTrackInfoDisplay();
        this.outer.showDialog(Audio540069.DIALOG_TRACK_INFO);
    }
}
