package com.wellevex.djhaninglagudayak;

import android.widget.Toast;

final class Audio540084TrackInfoErrorRunnable
implements Runnable
{
    final Audio540084 activity;

    Audio540084TrackInfoErrorRunnable(Audio540084 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
