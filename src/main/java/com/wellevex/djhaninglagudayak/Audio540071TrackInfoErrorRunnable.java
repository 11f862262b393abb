/*
 * Runnable for Audio540071 that ends a failed lookup: it removes the progress dialog (id 3) and
 * shows a long toast saying track info could not be fetched.
 */
package com.wellevex.djhaninglagudayak;

import android.widget.Toast;

final class Audio540071TrackInfoErrorRunnable implements Runnable {

    final Audio540071 activity;

    Audio540071TrackInfoErrorRunnable(Audio540071 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
