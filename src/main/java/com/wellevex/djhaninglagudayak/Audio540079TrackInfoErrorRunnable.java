package com.wellevex.djhaninglagudayak;

import android.widget.Toast;

final class Audio540079TrackInfoErrorRunnable implements Runnable {
  final Audio540079 this$0;
  
  Audio540079TrackInfoErrorRunnable(Audio540079 activity) {
    this.this$0 = activity;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    // Only closes dialog 3 and shows a long toast; the info fields stay unchanged.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
