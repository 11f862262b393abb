package com.wellevex.djhaninglagudayak;

final class Audio540084$18
implements Runnable
{
    final Audio540084 activity;
    final AudioItem item;

    Audio540084$18(Audio540084 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fills the same fields as a null TrackInfo result, except access$5500 runs before the
        // fields are set, not after.
        this.activity.removeDialog(3);
        Audio540084.access$5300(this.activity);
        Audio540084.access$5500(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio540084.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
