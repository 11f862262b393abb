/*
 * Runs on the Audio540087 owner: removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.wellevex.djhaninglagudayak;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Audio540087 owner;


    @SuppressWarnings("unused")
	UnableToGetInfoRunnable(Audio540087 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
