/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread. It records each step's status in shared preferences and reports outcomes through local
 * broadcasts. A load reads a file through PlaylistLoader and keeps it only if it is recent enough,
 * storing it as the static current playlist. An expand builds a new playlist from four
 * string-array resources plus the current playlist's metadata, and can then save it. Expand and
 * save both read that static playlist, so they have input only after a load or setCurrentPlaylist.
 * Cancel intents act in onStartCommand on the calling thread, by setting flags that the worker
 * checks.
 */
package com.wellevex.djhaninglagudayak;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.wellevex.djhaninglagudayak.Playlist.PlaylistExpander;
import com.wellevex.djhaninglagudayak.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio540070_PlaylistManager extends IntentService {

	/**
	 * Prefixes the request actions and the broadcast actions; the extra keys below use a different
	 * prefix, so receivers must use these exact constants.
	 */
	private static final String PACKAGE_PREFIX = "com.wellevex.djhaninglagudayak.Audio540070.PlaylistManager.";
	
	private static final String PREFS_NAME = "com.wellevex.djhaninglagudayak.Audio540070.PlaylistManager";
	/**
	 * The status is stored as the enum constant's name string under this single key, and each
	 * setStatus call overwrites it.
	 */
	private static final String PREFS_KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.STATUS";

	private static final String EXTRA_FILES_RES_ID = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String ACTION_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

	/**
	 * Written by onStartCommand and read by the worker thread, hence volatile; once set it is
	 * never cleared for this service instance, so any later intent this instance handles also sees
	 * it.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistLoader loader;

	private volatile PlaylistExpander expander;
	
	/**
	 * broadcastError and the not-loaded broadcast send this field's current name as the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives a single service instance and can be read through getCurrentPlaylist;
     * a load or expand replaces it only on success.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

	public Audio540070_PlaylistManager() {
		super("Audio540070_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age; the 24-hour default in
	 * onHandleIntent applies only when this extra is absent.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio540070_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,(long)(0));
		return intent;
	}

	/**
	 * Returns null unless the loader finished without cancel or failure and the file is new
	 * enough. For example, with a max age of 3,600,000 and a timestamp two hours old, the age is
	 * 7,200,000, so the status becomes STALE and null is returned. A timestamp in the future gives
	 * a negative age and is also STALE. A cancelled load that did not fail leaves the status
	 * unchanged.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {

		Playlist playlist = null;

		loader = new PlaylistLoader();

		if (loader != null) {

			try {
				// Captured before load so the time spent reading is not counted in the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = now - loader.timestamp;
					if(maxAgeMillis <= 0 || 
							(ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						playlist = loader.createPlaylist(this);
					    setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the load here, before onHandleIntent checks for
                        // cancellation and sends its broadcast.
                        AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
                e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

    /**
     * Gives UNKNOWN when nothing has been stored yet; Enum.valueOf throws if the stored string is
     * not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * An empty or null filename or a null playlist ends in ERROR_SAVING plus an error broadcast
	 * carrying that status; otherwise the status moves from SAVING to SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

        setStatus(PlaylistStatus.SAVING);

		loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the in-memory field and the preference together, so readStatus in other components
	 * sees the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREFS_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, blocking the worker thread until the status is
				// stored, so the next readStatus observes it.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is always present; filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}

		broadcastManager.sendBroadcast(intent);
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here and in isSaving, so during an expand both checks return true.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    @Override
    public void onCreate() {
            super.onCreate();
            broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// A running or pending loader is left alone while the status is SAVING, so destroying the
		// service does not cancel a save in progress.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isRunning() || loader.isPending())) {
	        loader.cancelMode = PlaylistLoader.CancelMode.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the limit is 24*60*60*1000 = 86,400,000 ms, one day.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Cancellation is checked before the result, so even a loaded playlist is reported
				// as CANCELLED_LOADING and does not become current.
				if (cancelled || (loader != null && loader.isCancelled()) 
							  || (expander != null && expander.isCancelled())) {
		            setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {

					if (playlist != null) {
						Intent bintent = new Intent();
						bintent.setAction(ACTION_PLAYLIST_LOADED);
						bintent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;

						bintent.putExtra(EXTRA_FILENAME, filename);
						bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(bintent);
					}
				} else {
					// The status extra gives the reason, such as STALE, NOT_FOUND or
					// ERROR_LOADING, as set by loadPlaylist.
					Intent bintent = new Intent();
					bintent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					bintent.addCategory(Intent.CATEGORY_DEFAULT);

					bintent.putExtra(EXTRA_STATUS, status.name());
					bintent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(bintent);
				}
			} else {
                setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist basePlaylist = currentPlaylist;

			if (basePlaylist != null) {
				String id = basePlaylist.id;
				// Each id defaults to 0; Resources.getStringArray throws for an id it cannot find,
				// so callers must supply all four.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so save can be true; savePlaylist then reports
				// ERROR_SAVING.
				boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist expandedPlaylist = null;

				if (cancelled) {
				    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
				} else if (basePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expanded playlist keeps the base playlist's id and name and copies
						// its description, author, image and website.
						expander = new PlaylistExpander(basePlaylist.id, basePlaylist.name);
						if(expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = basePlaylist.description;
							expander.author = basePlaylist.author;
							expander.image = basePlaylist.image;
							expander.website = basePlaylist.website;
							
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked after expand returns, because onStartCommand can cancel the expander
				// while it runs.
				if(expander != null && expander.isCancelled()) {
				    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (expandedPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the base playlist before currentPlaylist is replaced by
                    // the expanded one.
                    AudioService.onPlaylistExpanded(basePlaylist);

					if (expandedPlaylist != null) {
						Intent bintent = new Intent();
						bintent.setAction(ACTION_PLAYLIST_EXPANDED);
						bintent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expandedPlaylist;

						bintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						broadcastManager.sendBroadcast(bintent);
					}

					// Saving runs after the expanded broadcast, so listeners first see EXPANDED
					// and later SAVED or an error.
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else if (!cancelled) {
				    setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again or replaces it with ERROR_SAVING when its inputs are
			// missing.
			setStatus(PlaylistStatus.SAVING);

            savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// If we've been asked to cancel this operation, shut down cleanly.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Set before the intent is queued, so a worker busy with an earlier request sees it at
			// its next check.
			cancelled = true;
			if (loader != null) {
		        loader.cancelMode = PlaylistLoader.CancelMode.CANCELLED;
			}
			if (expander != null) { 
				expander.cancel();
			}
			// Stopping leads to onDestroy, which again cancels any loader or expander that is
			// still running.
			stopSelf();
		}

		// The cancel intent is still queued by the superclass; onHandleIntent takes no action for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
