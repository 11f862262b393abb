/*
 * Runnable for Audio540069 that ends a failed track info lookup: the progress dialog is removed
 * and a long toast says the info could not be fetched.
 */
package com.wellevex.djhaninglagudayak;

import android.widget.Toast;

class Audio540069TrackInfoErrorRunnable implements Runnable {
    final Audio540069 outer;

    Audio540069TrackInfoErrorRunnable(Audio540069 outer) {
        this.outer = outer;
    }

    /**
     * Failure path: closes dialog 3 and shows a long toast.
     */
    public final void run() {
        this.outer.removeDialog(Audio540069.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
