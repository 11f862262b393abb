package com.wellevex.djhaninglagudayak;

final class Audio540077TrackInfoFallbackRunnable implements Runnable {
    final Audio540077 owner;
    final AudioItem item;

    Audio540077TrackInfoFallbackRunnable(Audio540077 var_audio, AudioItem var_item) {
        owner = var_audio;
        item = var_item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        // Here the display is refreshed before the fields are filled and before showingTrackInfo
        // is set.
        owner.updateTrackInfoDisplay();
        owner.trackInfoTitle = item.title;
        // All lookup fields stay blank; only the title and description come from the item.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.populateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
