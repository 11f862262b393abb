package com.wellevex.djhaninglagudayak;

/**
 * Shows the item's name and URL with all other track fields empty. The finished lookup is
 * dropped first.
 */
final class Audio540072UpdateTask implements Runnable {
	
	private final Audio540072 activity;
	
	private final AudioItem item;
	
	Audio540072UpdateTask(Audio540072 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.item = audioItem;
	}
		// called when track description could not be loaded
	@Override
	public final void run() {
        // delete progress dialog
        activity.removeDialog(Audio540072.DIALOG_TRACK_INFO_PROGRESS);

        // drop the finished lookup
        activity.clearTrackInfo();

        // update display
        activity.updateTrackInfoDisplay();

        // store audio item name and URL
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackDescription = "";
        activity.trackNotes = "";
        activity.trackUrl = item.uri;

        // update screen
        activity.setupTrackInfoView();

        // set flag
        activity.infoAvailable = true;

        // show information dialog
        activity.showDialog(Audio540072.DIALOG_TRACK_INFO);
	}

}
