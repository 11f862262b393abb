/*
 * Loads a cached playlist file, expands a bare playlist into tracks taken from string-array
 * resources, and saves playlists, handling one queued request at a time on the service's worker
 * thread. Each step records a PlaylistStatus both in a field and in private shared preferences, so
 * the static query helpers can check progress from any context. Outcomes are reported through
 * local broadcasts carrying the filename, the playlist id and the status name. The playlist last
 * loaded or expanded is kept in a static field that the expand and save requests read, so an
 * expand needs an earlier load or a setCurrentPlaylist call. Cancel requests are handled in
 * onStartCommand on the main thread, ahead of the queue, so they reach the loader or expander
 * already in use.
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

public class Audio540078_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names all start with the prefix from getActionPrefix, so senders and
     * receivers must build them the same way.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast" + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.wellevex.djhaninglagudayak.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.wellevex.djhaninglagudayak.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.STATUS";
    private static final String KEY_STATUS = "STATUS";
    private static final String PLAYLIST_STATUS_PREFS = "com.wellevex.djhaninglagudayak.Audio540078.PlaylistManager";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.wellevex.djhaninglagudayak.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It applies only when a load intent carries no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = (long) 24 * 60 * 60 * 1000;
    private static final String EXTRA_TITLES_RES_ID =
            "com.wellevex.djhaninglagudayak.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Static, so it outlives any single service instance. A load or an expand sets it, and the
     * expand and save requests read it as their input.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a cancel request and read on the worker thread, so it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so onStartCommand and onDestroy, which run on the main thread, can cancel the
     * object the worker thread is using.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * In-memory copy of the last status. broadcastError and the not-loaded broadcast report its
     * name, so setStatus must be called before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio540078_PlaylistManager() {

        super("Audio540078_PlaylistManager");
    }

    /**
     * Builds a load intent with a max age of 0. In loadPlaylist that accepts a cached file of any
     * age, overriding the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio540078_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the built playlist only when the file was read, was not cancelled, and passes the
     * age check; otherwise it returns null and leaves the reason in status. STALE marks a file
     * that was read but was too old, NOT_FOUND a missing file, and ERROR_LOADING a failed read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in a field before reading, so a cancel on the main thread can set CANCELLED on the
        // loader in use.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before reading, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: with the default max age of 86,400,000 ms and a file saved
                    // 90,000,000 ms before now, the age is above the limit, so the result is
                    // STALE. A negative age, from a timestamp later than now, is also STALE unless
                    // the max age is 0 or less.
                    long age = now - playlistLoader.timestamp;

                    // a non-positive maximum age accepts any cached playlist
                    if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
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
     * Reads the status from preferences rather than from the service field, so callers outside the
     * running service instance see the last persisted value. It returns UNKNOWN if nothing has
     * been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences =
                context.getSharedPreferences(PLAYLIST_STATUS_PREFS, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * A static method rather than a constant, so the static action strings above can call it while
     * the class initialises.
     */
    public static String getActionPrefix() {
        return "com.wellevex.djhaninglagudayak.Audio540078.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, fails without touching storage and reports
     * ERROR_SAVING. Otherwise the status moves from SAVING to SAVED, and the saved broadcast is
     * sent only after save returns without an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field; onDestroy checks for SAVING and skips cancelling
            // this loader, so a save is left to finish.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            try {
                if (playlistLoader != null) {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                }
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change goes through here so that the field and the persisted preference stay in
     * step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously before returning, so a readStatus call made afterwards sees the
     * new value. Its boolean result is not checked.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences =
                getSharedPreferences(PLAYLIST_STATUS_PREFS, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must expect either to be
     * absent; the status extra is always present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * These static checks read the persisted status, so they work without binding to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a pending or running loader unless a save is in progress, and cancels a pending or
     * running expander, before the service is torn down.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Load: the status goes to LOADING first. A missing filename fails at once, and
            // otherwise the result is loaded, cancelled, or not loaded.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after loading because a cancel can arrive on the
                    // main thread while loadPlaylist is running.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current playlist before the
                            // broadcast goes out, so receivers reacting to it can read it through
                            // getCurrentPlaylist.
                            setCurrentPlaylist(playlist);
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        // Reached for stale, missing or unreadable files. The status extra tells
                        // receivers which of these happened.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist skeleton = getCurrentPlaylist();
                boolean saveAfterExpanding = false;

                if (skeleton != null) {
                    String playlistId = skeleton.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving after expansion. A null filename still
                    // reads the flag, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding =
                            (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, skeleton.id);
                        expandedPlaylist = null;
                    } else if (skeleton != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Copies the skeleton's id, name and metadata into a new expander, so
                            // the expanded playlist keeps the same identity.
                            playlistExpander = new Playlist.PlaylistExpander(skeleton.id, skeleton.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.description = skeleton.description;

                                playlistExpander.author = skeleton.author;
                                playlistExpander.website = skeleton.website;
                                playlistExpander.image = skeleton.image;

                                expandedPlaylist =
                                        playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // The expander's own cancel flag takes priority over the result. A cancel
                    // received only through the service flag has already recorded
                    // CANCELLED_EXPANDING above, which is why the error branch below is guarded by
                    // !cancelled.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(skeleton);

                        if (expandedPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the skeleton as the current playlist
                            // before receivers are told.
                            setCurrentPlaylist(expandedPlaylist);
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }

                        // Saving runs on the same worker pass, so the saved broadcast follows the
                        // expanded one.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save writes the shared current playlist. If no load or expand has set it,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Runs on the main thread as soon as the cancel intent arrives, rather than waiting
            // behind queued requests. It flags the service, cancels the active loader and
            // expander, and asks the service to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
