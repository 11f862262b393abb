package com.wellevex.djhaninglagudayak;

import android.widget.Toast;

final class Audio540078TrackInfoErrorRunnable implements Runnable {
    final Audio540078 audio;

    Audio540078TrackInfoErrorRunnable(Audio540078 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Closes dialog 3 and shows the lookup failure instead of track info.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
