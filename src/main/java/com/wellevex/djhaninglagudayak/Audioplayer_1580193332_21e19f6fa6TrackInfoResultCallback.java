/*
 * Swaps the track info progress dialog for the track info dialog once a TrackInfo request for one
 * AudioItem answers. Title and description always come from the item, while artist, album and year
 * come from the TrackInfo when one arrived.
 */
package com.wellevex.djhaninglagudayak;

/**
 * Receives the callback after requesting missing track info.
 */
final class Audioplayer_1580193332_21e19f6fa6TrackInfoResultCallback implements ResultCallback {
	final Audioplayer_1580193332_21e19f6fa6 activity;
	final AudioItem item;

	Audioplayer_1580193332_21e19f6fa6TrackInfoResultCallback(Audioplayer_1580193332_21e19f6fa6 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		// Remove the progress dialog
		activity.removeDialog(Audioplayer_1580193332_21e19f6fa6.DIALOG_TRACK_INFO_PROGRESS);

		activity.clearTrackInfo();

		// Assign track info to current track if available
		activity.trackTitle = item.title;
		// With no track info, artist, album and year become empty strings rather than null.
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackComment = "";
		activity.trackDescription = item.description;

		// setupTrackInfoView runs only after every track field below has been assigned, so it sees
		// this track's values and none left from a previous track.
		activity.setupTrackInfoView();

		// Set before the info dialog is shown. The comment is cleared in both branches.
		activity.trackInfoLoaded = true;

		// Show track info
		activity.updateTrackInfoDisplay();
		activity.showDialog(Audioplayer_1580193332_21e19f6fa6.DIALOG_TRACK_INFO);
	}
}
