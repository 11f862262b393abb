package com.wellevex.djhaninglagudayak;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist one intent at a time on its
 * worker thread, and persists its status so other components can read it with readStatus.
 */
public class Audio540071_PlaylistManager extends IntentService {
	// actions
	private static final String ACTION_LOAD = "com.wellevex.djhaninglagudayak.Audio540071.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.wellevex.djhaninglagudayak.Audio540071.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.wellevex.djhaninglagudayak.Audio540071.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.wellevex.djhaninglagudayak.Audio540071.PlaylistManager.action.CANCEL";

    // broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "com.wellevex.djhaninglagudayak.Audio540071.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.wellevex.djhaninglagudayak.Audio540071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.wellevex.djhaninglagudayak.Audio540071.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.wellevex.djhaninglagudayak.Audio540071.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.wellevex.djhaninglagudayak.Audio540071.PlaylistManager.broadcast.ERROR";
    
    // extras
    static final String EXTRA_FILENAME = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILENAME";
    /**
     * Long extra. A value of 0 or less accepts a playlist of any age. When the extra is absent,
     * DEFAULT_MAX_PLAYLIST_AGE_MILLISECS applies: 24 * 60 * 60 * 1000 = 86400000.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * These four extras must each name a string-array resource, because the expand branch passes
     * them straight to getStringArray.
     */
    static final String EXTRA_FILES_RES_ID = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when EXTRA_FILENAME is not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // default maximum playlist age (one day)
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    // SharedPreferences
    private static final String PREF_FILE_NAME = "com.wellevex.djhaninglagudayak.Audio540071.PlaylistManager";
    /**
     * Key under which setStatus stores the enum constant's name in PREF_FILE_NAME.
     */
    private static final String PREF_NAME_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance and is shared with every caller of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager = null;
	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by a CANCEL intent and never reset, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Matches the ACTION_ and BROADCAST_ names. The EXTRA_ names use a different prefix without
	 * "Audio540071.", so they do not start with this string.
	 */
	public static String getPackagePrefix() {
		return "com.wellevex.djhaninglagudayak.Audio540071.PlaylistManager.";
	}

    /**
     * The max age is set to 0, which makes loadPlaylist accept the file however old its timestamp
     * is.
     */
    static Intent createLoadIntent(Context packageContext,
            String filename) {
        // create an intent to load a playlist
        final Intent loadIntent = new Intent(
                ACTION_LOAD,
                null, packageContext,
                Audio540071_PlaylistManager.class);

        // add extras
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        // return to caller
        return loadIntent;
    }

	/**
	 * The name is given to the IntentService worker thread.
	 */
	public Audio540071_PlaylistManager() {
		super("Audio540071_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A running save is left to finish. Loading and expansion are cancelled.
		if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
            }
        }

        // stop playlist expansion if necessary
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
		super.onDestroy();
	}

	/**
	 * Every branch calls setStatus before broadcastError, because broadcastError sends the current
	 * status as EXTRA_STATUS.
	 */
	@Override
	protected void onHandleIntent(@SuppressWarnings("unused")
	Intent intent) {
		// return if no intent specified
        if (intent == null) {
            return;
        }

        // get the intent action
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // set the status
            setStatus(PlaylistStatus.LOADING);

            // get the filename
            final String filename = intent
                    .getStringExtra(EXTRA_FILENAME);

            // get the max age
            final long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
            
            // make sure filename is valid
            if (filename == null || "".equals(filename)) {
                // set status
                setStatus(PlaylistStatus.ERROR_LOADING);

                // broadcast error
                broadcastError(filename, null);
                return;
            }

            // load playlist
            final Playlist loadedPlaylist = loadPlaylist(filename,
                    maxAgeMillis);

            // exit if cancelled
            if (cancelled) {
                // set status
                setStatus(PlaylistStatus.CANCELLED_LOADING);

                // broadcast error
                broadcastError(filename, null);
                return;
            }

            // exit if playlist is cancelling
            if (loader != null) {
                // Cancellation is checked only after loadPlaylist returns. A playlist loaded
                // before the cancel arrived is dropped and never stored.
                if (loader.isCancelled()) {
                    // set status
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    // broadcast error
                    broadcastError(filename, null);
                    return;
                }
            }

            // exit if playlist is cancelling
            if (expander != null) {
                // The expander field can be left over from an earlier expand in this instance. If
                // it was cancelled, this load is reported as cancelled too.
                if (expander.isCancelled()) {
                    // set status
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    // broadcast error
                    broadcastError(filename, null);
                    return;
                }
            }

            // if loaded successfully, inform receivers of successful load
            if (loadedPlaylist != null) {
                // create intent
                final Intent broadcastIntent = new Intent();
                // The playlist is stored before the broadcast goes out, so receivers that call
                // getCurrentPlaylist see it.
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                // keep loaded playlist for later
                setCurrentPlaylist(loadedPlaylist);

                // set extras
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(
                        EXTRA_PLAYLIST_ID,
                        loadedPlaylist.id);

                // broadcast event
                localBroadcastManager.sendBroadcast(broadcastIntent);
            } else {
                // create intent
                final Intent broadcastIntent = new Intent();
                // EXTRA_STATUS here is STALE, NOT_FOUND or ERROR_LOADING, also when the loader
                // reports hasFailed without throwing.
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                // set extras
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                // broadcast event
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // announce state
            setStatus(PlaylistStatus.EXPANDING);

            // get current playlist (to be expanded)
            final Playlist beforePlaylist = getCurrentPlaylist();

            // nothing to expand
            if (beforePlaylist == null) {
                // announce state
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                // broadcast error
                broadcastError(null, null);
                return;
            }

            // Kept so that every error broadcast below can name the source playlist.
            final String beforePlaylistId = beforePlaylist.id;

            // get resource IDs for correcponding track data arrays
            final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            // A missing extra reads as 0, and getStringArray(0) throws
            // Resources.NotFoundException.
            final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);

            // get name of playlist file to save too
            final String afterFilename = intent.getStringExtra(EXTRA_FILENAME);

            // determine whether or not to save playlist after loading
            final boolean saveAfterExpanding = !"".equals(afterFilename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // expand playlist
            Playlist afterPlaylist = null;
            // A cancel received before expansion starts skips building the expander.
            if (cancelled) {
                // announce state
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                // broadcast error
                broadcastError(null, beforePlaylistId);
            } else if (beforePlaylist != null) {
                // get resources
                final Resources resources = getResources();
                // The expander is kept in a field so onStartCommand and onDestroy can cancel it
                // while expand runs.
                if (resources != null) {
                    // create a playlist expander
                    expander = new Playlist.PlaylistExpander(beforePlaylist.id, beforePlaylist.name);

                    if (expander != null) {
                        // get track data
                        final String[] files = resources
                                .getStringArray(filesId);
                        final String[] titles = resources
                                .getStringArray(titlesId);
                        final String[] descriptions = resources
                                .getStringArray(descriptionsId);
                        final String[] trackTypes = resources
                                .getStringArray(trackTypesId);

                        // copy the playlist's metadata to the expander
                        expander.description=beforePlaylist.description;
                        expander.author=beforePlaylist.author;
                        expander.image=beforePlaylist.image;
                        expander.website=beforePlaylist.website;
                        
                        // expand the playlist
                        afterPlaylist = expander.expand(files, titles, descriptions,
                                trackTypes).build();
                    }
                }
            }

            // exit if cancelled
            if (expander != null) {
                // This is checked after build returns, so a cancel during expansion discards
                // afterPlaylist.
                if (expander.isCancelled()) {
                    // announce state
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    // broadcast error
                    broadcastError(null, beforePlaylistId);
                    return;
                }
            }

            // expand successful
            if (afterPlaylist != null) {
                // announce state
                setStatus(PlaylistStatus.EXPANDED);

                // notify the audio service
                AudioService.onPlaylistExpanded(beforePlaylist);

                if (afterPlaylist != null) {
                    // create intent
                    final Intent broadcastIntent = new Intent();
                    // The current playlist is replaced before the broadcast, as in the load
                    // branch.
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                    // keep expanded playlist for later
                    setCurrentPlaylist(afterPlaylist);

                    // set extras
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, afterPlaylist.id);

                    // broadcast event
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }

                // save the playlist
                if (saveAfterExpanding) {
                    // afterFilename is non-empty here but may be null. In that case savePlaylist
                    // sets ERROR_SAVING and broadcasts an error.
                    savePlaylist(afterPlaylist, afterFilename);
                }
            } else if (!cancelled) {
                // announce state
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                // broadcast error
                broadcastError(null, beforePlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // announce state
            setStatus(PlaylistStatus.SAVING);

            // get current playlist (to be saved)
            final Playlist playlist = getCurrentPlaylist();

            // get name of playlist file to save too
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // save the playlist
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
	}

    /**
     * Runs on the main thread before the intent is queued. A CANCEL therefore takes effect at once
     * instead of waiting behind queued work. It is still queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        if (intent != null) {
            // get the action
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // cancel loading and expanding playlist
                cancelled = true;

                // stop playlist loading if necessary
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }

                // stop playlist expansion if necessary
                if (expander != null) {
                    expander.cancel();
                }

                // stop service
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Returns null when the file is missing, stale, failed, cancelled or unreadable. Only
	 * NOT_FOUND, STALE and ERROR_LOADING (also for a failed read) are set here; a cancel leaves
	 * the status at LOADING.
	 */
	private Playlist loadPlaylist(final String filename,
            final long maxAgeMillis) {
        // create a playlist loader
        Playlist loadedPlaylist = null;
        // This replaces any earlier loader, so a later CANCEL targets this one.
        loader = new Playlist.PlaylistLoader();

        // load playlist
        if (loader != null) {
            // nowMillis is taken before the load, so time spent reading the file does not count
            // toward the age.
            try {
                // record current time
                final long nowMillis = System.currentTimeMillis();

                // attempt to load playlist
                loader.load(this, filename);

                // does the playlist need to be loaded?
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // calculate the playlist age in milliseconds
                    final long ageMillis = nowMillis - loader.timestamp;

                    // still fresh?
                    if (maxAgeMillis <= 0 || ageMillis >= 0
                            && ageMillis <= maxAgeMillis) {
                        // A negative age (timestamp after now) is stale. Example: with maxAge
                        // 86400000 and a timestamp two hours old, the age is 7200000, so the
                        // playlist is fresh.
                        loadedPlaylist = loader.createPlaylist(this);

                        // set status
                        setStatus(PlaylistStatus.FRESH);

                        // send playlist to service
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        // set status
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // set status
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                // This covers IO failures other than a missing file, which is caught above.
                e.printStackTrace();

                // set status
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }
	
	/**
	 * Sets ERROR_SAVING for a null playlist or a null or empty filename. On success it broadcasts
	 * BROADCAST_PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// return if playlist or filename is empty
        if (playlist == null || filename == null || "".equals(filename)) {
            // set status
            setStatus(PlaylistStatus.ERROR_SAVING);

            // broadcast error
            broadcastError(filename, null);
            return;
        }

        // announce state
        setStatus(PlaylistStatus.SAVING);

        // initialize playlist loader
        loader = new Playlist.PlaylistLoader(playlist);

        // exit if loader failed to initialize
        if (loader == null) {
            return;
        }

        // save the playlist
        try {
            // The status is SAVING during this call, so onDestroy does not cancel this loader.
            loader.save(this, filename);

            // set status
            setStatus(PlaylistStatus.SAVED);

            // broadcast confirmation that playlist has been saved
            broadcastPlaylistSaved(filename);
        } catch (final IOException e) {
            e.printStackTrace();

            // set status
            setStatus(PlaylistStatus.ERROR_SAVING);

            // broadcast error
            broadcastError(filename, null);
        }
	}
	
	/**
	 * This is persisted as well as kept in the field, so readStatus reflects it from any context.
	 */
	private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_NAME_STATUS, status);
    }
	
	private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

        // set extras
        intent.putExtra(EXTRA_FILENAME, filename);

        // broadcast event
        localBroadcastManager.sendBroadcast(intent);
    }
	
	/**
	 * commit writes synchronously. That is acceptable because it runs on the worker thread, and it
	 * means the value is on disk before the next step.
	 */
	private void writeStatus(final String preferenceName,
            final PlaylistStatus status) {
        // get the preferences
        final SharedPreferences sharedPreferences = getSharedPreferences(
                PREF_FILE_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            // update preferences
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // put the preference
                editor.putString(preferenceName, status.name());

                // save preference
                editor.commit();
            }
        }
    }
	
	/**
	 * The filename and playlist id extras are omitted when null, so receivers must treat both as
	 * optional.
	 */
	private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

        // set extras
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // broadcast event
        localBroadcastManager.sendBroadcast(intent);
    }
	
	static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
	
	/**
	 * Returns UNKNOWN when no status was ever written. valueOf throws IllegalArgumentException if
	 * the stored name is not a current PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // default is unknown status
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // get value from the preferences
        final SharedPreferences sharedPreferences = contextWrapper
                .getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            // status preference exists?
            if (sharedPreferences.contains(PREF_NAME_STATUS)) {
                final String statusName = sharedPreferences.getString(
                        PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        // return result
        return status;
    }
	
	static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
        // is playlist expanding?
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
	
	/**
	 * EXPANDING counts as loading.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
        // is playlist loading (or expanding)?
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
	/**
	 * LOADING does not count as busy.
	 */
	static boolean isBusy(final ContextWrapper contextWrapper) {
        // is playlist saving or expanding?
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

}
