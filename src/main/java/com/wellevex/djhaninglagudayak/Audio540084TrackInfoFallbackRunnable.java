/*
 * Shows the Audio540084 track info dialog, id 2, from the AudioItem alone when no details are
 * available: title and description come from the item, and every other field is blanked.
 */
package com.wellevex.djhaninglagudayak;

final class Audio540084TrackInfoFallbackRunnable
implements Runnable
{
    final Audio540084 activity;
    final AudioItem item;

    Audio540084TrackInfoFallbackRunnable(Audio540084 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fills the same fields as a null TrackInfo result, except updateTrackInfoDisplay runs before the
        // fields are set, not after.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.updateTrackInfoDisplay();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        // The description is taken from the item rather than blanked, so it still shows without
        // fetched details.
        this.activity.trackInfoDescription = this.item.description;
        this.activity.setupTrackInfoView();
        // The flag is already true when showDialog(2) opens the dialog.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
