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
        // The 1 here is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
