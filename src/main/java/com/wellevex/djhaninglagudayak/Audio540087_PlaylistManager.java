/*
 * Loads, expands and saves playlists one request at a time on a worker thread, and reports each
 * outcome through local broadcasts. Each step records a PlaylistStatus in a volatile field and in
 * private shared preferences under one key. Static helpers such as readStatus and isExpanding can
 * then query progress from other components without a service instance. The loaded or expanded
 * playlist lives in a static field, and expand and save requests work on whatever it holds, so a
 * load or setCurrentPlaylist has to come first. Cancel intents are caught in onStartCommand, which
 * sets a flag and cancels the active loader or expander so the job running on the worker can see
 * it.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio540087_PlaylistManager extends IntentService {

    /**
     * Prefix for the action and broadcast names; getPrefix exposes it to other classes.
     */
    private static final String PREFIX = "com.wellevex.djhaninglagudayak.Audio540087.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Name of the private preferences file that holds the status under KEY_STATUS.
     */
    private static final String PREFERENCES = "com.wellevex.djhaninglagudayak.Audio540087.PlaylistManager";

    private static final String ACTION_LOAD = PREFIX+"action.LOAD";
    private static final String ACTION_EXPAND = PREFIX+"action.EXPAND";
    private static final String ACTION_SAVE = PREFIX+"action.SAVE";
    private static final String ACTION_CANCEL = PREFIX+"action.CANCEL";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX+"broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX+"broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX+"broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = PREFIX+"broadcast.ERROR";

    /**
     * Static, so it is shared by every instance of the service and outlives any one of them. It is
     * written by handlePlaylistLoaded, handlePlaylistExpanded and setCurrentPlaylist, and read by
     * the expand and save actions.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The fields below are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing resets this flag, so once a cancel arrives every later load or expand handled by
     * this instance ends as cancelled.
     */
    private volatile boolean cancelRequested = false;

    public Audio540087_PlaylistManager() {
        super("Audio540087_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist to be performed in a service.
     * In the case of an intent, we actually get back a structure which describes, in a
     * serialisable way, what we want to do, without actually doing anything yet.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service, carrying the action and no data URI.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio540087_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,filename);
        // A max age of 0 turns off the staleness check; without this extra, onHandleIntent would
        // fall back to one day.
        intent.putExtra(EXTRA_MAX_AGE,0L);
        return intent;
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the file is not
     * stale; otherwise it returns null. If the loader was only cancelled, the status stays LOADING
     * and the caller reports the cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // The loader goes into the field before loading so that a cancel on the main thread can
        // reach it mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from the moment loading began, not from when it finished.
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.hasFailed() && !loader.isCancelled()) {
                    long age = start - loader.timestamp;
                    // A maxAge of zero or less turns the age check off; createLoadIntent passes 0.
                    // With the default of one day (86,400,000 ms), a file loaded 25 hours before
                    // start has an age of 90,000,000 and is STALE. A negative age, where timestamp
                    // is later than start, is also STALE. A stale file yields no playlist.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller sends BROADCAST_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored string is not the name of a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Installs the playlist that later expand and save requests will work on.
     */
    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        Audio540087_PlaylistManager.currentPlaylist = newCurrentPlaylist;
    }

    /**
     * Wraps the playlist in a loader, which does the writing. A null playlist or a null or empty
     * filename skips straight to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here keeps the success path clear of the error tail below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // We get here if it failed
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes to both places: broadcastError and the not-loaded broadcast read
     * the field, and the static query helpers read the preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readers in other components see the new status
                // before the broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the current status field, so callers set the status first. The
     * filename and playlist id extras are added only when they are non-null.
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

    /**
     * Returns true if the expanding flag is set.
     *
     * @param contextWrapper a way to access the shared preferences
     * @return true is expanding, otherwise false
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the loading or expanding flags are set.
     *
     * @param contextWrapper a way to access the shared preferences
     * @return true is loading or expanding, otherwise false
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * After an expand with saving, the status moves from EXPANDING through EXPANDED to SAVING, so
     * this stays true across the whole sequence except the brief EXPANDED moment.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Local broadcast manager used to report the playlist status
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Made before any intent is handled; every broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish. A pending or running load is marked cancelled by
        // setting its cancelMode directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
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

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Only one branch runs per intent, chosen by the action; an intent with an unknown action
        // does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is published before the filename check, so even a request without a
                // filename passes through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // DAY_IN_MILLIS is the default only when the extra is absent; createLoadIntent
                // always sets it to 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // A cancel request, a cancelled loader or a cancelled expander all end as
                // CANCELLED_LOADING with an error broadcast, even when a playlist was built.
                if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    handlePlaylistLoaded(filename, playlist);
                    return;
                }
                // Reached when no playlist came back and nothing was cancelled. EXTRA_STATUS then
                // tells receivers whether the file was STALE, NOT_FOUND or hit ERROR_LOADING.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistResult = null;
                // Takes a local copy of the static field so the whole expand works on one
                // playlist.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept so the error broadcasts after expansion can name the source
                // playlist.
                String playlistId = playlist.id;
                // The resource ids default to 0 when absent. getStringArray throws
                // Resources.NotFoundException for an unknown id, and that exception is not caught
                // here.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Only an empty filename turns saving off here. A null filename still asks for a
                // save, which savePlaylist then rejects as ERROR_SAVING.
                if ("".equals(filename)) {
                    save = false;
                }
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander goes into the field so that onStartCommand and onDestroy
                        // can cancel it while expand runs.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] fileArray = resources.getStringArray(filesResId);
                            String[] titlesArray = resources.getStringArray(titlesResId);
                            String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                            String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = expander;
                            // The expanded playlist takes description, type, image and website
                            // from the source playlist.
                            playlistExpander.description = playlist.description;
                            playlistExpander.type = playlist.type;
                            playlistExpander.image = playlist.image;
                            playlistExpander.website = playlist.website;
                            // The four arrays are passed in order: files, titles, descriptions,
                            // track types.
                            playlistResult = playlistExpander.expand(fileArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        }
                    }
                }
                // A cancel that arrives during expand is only acted on once expand has returned.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlistResult != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the source playlist, while currentPlaylist and the
                    // broadcast get the expanded result.
                    AudioService.onPlaylistExpanded(playlist);
                    handlePlaylistExpanded(playlistResult);
                    // Saving runs after the EXPANDED broadcast, so receivers learn of the
                    // expansion before the save outcome arrives.
                    if (save) {
                        savePlaylist(playlistResult, filename);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; a null playlist ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the job on the worker. stopSelf then leads to onDestroy, which
     * repeats the cancellation for pending work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // super queues every intent for onHandleIntent, including the cancel intent, which that
        // method ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    private void handlePlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before the broadcast, so a receiver that calls
            // getCurrentPlaylist sees the new playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void handlePlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, currentPlaylist is replaced by the expanded playlist before the
            // broadcast goes out.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
