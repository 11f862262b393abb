package com.wellevex.djhaninglagudayak;

final class Audioplayer_1580193332_21e19f6fa6TrackInfoFallbackRunnable implements Runnable {
	final Audioplayer_1580193332_21e19f6fa6 anonymousClass2;
	final AudioItem item;

	Audioplayer_1580193332_21e19f6fa6TrackInfoFallbackRunnable(Audioplayer_1580193332_21e19f6fa6 activity, AudioItem meta) {
		super();
		this.anonymousClass2 = activity;
		this.item = meta;
	}

	/**
	 * Same outcome as the track info callback without info: dialog 3 is removed, only the item's
	 * title and description are kept, and dialog 2 is shown.
	 */
	@Override
	public final void run() {
		anonymousClass2.removeDialog(3);
		anonymousClass2.clearTrackInfo();
		anonymousClass2.updateTrackInfoDisplay();
		anonymousClass2.trackTitle = item.title;
		anonymousClass2.trackArtist = "";
		anonymousClass2.trackAlbum = "";
		anonymousClass2.trackYear = "";
		anonymousClass2.trackComment = "";
		anonymousClass2.trackDescription = item.description;
		anonymousClass2.setupTrackInfoView();
		anonymousClass2.trackInfoLoaded = true;
		anonymousClass2.showDialog(2);
	}
}
