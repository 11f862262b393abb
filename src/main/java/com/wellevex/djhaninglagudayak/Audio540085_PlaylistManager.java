/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-process listeners through LocalBroadcastManager. Each step
 * records a PlaylistStatus in the volatile field and in private SharedPreferences, so the static
 * helpers can query progress from any ContextWrapper without a service instance. A successful load
 * or expand replaces the static current playlist, which later EXPAND and SAVE requests read; while
 * it is null they report ERROR_EXPANDING or ERROR_SAVING. Cancel requests are handled in
 * onStartCommand on the main thread, which sets flags and cancels the active loader or expander,
 * and the worker checks those flags after each operation.
 */
package com.wellevex.djhaninglagudayak;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio540085_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * replaces it; it holds whichever loader the last load or save created.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by ACTION_CANCEL in onStartCommand and never cleared in this class, so it is seen
     * by every later request that this instance handles.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives each service instance; the worker replaces it after a successful load
     * or expand, and other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;

    public Audio540085_PlaylistManager() {
        super(Audio540085_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, unlike the one-day default that
     * onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio540085_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the built playlist only when the load succeeds and the saved timestamp is within
     * maxAgeMillis; otherwise it returns null and leaves the status as ERROR_LOADING, STALE or
     * NOT_FOUND, or as LOADING after a cancel without failure, which the caller then reports.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist ret = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the age is measured from when loading
                // started and not from when it finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load that did not fail sets no status here; onHandleIntent sees the
                // loader's cancelled state and reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long playlistAgeMillis = now - loader.timestamp;
                    // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms ago gives an age
                    // over the limit, so STALE; a timestamp in the future gives a negative age and
                    // is also STALE.
                    if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        ret = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent sets
                        // currentPlaylist and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(ret);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * Reads the value putStatus writes under the same preferences name and key; UNKNOWN is
     * returned when no status was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = (contextWrapper
                .getSharedPreferences("com.wellevex.djhaninglagudayak.Audio540085.PlaylistManager",
                        Context.MODE_PRIVATE));
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                ret = PlaylistStatus.valueOf(preferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ret;
    }

    /**
     * Matches the start of the action and broadcast names, but not of the extra names, which lack
     * the Audio540085 part.
     */
    public static String getPrefix() {
        return "com.wellevex.djhaninglagudayak.Audio540085.PlaylistManager.";
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast carrying the filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set before the write starts so that onDestroy leaves this loader alone
            // while the file is being written.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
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
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /* package */static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // intent actions
    public static final String ACTION_LOAD = "com.wellevex.djhaninglagudayak.Audio540085.PlaylistManager.action.LOAD";

    public static final String ACTION_EXPAND = "com.wellevex.djhaninglagudayak.Audio540085.PlaylistManager.action.EXPAND";

    public static final String ACTION_SAVE = "com.wellevex.djhaninglagudayak.Audio540085.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL = "com.wellevex.djhaninglagudayak.Audio540085.PlaylistManager.action.CANCEL";

    // extras
    public static final String EXTRA_FILENAME = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.STATUS";

    // broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = "com.wellevex.djhaninglagudayak.Audio540085.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.wellevex.djhaninglagudayak.Audio540085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.wellevex.djhaninglagudayak.Audio540085.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = "com.wellevex.djhaninglagudayak.Audio540085.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = "com.wellevex.djhaninglagudayak.Audio540085.PlaylistManager.broadcast.ERROR";

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance, and onCreate runs before any onHandleIntent
        // call.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not marked cancelled, so a save already in
        // progress is left to finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the age limit defaults to one day; createLoadIntent
                // always supplies 0, meaning no limit.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename,
                            maxAgeMillis);
                    // Cancellation is checked before the result, so a cancel that arrives after a
                    // successful load still discards the playlist and reports CANCELLED_LOADING.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander
                                    .isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before sending, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            this.localBroadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                        // apart, because all three reach this branch with a null playlist.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast
                                .putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the current playlist, so a load or
                // setCurrentPlaylist must supply one first.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlist_id = playlist.id;
                    final int files_res_id = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename keeps the extra's value,
                    // so a true flag leads savePlaylist to report ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename) ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false));
                    Playlist expandedPlaylist;
                    // A cancel received before expansion starts reports CANCELLED_EXPANDING here
                    // and never creates an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                // All four resource ids must be supplied; the default 0 is not a
                                // valid resource id, and getStringArray throws
                                // Resources.NotFoundException for it.
                                String[] files = resources
                                        .getStringArray(files_res_id);
                                String[] titles = resources
                                        .getStringArray(titles_res_id);
                                String[] descriptions = resources
                                        .getStringArray(descriptions_res_id);
                                String[] track_types = resources
                                        .getStringArray(track_types_res_id);
                                // Metadata is copied from the source playlist so the expanded
                                // playlist keeps its description, image, author and website.
                                expander.description = playlist.description;
                                expander.image = playlist.image;
                                expander.author = playlist.author;
                                expander.website = playlist.website;
                                expandedPlaylist = expander.expand(files, titles, descriptions,
                                        track_types).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // A cancel that arrived during expand() shows up on the expander and wins over
                    // any result it returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, as in the load
                            // branch, so receivers read the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs on this same worker call, so the SAVED or error broadcast
                        // follows the EXPANDED broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    // With no current playlist there is no id to report, so both extras are left
                    // out of the error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again and reports ERROR_SAVING if no playlist has been
                // loaded or expanded.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id asks the system to stop the service even if other
                // starts are still pending.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These helpers read the persisted status, so they answer without a running service and report
     * the last status written.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously, so once setStatus returns, getStatus in any context sees the
     * new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        putStatus("STATUS", playlistStatus);
    }

    private void putStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences preferences = (getSharedPreferences("com.wellevex.djhaninglagudayak.Audio540085.PlaylistManager",
                Context.MODE_PRIVATE));
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status name is read when the broadcast is built, so callers set the error status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }
}
