/*
 * Runs playlist work on a background queue: it loads a playlist file, expands a skeleton playlist
 * from string-array resources, and saves a playlist, handling one intent at a time. Each step
 * records its progress as a status. The status is kept in a field and in shared preferences, so
 * other components can poll it through the static helpers. Outcomes go out as local broadcasts
 * that carry the file name, the playlist id or the status name. Load and expand store their result
 * in the static current playlist, which expand and save then read, so a load or a call to
 * setCurrentPlaylist must come before them. A cancel intent is handled in onStartCommand, outside
 * the worker queue, and sets flags that the running job checks.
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

public class Audio540077_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.wellevex.djhaninglagudayak.Audio540077.PlaylistManager.";
    /**
     * Extras use a shorter prefix than actions, so receivers must use these constants rather than
     * build keys from getActionPrefix.
     */
    private static final String EXTRA_PREFIX = "com.wellevex.djhaninglagudayak.PlaylistManager.";
    /**
     * Preferences file shared by readStatus and putStatus; it holds a single key,
     * PLAYLIST_STATUS_PREF.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.wellevex.djhaninglagudayak.Audio540077.PlaylistManager";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_FILE_AGE_IN_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String PLAYLIST_STATUS_PREF = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcasts copy its name into EXTRA_PLAYLIST_STATUS.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by a CANCEL intent in onStartCommand; the worker reads it after a load and before
     * an expand.
     */
    private volatile boolean cancelled;
    /**
     * Held in a field so a cancel or onDestroy can reach the job in progress; savePlaylist also
     * replaces it with a saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives a single service instance: loads and expands write it, expands and
     * saves read it.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio540077_PlaylistManager() {
        super(Audio540077_PlaylistManager.class.getSimpleName());
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist loadedPlaylist) {
        currentPlaylist = loadedPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so code outside the service sees the
     * last state committed by the worker.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the key has never been written; a stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFS,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PLAYLIST_STATUS_PREF)) {
                result = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_PREF,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    private void putStatus(String statusPref, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusPref, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows is sent, and a receiver calling readStatus sees the new value.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is delivered; every notify and broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader wraps the playlist being written, so it is not marked
        // cancelled; otherwise a pending or running load is cancelled along with any expand.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
        }

        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }

        super.onDestroy();
    }

    static Intent createLoadIntent(Context appContext, String fileName) {
        Intent intent = new Intent(Audio540077_PlaylistManager.ACTION_LOAD, null, appContext,
                Audio540077_PlaylistManager.class);
        intent.putExtra(Audio540077_PlaylistManager.EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the freshness check in loadPlaylist, so the file is accepted
        // however old it is.
        intent.putExtra(Audio540077_PlaylistManager.EXTRA_MAX_FILE_AGE_IN_MILLISECS, 0L);

        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, files older than one day are treated as stale.
                long maxAge = intent.getLongExtra(EXTRA_MAX_FILE_AGE_IN_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
                    // Checked after loadPlaylist returns. Any of the three cancel flags overrides
                    // the status loadPlaylist set and reports CANCELLED_LOADING.
                    if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (builder == null || !builder.isCancelled())) {
                        if (loadedPlaylist != null) {
                            notifyPlaylistLoaded(fileName, loadedPlaylist);
                        } else {
                            // A null result covers STALE, NOT_FOUND and ERROR_LOADING; the status
                            // extra lets receivers tell these apart.
                            notifyPlaylistNotLoaded(fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(fileName, null);
                    }
                } else {
                    // A null or empty file name is rejected before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so a concurrent setCurrentPlaylist cannot swap the skeleton
                // partway through the expand.
                Playlist skeletonPlaylist = currentPlaylist;
                if (skeletonPlaylist != null) {
                    String skeletonPlaylistId = skeletonPlaylist.id;
                    // All four array resource ids must be supplied; each defaults to 0 when the
                    // extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null name passes this check because "".equals(null) is false; savePlaylist
                    // then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // If the expansion has been cancelled by the user, don't create the playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, skeletonPlaylist.id);
                    } else {
                        if (skeletonPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Stored in the field before expanding so a CANCEL or onDestroy
                                // arriving during expand or build can call builder.cancel().
                                builder = new Playlist.PlaylistExpander(
                                        skeletonPlaylist.id,
                                        skeletonPlaylist.name);
                                if (builder != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // Metadata that expansion does not produce is carried over
                                    // from the skeleton.
                                    builder.website = skeletonPlaylist.website;
                                    builder.description = skeletonPlaylist.description;
                                    builder.image = skeletonPlaylist.image;
                                    builder.author = skeletonPlaylist.author;

                                    expandedPlaylist =
                                            builder.expand(files, titles, descriptions, trackTypes)
                                                    .build();
                                }
                            }
                        }
                    }

                    // Checked before the result, so a cancel during expand or build counts as
                    // cancelled even if a playlist came back.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, skeletonPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the skeleton playlist. The broadcast then
                        // replaces currentPlaylist with the expanded one, and only after that does
                        // the optional save run.
                        AudioService.onPlaylistExpanded(skeletonPlaylist);
                        notifyPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, skeletonPlaylistId);
                    }
                } else {
                    // No skeleton is present, so a playlist must be loaded or set before
                    // expanding.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current; if nothing has been loaded, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // No action required.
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
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String fileName, long maxAgeInMilliSecs) {
        Playlist result = null;
        // A fresh loader is created for each load, so cancel targets the current one.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Captured before load so the time spent reading is not counted in the file's age.
                long now = System.currentTimeMillis();

                loader.load(this, fileName);

                // A cancelled open returns null and leaves the status as LOADING; a failed one
                // sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: now=100000 and timestamp=40000 give an age of 60000. With a max of
                    // 86400000 the file is FRESH; with 30000 it is STALE and null is returned. A
                    // negative age, meaning a timestamp in the future, is STALE unless the max is
                    // 0 or less.
                    long fileAge = now - loader.timestamp;
                    if (maxAgeInMilliSecs <= 0 ||
                            (fileAge >= 0 && fileAge <= maxAgeInMilliSecs)) {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // currentPlaylist is not set here; notifyPlaylistLoaded sets it when the
                        // load has not been cancelled.
                        AudioService.onPlaylistLoaded(result);
                    } else {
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

        return result;
    }

    private void setStatus(PlaylistStatus status) {
        // The field and the preference are updated together, so polled and broadcast statuses
        // agree.
        this.status = status;
        putStatus(PLAYLIST_STATUS_PREF, status);
    }

    private void notifyPlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void notifyPlaylistLoaded(String fileName, Playlist loadedPlaylist) {
        if (loadedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before sending so receivers that call getCurrentPlaylist get the new playlist.
            currentPlaylist = loadedPlaylist;
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void notifyPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = expandedPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A missing playlist or name fails before the loader field is touched.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader is replaced with one wrapping the playlist, and the SAVING status keeps
            // onDestroy from cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    // SAVED is reached only when save returns without throwing IOException.
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSavedBroadcast(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(fileName, null);
                }
            }
        }
    }

    private void sendPlaylistSavedBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status from the field, so callers set the status first; every call in this
        // class does. Null ids are simply left out of the broadcast.
        intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());

        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
