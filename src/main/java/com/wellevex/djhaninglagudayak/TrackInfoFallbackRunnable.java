/*
 * Runs on the Audio540087 owner: removes dialog 3, clears and refreshes track info, then fills it
 * with only the item's title and description, blanking the other fields, and shows dialog 2.
 */
package com.wellevex.djhaninglagudayak;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio540087 owner;
    final AudioItem item;


    @SuppressWarnings("unused")
	TrackInfoFallbackRunnable(Audio540087 owner, AudioItem item) {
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
}
