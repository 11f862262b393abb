/*
 * Runs against the player activity when track info cannot be fetched. It dismisses the progress
 * dialog, then tells the user with a long toast that uses the activity as its context.
 */
package com.wellevex.djhaninglagudayak;

import android.widget.Toast;

final class Audioplayer_1580193332_21e19f6fa6TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1580193332_21e19f6fa6 activity;

	Audioplayer_1580193332_21e19f6fa6TrackInfoErrorRunnable(Audioplayer_1580193332_21e19f6fa6 activity) {
		super();
		this.activity = activity;
	}

	/**
	 * Failure path: closes dialog 3 and shows a long toast using the activity as context.
	 */
	@Override
	public final void run() {
		// Hide loading popup
		activity.removeDialog(Audioplayer_1580193332_21e19f6fa6.DIALOG_TRACK_INFO_PROGRESS);
		// Inform the user
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
