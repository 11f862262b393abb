package com.wellevex.djhaninglagudayak;

/**
 * Anonymous class to receive a callback after requesting missing track info.
 */
final class Audioplayer_1580193332_21e19f6fa6TrackInfoResultCallback implements ResultCallback {
	final Audioplayer_1580193332_21e19f6fa6 anonymousClass2;
	final AudioItem item;

	Audioplayer_1580193332_21e19f6fa6TrackInfoResultCallback(Audioplayer_1580193332_21e19f6fa6 activity, AudioItem item) {
		super();
		this.anonymousClass2 = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		// Remove the progress dialog
		anonymousClass2.removeDialog(3);

		anonymousClass2.clearTrackInfo();

		// Assign track info to current track if available
		anonymousClass2.trackTitle = item.title;
		// With no track info, artist, album and year become empty strings rather than null.
		if (trackInfo != null) {
			anonymousClass2.trackArtist = trackInfo.artist;
			anonymousClass2.trackAlbum = trackInfo.album;
			anonymousClass2.trackYear = trackInfo.year;
		} else {
			anonymousClass2.trackArtist = "";
			anonymousClass2.trackAlbum = "";
			anonymousClass2.trackYear = "";
		}
		anonymousClass2.trackComment = "";
		anonymousClass2.trackDescription = item.description;

		anonymousClass2.setupTrackInfoView();

		// Set before the info dialog is shown. The comment is cleared in both branches.
		anonymousClass2.trackInfoLoaded = true;

		// Show track info
		anonymousClass2.updateTrackInfoDisplay();
		anonymousClass2.showDialog(2);
	}
}
