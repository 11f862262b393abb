package com.wellevex.djhaninglagudayak;

/**
 * Shows track info from the looked-up TrackInfo. A null TrackInfo still shows the item's title and
 * description, with artist, album and year blank.
 */
final class Audio540078TrackInfoResultCallback implements ResultCallback {
    final Audio540078 audio;
    final AudioItem item;

    Audio540078TrackInfoResultCallback(Audio540078 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.populateTrackInfo();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoView();
        audio.showDialog(2);
    }
}
