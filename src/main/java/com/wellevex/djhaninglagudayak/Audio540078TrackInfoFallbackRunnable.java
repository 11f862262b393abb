package com.wellevex.djhaninglagudayak;

/**
 * Shows only the item's own title and description; every looked-up field is blank. Here the view
 * is refreshed before populateTrackInfo runs.
 */
final class Audio540078TrackInfoFallbackRunnable implements Runnable {
    final Audio540078 audio;
    final AudioItem item;

    Audio540078TrackInfoFallbackRunnable(Audio540078 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.refreshTrackInfoView();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.populateTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
