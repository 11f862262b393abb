package com.wellevex.djhaninglagudayak;

/**
 * Fills the owner's track-info fields for one item, then shows dialog 2 in place of dialog 3.
 */
final class TrackInfoCallback implements ResultCallback {

    TrackInfoCallback(Audio540085 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo result) {

        owner.removeDialog(3);
        Audio540085.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so the previous track's values are not
        // shown.
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio540085.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio540085.access$5500(owner);
        owner.showDialog(2);

    }

    private final Audio540085 owner;
    private final AudioItem item;
}
