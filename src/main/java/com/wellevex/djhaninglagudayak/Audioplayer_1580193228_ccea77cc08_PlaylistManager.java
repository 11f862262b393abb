package com.wellevex.djhaninglagudayak;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs as an IntentService, so LOAD, EXPAND and SAVE requests are handled one at a time on a
 * single worker thread. CANCEL is handled in onStartCommand on the main thread so it can reach a
 * job already running.
 */
public class Audioplayer_1580193228_ccea77cc08_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.wellevex.djhaninglagudayak.Audioplayer_1580193228_ccea77cc08" + ".PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.wellevex.djhaninglagudayak.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.wellevex.djhaninglagudayak.Audioplayer_1580193228_ccea77cc08.PlaylistManager";
	protected static final String STATUS = "STATUS";
	public static final String ACTION_LOAD  = ACTION_PREFIX + "action.LOAD";		// Load a playlist file
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";		// Cancel loading or expanding playlist
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";			// Save a playlist to file
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";		// Expands list of files to an actual playlist
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";			// Broadcast playlist has been loaded
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";	// Broadcast playlist has not been loaded
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";			// Broadcast playlist has been saved
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";	// Broadcast playlist has been expanded
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";								// Playlist error
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";		// Extra: playlist status
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";	// Extra: playlist file name
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";				// Extra: playlist id
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";	// Extra: maximum age of saved playlist file
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";				// Extra: resource ID of string array containing files
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";				// Extra: resource ID of string array containing file titles
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";	// Extra: resource ID of string array containing file descriptions
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";		// Extra: resource ID of string array containing track types as strings
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";	// Extra: save playlist after expanding it

	/**
	 * Static, so the playlist outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;			// Keep reference to current playlist, for example for saving

	// These objects may be touched from different threads
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Written by the worker thread and read on the main thread in onDestroy and onStartCommand.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;	// Local broadcast manager


	public Audioplayer_1580193228_ccea77cc08_PlaylistManager() {
		super("Audioplayer_1580193228_ccea77cc08_PlaylistManager");
	}


	/** Creates an intent to load a playlist file with the name <i>fileName</i> */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580193228_ccea77cc08_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist. An intent without this
		// extra uses one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/** Reads the saved status of the Playlist Manager service */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
			if (sharedPreferences.contains(STATUS))
				retval = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return retval;
	}

	/** Returns true if the Playlist Manager is expanding a playlist */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/** Returns true if the Playlist Manager is loading a playlist file or expanding a playlist */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** Returns true if the Playlist Manager is saving a playlist file or expanding a playlist before saving */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/** Returns prefix of all action and broadcast names */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}


	/** Returns reference to current playlist, for example for saving */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Sets the current playlist */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/** Saves the current status of the Playlist Manager */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new status as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}


	/** Sets the status */
	private void setStatus(PlaylistStatus status) {
		// Keeps the in-memory status, used in broadcasts, in step with the persisted one read by
		// the static queries.
		this.status = status;
		saveStatus(STATUS, status);
	}


	@Override  public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override  public void onDestroy() {
		// A loader that is saving is left running so the file write can finish. An expander is
		// cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null)
				if (loader.isPending() || loader.isRunning())
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;		// Cancel loading the current playlist
		}
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();		// Cancel expanding the current playlist
		super.onDestroy();
	}


	/**
	 * Runs before the intent is queued. A CANCEL therefore takes effect while an earlier request
	 * is still in onHandleIntent.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;		// Cancel loading the current playlist
				if (expander != null)
					expander.cancel();					// Cancel expanding the current playlist
				stopSelf();
			}
		}
		// CANCEL intents are queued here as well, and onHandleIntent ignores them.
		return super.onStartCommand(intent, flags, startId);
	}

	
	@Override  protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action   = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms = 24 * 60 * 60 * 1000.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);	// Default: one day
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation wins over the result: a playlist that loaded is discarded and
					// an error is broadcast instead.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting so receivers calling getCurrentPlaylist
								// get the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status that loadPlaylist left, for example NOT_FOUND,
							// STALE or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// Reached for a null or empty file name.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Snapshot, since the static field is replaced further down when expansion
				// succeeds.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					String playlistId = basePlaylist.id;
					// All four resource IDs must be supplied. getStringArray throws
					// Resources.NotFoundException for the default 0.
					int filesResId   		 = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId  		 = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId    = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName      = intent.getStringExtra(EXTRA_FILENAME);
					// A missing file name still passes this test. savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding  = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					} else {
						if (basePlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
								if (expander != null) {
									String[] files  	   = resources.getStringArray(filesResId);
									String[] titles 	   = resources.getStringArray(titlesResId);
									String[] descriptions  = resources.getStringArray(descriptionsResId);
									String[] stringTrackTypes = resources.getStringArray(trackTypesResId);
									expander.description = basePlaylist.description;
									expander.website = basePlaylist.website;
									expander.author = basePlaylist.author;
									expander.image = basePlaylist.image;
									playlist = expander.expand(files, titles, descriptions, stringTrackTypes).build();
								}
							}
						}
					}
					// Checked after expanding, so a cancel that arrives during expand() suppresses
					// the result.
					if (!(expander != null && expander.isCancelled())) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(basePlaylist);
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast and before saving, so both use the
								// expanded playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding) {
								// Status moves on from EXPANDED to SAVING and then to SAVED or
								// ERROR_SAVING.
								savePlaylist(playlist, fileName);
							}
						} else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current when the request is handled. If none is set,
				// the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else
			if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}


	/** Tries to load the playlist file <i>fileName</i>, and return it as a Playlist object.
	 *  If the file is not found, is too old, or an error occurs when loading or parsing the file, null is returned. */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist retval = null;
		// Kept in a field so onStartCommand and onDestroy can cancel it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before reading, so age is measured from the start of the read.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancel leaves status at LOADING, a failed read sets ERROR_LOADING, and the
				// caller decides between a cancel error and PLAYLIST_NOT_LOADED.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				long ageMillisecs = now - loader.timestamp;
				if (maxAgeMillisecs > 0) {
					// A negative age (a timestamp in the future) is stale too. Example: max age
					// 86400000 and age 90000000 gives STALE.
					if (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				retval = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(retval);
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retval;
	}


	/** Broadcasts a playlist error, returning the current status and the name of the playlist file name */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always sent. The file name and playlist ID are added only when
		// non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	/** Saves the playlist to the file provided */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the field, so a CANCEL during the write targets this writer.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}


	/** Broadcasts a playlist has been saved */
	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
