package com.wellevex.djhaninglagudayak;

/**
 * Shows track info from the looked-up TrackInfo. A null TrackInfo still shows the item's title and
 * description, with artist, album and year blank.
 */
final class Audio540078$17 implements ResultCallback {
    final Audio540078 audio;
    final AudioItem item;

    Audio540078$17(Audio540078 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackTitle = item.title;
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.populateTrackInfo();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoView();
        audio.showDialog(2);
    }
}
