/*
 * Two callbacks turn a track info query result into the info dialog. Each closes the progress
 * dialog, clears the owner's track info and sets the title and description from the item. Artist,
 * album and year come from the result when there is one and are blank otherwise, and the Shoutcast
 * field is always blank. Then each builds the view, raises showingTrackInfo, refreshes the display
 * and opens the info dialog, so a missing result still ends with the dialog shown.
 */
package com.wellevex.djhaninglagudayak;

/**
 * Fills in the track info of the activity from the query result, or with
 * empty values when there is none, and shows the track info dialog.
 */
final class TrackInfoResultCallback implements ResultCallback {

	TrackInfoResultCallback(Audio540070 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo ti) {
		owner.removeDialog(Audio540070.GETTING_TRACK_INFO_DIALOG);
		owner.clearTrackInfo();

		// Update the local state
		owner.trackInfoTitle = item.title;
		// A null result means no metadata was found; it is treated like empty metadata, not as an
		// error.
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setupTrackInfoView();
		owner.showingTrackInfo = true;
		// The display refresh comes after all fields are filled, so it shows the new values rather
		// than the cleared ones.
		owner.updateTrackInfoDisplay();
		owner.showDialog(Audio540070.SHOW_TRACK_INFO_DIALOG);
	}

	private final Audio540070 owner;
	private final AudioItem item;

}

/**
 * Same flow for an Audio540087 owner, using numeric dialog ids.
 */
final class Audio540087TrackInfoResultCallback implements ResultCallback {
    final Audio540087 owner;
    final AudioItem item;


    @SuppressWarnings("unused")
	Audio540087TrackInfoResultCallback(Audio540087 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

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
