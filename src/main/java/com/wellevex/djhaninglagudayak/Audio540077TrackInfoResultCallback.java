package com.wellevex.djhaninglagudayak;

final class Audio540077TrackInfoResultCallback implements ResultCallback {
    final Audio540077 owner;
    final AudioItem item;

    Audio540077TrackInfoResultCallback(Audio540077 var_audio, AudioItem var_item) {
        owner = var_audio;
        item = var_item;
    }

    @Override
    public final void onResult(TrackInfo result) {
        owner.removeDialog(3);
        // State is cleared before the fields are set, so nothing is left over from the previous
        // item.
        owner.clearTrackInfoState();
        owner.trackInfoTitle = item.title;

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
        owner.populateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoDisplay();
        owner.showDialog(2);
    }
}
