/*
 * Fills the Audio540084 activity's track info fields from one AudioItem and its TrackInfo result,
 * then swaps the progress dialog, id 3, for the track info dialog, id 2. Artist, album and year
 * come from the result; title and description come from the item.
 */
package com.wellevex.djhaninglagudayak;

final class Audio540084TrackInfoResultCallback implements ResultCallback
{
        final Audio540084 activity;
        final AudioItem item;

        Audio540084TrackInfoResultCallback(Audio540084 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfo trackInfo)
        {
            // Each field is filled from the item, and from trackInfo when present, before
            // showDialog(2), with showingTrackInfo set first.
            this.activity.removeDialog(3);
            // clearTrackInfo runs first, and every field after it is then written explicitly.
            this.activity.clearTrackInfo();
            this.activity.trackInfoTitle = this.item.title;
            if (trackInfo != null)
            {
                this.activity.trackInfoArtist = trackInfo.artist;
                this.activity.trackInfoAlbum = trackInfo.album;
                this.activity.trackInfoYear = trackInfo.year;
            }
            else
            {
                // A null result blanks artist, album and year instead of keeping values from an
                // earlier track.
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            // Cleared on every result.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.setupTrackInfoView();
            this.activity.showingTrackInfo = true;
            // The display is refreshed only after every field and showingTrackInfo are set; the
            // fallback runnable calls it before filling the fields.
            this.activity.updateTrackInfoDisplay();
            this.activity.showDialog(2);
        }
}
