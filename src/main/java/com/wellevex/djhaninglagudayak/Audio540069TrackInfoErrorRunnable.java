package com.wellevex.djhaninglagudayak;

import android.widget.Toast;

class Audio540069TrackInfoErrorRunnable implements Runnable {
    final Audio540069 outer;

    Audio540069TrackInfoErrorRunnable(Audio540069 outer) {
        this.outer = outer;
    }

    /**
     * Failure path: closes dialog 3 and shows a toast with duration 1, Toast.LENGTH_LONG.
     */
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
