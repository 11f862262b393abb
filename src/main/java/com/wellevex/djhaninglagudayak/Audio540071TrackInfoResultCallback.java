/*
 * ResultCallback for Audio540071 that turns a tag lookup into the track info dialog. It closes the
 * progress dialog (id 3) and resets the pending lookup. It takes title and description from the
 * item and artist, album and year from the result, then prepares and shows dialog 2.
 */
package com.wellevex.djhaninglagudayak;

final class Audio540071TrackInfoResultCallback implements ResultCallback {

    final Audio540071 activity;
    final AudioItem audioItem;

    Audio540071TrackInfoResultCallback(Audio540071 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

	  @Override
	  public final void onResult(TrackInfo trackInfo) {
	        // Dialog 3 is removed before dialog 2 is shown with the result.
	        this.activity.removeDialog(3);
	        Audio540071.clearTrackInfo(this.activity);
	        this.activity.trackInfoTitle = this.audioItem.title;
	        // A null result leaves artist, album and year as empty strings instead of nulls.
	        if (trackInfo != null) {
	            this.activity.trackInfoArtist = trackInfo.artist;
	            this.activity.trackInfoAlbum = trackInfo.album;
	            this.activity.trackInfoYear = trackInfo.year;
	        } else {
	            this.activity.trackInfoArtist = "";
	            this.activity.trackInfoAlbum = "";
	            this.activity.trackInfoYear = "";
	        }
	        // The shoutcast field is always cleared for this kind of item.
	        this.activity.trackInfoShoutcast = "";
	        this.activity.trackInfoDescription = this.audioItem.description;
	        // All fields are set before prepareTrackInfo and the view refresh, so both see the new
	        // values.
	        Audio540071.prepareTrackInfo(this.activity);
	        // Here the views are refreshed after the flag is raised. The fallback runnable
	        // refreshes them before the fields are even filled.
	        this.activity.showingTrackInfo = true;
	        Audio540071.refreshTrackInfoViews(this.activity);
	        this.activity.showDialog(2);
	    }
}
