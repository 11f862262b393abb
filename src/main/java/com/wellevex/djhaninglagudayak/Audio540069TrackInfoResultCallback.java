package com.wellevex.djhaninglagudayak;

class Audio540069TrackInfoResultCallback implements ResultCallback {
    final Audio540069 outer;
    final AudioItem item;

    Audio540069TrackInfoResultCallback(Audio540069 param1Audio540069, AudioItem param1AudioItem) {
        this.outer = param1Audio540069;
        this.item = param1AudioItem;
    }

    /**
     * Removes dialog 3 and shows dialog 2 for this item. Title and description always come from
     * the item and shoutcast is always cleared. A null result clears artist, album and year so
     * values from an earlier track are not shown.
     */
    public final void onResult(TrackInfo param1TrackInfo) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        if (param1TrackInfo != null) {
            this.outer.trackInfoArtist = param1TrackInfo.artist;
            this.outer.trackInfoAlbum = param1TrackInfo.album;
            this.outer.trackInfoYear = param1TrackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.setupTrackInfoView();
        // Set before showDialog(2).
        this.outer.showingTrackInfo = true;
        this.outer.updateTrackInfoDisplay();
        this.outer.showDialog(2);
    }
}
