/*
 * Removes the owner's dialog 3, clears and fills its track-info fields from the item (title,
 * description) and the result (artist, album, year), and blanks shoutcast. It then sets up the
 * view, marks the info as showing, refreshes it and shows dialog 2.
 */
package com.wellevex.djhaninglagudayak;

final class TrackInfoCallback implements ResultCallback {

    TrackInfoCallback(Audio540085 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo result) {

        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result gives empty strings rather than nulls.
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
        owner.setupTrackInfoView();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoDisplay();
        owner.showDialog(2);

    }

    private final Audio540085 owner;
    private final AudioItem item;
}
