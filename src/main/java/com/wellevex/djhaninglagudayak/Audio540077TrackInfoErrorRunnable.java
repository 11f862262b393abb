/*
 * Runnable that ends a failed track info lookup on an Audio540077 screen: it removes the progress
 * dialog with id 3 and reports the failure in a long toast.
 */
package com.wellevex.djhaninglagudayak;

import android.widget.Toast;

final class Audio540077TrackInfoErrorRunnable implements Runnable {
    final Audio540077 activity;

    Audio540077TrackInfoErrorRunnable(Audio540077 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
