package com.wellevex.djhaninglagudayak;

/**
 * Fills the activity's track fields from the loaded info, then shows dialog 2 after removing
 * dialog 3.
 */
final class Audio540072ResultCallback implements ResultCallback {
	private final Audio540072 activity;
	
	private final AudioItem item;
	
	Audio540072ResultCallback(Audio540072 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}


    // called when track description has been loaded
    @Override
    public final void onResult(final TrackInfo trackInfo) {
        // delete progress dialog
        activity.removeDialog(Audio540072.DIALOG_TRACK_INFO_PROGRESS);

        // drop the finished lookup
        activity.clearTrackInfo();

        // store track properties
        activity.trackTitle = item.title;
        // A null trackInfo still counts as available info, with the artist, album and description
        // left empty.
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackDescription = item.description;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackDescription = "";
        }
        activity.trackNotes = "";
        activity.trackUrl = item.uri;

        // update screen
        activity.setupTrackInfoView();

        // set flag
        activity.infoAvailable = true;

        // update display
        activity.updateTrackInfoDisplay();

        // show information dialog
        activity.showDialog(Audio540072.DIALOG_TRACK_INFO);
    }
	
}
