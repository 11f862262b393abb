package com.wellevex.djhaninglagudayak;

import android.widget.Toast;

/**
 * Just pop up a small "unable to get track info" message
 */
final class ToastRunnable implements Runnable {

	ToastRunnable(Audio540070 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the message, as the other track info callbacks do.
		owner.removeDialog(Audio540070.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	private final Audio540070 owner;
}
