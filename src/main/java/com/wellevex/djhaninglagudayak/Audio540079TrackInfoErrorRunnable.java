/*
 * Ends a failed track info request on the Audio540079 activity by closing the progress dialog and
 * showing a long toast with the unable_to_get_track_info message.
 */
package com.wellevex.djhaninglagudayak;

import android.widget.Toast;

final class Audio540079TrackInfoErrorRunnable implements Runnable {
  final Audio540079 activity;
  
  Audio540079TrackInfoErrorRunnable(Audio540079 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(Audio540079.DIALOG_TRACK_INFO_PROGRESS);
    // Only closes dialog 3 and shows a long toast; the info fields stay unchanged.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
