package com.wellevex.djhaninglagudayak;

import android.widget.Toast;

final class Audio540077TrackInfoErrorRunnable implements Runnable {
    final Audio540077 owner;

    Audio540077TrackInfoErrorRunnable(Audio540077 var_audio) {
        owner = var_audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The 1 here is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
