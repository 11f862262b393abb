package com.wellevex.djhaninglagudayak;

final class Audio540087TrackInfoResultCallback implements ResultCallback {
    final Audio540087 owner;
    final AudioItem item;


    @SuppressWarnings("unused")
	Audio540087TrackInfoResultCallback(Audio540087 audio540087, AudioItem item) {
        owner = audio540087;
        this.item = item;
    }

    /**
     * Fills the owner's track-info fields before the view is set up and refreshed, so both read
     * the new values.
     */
    @Override
    public final void onResult(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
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
}
