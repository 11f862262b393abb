/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every status change is stored in private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read progress
 * from any component. The last loaded or expanded playlist lives in a static field that outlives
 * the service instance. A cancel request is handled in onStartCommand on the main thread, where it
 * sets volatile flags and cancels the active loader or expander, which the worker then sees.
 */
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

public class Audio540069_PlaylistManager extends IntentService {
	private static final String PACKAGE_NAME = "com.wellevex.djhaninglagudayak";

	private static final String TAG = "Audio540069_PlaylistManager";

	private static final String ACTION_PREFIX = PACKAGE_NAME + ".Audio540069.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Extra keys use a prefix without the ".Audio540069" segment, so senders must use these
	 * constants rather than build keys from ACTION_PREFIX.
	 */
	private static final String INTENT_EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
	private static final String INTENT_EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "FILENAME";
	private static final String INTENT_EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String INTENT_EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + "FILES_RES_ID";
	private static final String INTENT_EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String INTENT_EXTRA_STATUS = INTENT_EXTRA_PREFIX + "STATUS";
	private static final String INTENT_EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Milliseconds in a day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * One preference file holds a single key, STATUS, whose value is a PlaylistStatus constant
	 * name written by saveStatus and parsed by readStatus.
	 */
	private static final String PREFERENCES_NAME = PACKAGE_NAME + ".Audio540069.PlaylistManager";
	private static final String PREFERENCES_KEY_STATUS = "STATUS";

	/**
	 * Static, so it survives the service being destroyed and restarted within the process; load
	 * and expand success overwrite it, as does setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread; other components see only the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing in this class sets it back to false, so after one cancel every later intent handled
	 * by the same instance takes the cancelled path.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	public Audio540069_PlaylistManager() {
		super(TAG);
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the age check and accept a saved playlist of any age;
	 * intents without this extra default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio540069_PlaylistManager.class);
		intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, finds no file or finds a stale file, with
	 * the reason left in status; for example, a file written two days ago with a one-day limit has
	 * age 172,800,000 > 86,400,000 and becomes STALE.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist playlist = null;
	    loader = new Playlist.PlaylistLoader();
		if (loader != null) {
		    try {
				// The clock is read before loading, so time spent reading the file does not add to
				// the age.
				long current_time_millisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					// A plain cancel leaves status at LOADING; onHandleIntent then sees
					// loader.isCancelled() and sets CANCELLED_LOADING.
					return playlist;
				}
				long age_millisecs = current_time_millisecs - loader.timestamp;
				// A negative age, meaning the stored timestamp lies in the future, counts as stale
				// unless the age check is switched off by a max age of 0 or less.
				if (max_age_millisecs <= 0 || (age_millisecs >= 0 && age_millisecs <= max_age_millisecs)) {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
		            AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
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

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFERENCES_KEY_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored text matches no current
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, null filename or empty filename skips the write and ends in ERROR_SAVING
	 * with an error broadcast, as does an IOException from save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        boolean error_saving = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	// Replacing loader here means a later cancel or onDestroy acts on this saving loader,
        	// not on any earlier loading one.
        	loader = new Playlist.PlaylistLoader(playlist);
		    if (loader != null) {
				try {
		            loader.save(this, filename);
		            error_saving = false;
					setStatus(PlaylistStatus.SAVED);
			        broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
		    }
        }
        if (error_saving) {
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
        }
	}

	/**
	 * Each change is written to disk at once, so a status must be set before any broadcast that
	 * reports it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFERENCES_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// updated before the following broadcast goes out.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error carries the current status name, so callers set the failure status first;
		// receivers tell the error kind apart by this value.
		intent.putExtra(INTENT_EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean isExpanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		boolean isLoading = false;
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here, and in isSaving too, since an expand can end with a
		// save.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			isLoading = true;
		}
		return isLoading;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		boolean isSaving = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			isSaving = true;
		}
		return isSaving;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled; every broadcast helper depends on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel the loader if it's running
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
		        loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded even for a missing filename, which then moves straight to
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				long max_age_millisecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, max_age_millisecs);
					// Cancellation is checked before the result, so a load cancelled after
					// finishing is still reported as cancelled; an expander cancelled during an
					// earlier expand in this instance also counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
				    	// Success
			            if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The static playlist is replaced before the broadcast, so receivers
	                        // calling getCurrentPlaylist already get the new one.
	                        Audio540069_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
			            }
					} else {
			        	// Loading failed => broadcast failure
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why loading failed: NOT_FOUND, STALE or
						// ERROR_LOADING.
						broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
			        }
				} else {
			        setStatus(PlaylistStatus.ERROR_LOADING);
			        broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
		        // A local copy keeps the same playlist in use even if setCurrentPlaylist runs on
		        // another thread during the expand.
		        Playlist currentPlaylist = Audio540069_PlaylistManager.currentPlaylist;
		        if (currentPlaylist != null) {
			        Playlist playlist = null;
			        String oldPlaylistId = currentPlaylist.id;
				    // Resource ids default to 0, and Resources.getStringArray throws
				    // Resources.NotFoundException for an id that does not exist.
				    int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
				    int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
				    int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
				    int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
				    String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
			        boolean saveAfterExpanding = false;
			        // A null filename also passes this test, so the save flag is still read and a
			        // later save ends in ERROR_SAVING.
			        if (!"".equals(filename)) {
			        	saveAfterExpanding = intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
			        }
			        if (cancelled) {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, currentPlaylist.id);
			        } else {
				        if (currentPlaylist != null) {
				    		Resources res = getResources();
					        if (res != null) {
							    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							    if (expander != null) {
						            String[] files = res.getStringArray(filesResId);
						            String[] titles = res.getStringArray(titlesResId);
						            String[] descriptions = res.getStringArray(descriptionsResId);
						            String[] trackTypes = res.getStringArray(trackTypesResId);
							        // Import global metadata from old playlist
								    expander.website = currentPlaylist.website; 
							        expander.author = currentPlaylist.author;
							        expander.description = currentPlaylist.description;
							        expander.image = currentPlaylist.image; 
						            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							    }
					        }
				        }
			        }
	        		// A cancel during expansion returns before the static playlist is replaced,
	        		// leaving the old one current.
	        		if (expander != null && expander.isCancelled()) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, oldPlaylistId);
			    		return;
	        		}
	        		if (playlist != null) {
		        		setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);
			            if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        Audio540069_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
			            }
                    	// Saving happens after the expanded broadcast, so status moves EXPANDED,
                    	// then SAVING, then SAVED or ERROR_SAVING.
                    	if (saveAfterExpanding) {
					    	savePlaylist(playlist, filename);
                    	}
	        		} else if (!cancelled) {
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null, oldPlaylistId);
			    	}
		        } else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
		        }
		        return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static current playlist; if none has been loaded or set, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));
				return;
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, so a cancel takes effect on the work
		// under way instead of waiting behind it in the queue.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Set cancelled flag and cancel loader
				cancelled = true;
			    if (loader != null) {
			        loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			    }
			    if (expander != null) {
			        expander.cancel();
			    }
			    // stopSelf without a start id stops the service even with intents still queued;
			    // the cancel intent is still passed to super below, and onHandleIntent does
			    // nothing with it.
			    stopSelf(); // Stop queued IntentService
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
