package com.wellevex.djhaninglagudayak;

/**
 * Shows track info using only the item's title and description. The other fields are blanked so
 * values from an earlier track are not displayed.
 */
final class ShowTrackInfoRunnable implements Runnable {


    ShowTrackInfoRunnable(Audio540085 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);
        Audio540085.access$5300(owner);
        Audio540085.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio540085.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Audio540085 owner;
    private final AudioItem item;
}
