/*
 * Runnable that opens track info for an Audio540077 item when no lookup result is available. It
 * removes progress dialog 3, clears the pending lookup state, copies only the item's title and
 * description into the screen's track info fields, fills the views, marks the info as showing and
 * opens dialog 2.
 */
package com.wellevex.djhaninglagudayak;

final class Audio540077TrackInfoFallbackRunnable implements Runnable {
    final Audio540077 activity;
    final AudioItem item;

    Audio540077TrackInfoFallbackRunnable(Audio540077 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoState();
        // Here the display is refreshed before the fields are filled and before showingTrackInfo
        // is set.
        activity.updateTrackInfoDisplay();
        activity.trackInfoTitle = item.title;
        // All lookup fields stay blank; only the title and description come from the item.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.populateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
