package com.wellevex.djhaninglagudayak;

import android.widget.Toast;

/**
 * Removes dialog 3 and then shows a long toast, using the activity as the context.
 */
final class Audio540072ErrorToast implements Runnable {

	private final Audio540072 activity;
	
	Audio540072ErrorToast(Audio540072 activity)
	{
		this.activity = activity;
	}
	// called if track information could not be retrieved
	@Override
	public final void run() {
        // dismiss progress dialog
        activity.removeDialog(Audio540072.DIALOG_TRACK_INFO_PROGRESS);

        // show error
        Toast.makeText(activity,
        		com.wellevex.djhaninglagudayak.R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    	}

}
