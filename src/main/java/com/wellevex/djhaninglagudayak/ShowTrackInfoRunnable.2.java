package com.wellevex.djhaninglagudayak;

/**
 * Shows track info using only the item's title and description. The other fields are blanked so
 * values from an earlier track are not displayed.
 */
final class Audio540085ShowTrackInfoRunnable implements Runnable {


    Audio540085ShowTrackInfoRunnable(Audio540085 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.updateTrackInfoDisplay();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setupTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Audio540085 owner;
    private final AudioItem item;
}
