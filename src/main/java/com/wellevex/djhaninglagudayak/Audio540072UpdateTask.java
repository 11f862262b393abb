package com.wellevex.djhaninglagudayak;

/**
 * Shows the item's name and URL with all other track fields empty. Any running update task is
 * cancelled before a new one is started.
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
        activity.removeDialog(3);

        // cancel any already running update task
        activity.cancelCurrentUpdateTask();

        // start updating display
        activity.startUpdateTask();

        // store audio item name and URL
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackDescription = "";
        activity.trackNotes = "";
        activity.trackUrl = item.uri;

        // update screen
        activity.setTrackInfoOnScreen();

        // set flag
        activity.infoAvailable = true;

        // show information dialog
        activity.showDialog(2);
	}

}
