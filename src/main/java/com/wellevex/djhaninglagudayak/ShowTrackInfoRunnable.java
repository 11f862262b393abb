/*
 * Two Runnables show the track info dialog for an item without fetched metadata. Each closes the
 * progress dialog, clears the owner's track info, fills in only the item's title and description
 * with the remaining fields blank, and then opens the info dialog.
 */
package com.wellevex.djhaninglagudayak;

/**
 * Shows the track info dialog with only the item's own title and
 * description.
 */
final class ShowTrackInfoRunnable implements Runnable {

	ShowTrackInfoRunnable(Audio540070 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio540070.GETTING_TRACK_INFO_DIALOG);
		owner.clearTrackInfo();
		// This runs right after clearing, before the new title and description are assigned below.
		owner.updateTrackInfoDisplay();
		owner.trackInfoTitle = item.title;
		// Blank strings rather than nulls are assigned, so every field holds a value when the view
		// is set up.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setupTrackInfoView();
		// The flag is raised before showDialog, so code reached from showing the dialog sees it as
		// true.
		owner.showingTrackInfo = true;

		owner.showDialog(Audio540070.SHOW_TRACK_INFO_DIALOG);
	}

	private final Audio540070 owner;
	private final AudioItem item;

}

final class Audio540085ShowTrackInfoRunnable implements Runnable {


    Audio540085ShowTrackInfoRunnable(Audio540085 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {

        // Same steps as above, run against Audio540085 with numeric dialog ids.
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

    private final Audio540085 owner;
    private final AudioItem item;
}
