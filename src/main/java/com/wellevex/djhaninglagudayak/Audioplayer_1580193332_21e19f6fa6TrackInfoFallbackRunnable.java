/*
 * Shows the track info dialog using only what the AudioItem carries. It drops the progress dialog
 * and clears the activity's track fields, then fills title and description from the item and sets
 * the rest to empty strings. It marks the info as loaded before the dialog opens.
 */
package com.wellevex.djhaninglagudayak;

final class Audioplayer_1580193332_21e19f6fa6TrackInfoFallbackRunnable implements Runnable {
	final Audioplayer_1580193332_21e19f6fa6 activity;
	final AudioItem item;

	Audioplayer_1580193332_21e19f6fa6TrackInfoFallbackRunnable(Audioplayer_1580193332_21e19f6fa6 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Same outcome as the track info callback without info: dialog 3 is removed, only the item's
	 * title and description are kept, and dialog 2 is shown.
	 */
	@Override
	public final void run() {
		activity.removeDialog(Audioplayer_1580193332_21e19f6fa6.DIALOG_TRACK_INFO_PROGRESS);
		activity.clearTrackInfo();
		activity.updateTrackInfoDisplay();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackComment = "";
		activity.trackDescription = item.description;
		activity.setupTrackInfoView();
		activity.trackInfoLoaded = true;
		activity.showDialog(Audioplayer_1580193332_21e19f6fa6.DIALOG_TRACK_INFO);
	}
}
