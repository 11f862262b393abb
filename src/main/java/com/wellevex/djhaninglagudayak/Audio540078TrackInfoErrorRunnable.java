/*
 * Runnable posted when a track info lookup for an Audio540078 screen cannot go ahead; it removes
 * the progress dialog by its named constant and reports the failure in a long toast.
 */
package com.wellevex.djhaninglagudayak;

import android.widget.Toast;

final class Audio540078TrackInfoErrorRunnable implements Runnable {
    final Audio540078 activity;

    Audio540078TrackInfoErrorRunnable(Audio540078 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio540078.DIALOG_GETTING_TRACK_INFO);
        // Closes dialog 3 and shows the lookup failure instead of track info.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
