/*
 * Runnable for Audio540069 that shows the track info dialog without any lookup result, using only
 * the item's own title and description.
 */
package com.wellevex.djhaninglagudayak;

class Audio540069TrackInfoFallbackRunnable implements Runnable {
    final Audio540069 outer;
    final AudioItem item;

    Audio540069TrackInfoFallbackRunnable(Audio540069 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Shows dialog 2 without a lookup result. Only title and description come from the item;
     * artist, album, year and shoutcast are cleared so earlier values do not carry over.
     */
    public final void run() {
        // The progress dialog goes first, so the spinner and the info dialog are never shown
        // together.
        this.outer.removeDialog(Audio540069.DIALOG_TRACK_INFO_PROGRESS);
        this.outer.clearTrackInfo();
        this.outer.updateTrackInfoDisplay();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.setupTrackInfoView();
        // Raised just before showDialog, the same place the result callback raises it.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio540069.DIALOG_TRACK_INFO);
    }
}
