/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome as an in-process LocalBroadcastManager broadcast. Each step goes through
 * updateStatus, which keeps the volatile status field and a copy in SharedPreferences in step.
 * That copy lets the static getStatus helpers read progress from other components without a
 * service instance. A load reads a file through Playlist.PlaylistLoader and accepts it only if it
 * is young enough; an expand rebuilds the shared static currentPlaylist from four string-array
 * resources and may then save it. CANCEL is acted on in onStartCommand on the main thread, which
 * flags the running loader or expander, while the queued intent itself does nothing.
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

public class Audio540084_PlaylistManager extends IntentService {

    /**
     * Shared by every instance through the static accessors and replaced only after a successful
     * load or expand, so a failed job leaves the previous playlist in place.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * broadcastError reads it, so the specific status must be set before an error is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by the worker before each load or save and read on the main thread by onStartCommand and
     * onDestroy to request cancellation.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;

    public Audio540084_PlaylistManager() {
        super("Audio540084_PlaylistManager");
    }

    /**
     * Lets receivers build filters for the broadcasts, e.g. getActionPrefix() +
     * "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; the stored text comes from name() in
     * persistStatus, and valueOf turns it back into the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PERSISTED_STATUS)) {
            String statusStr = settings.getString(PERSISTED_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusStr);
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper cw) {

        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {

        PlaylistStatus status = getStatus(cw);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {

        PlaylistStatus status = getStatus(cw);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and the file is not
     * too old. Otherwise it returns null after setting STALE, ERROR_LOADING or NOT_FOUND, or, on
     * cancellation, leaves the status for onHandleIntent to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {

        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from when the load started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A non-positive limit accepts any age. With a one-day limit, a timestamp two
                    // hours before now gives FRESH and one two days before gives STALE; a
                    // timestamp later than now makes age negative and also gives STALE.
                    if (maxAgeMillisec <= 0 || (age >= 0 && age <= maxAgeMillisec)) {
                        result = loader.createPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // Runs before onHandleIntent replaces currentPlaylist, so AudioService is
                        // told of the new playlist while the static field still holds the previous
                        // one.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Ends in SAVED and a PLAYLIST_SAVED broadcast, or, for a null playlist, a null or empty
     * filename or an IOException, in ERROR_SAVING and an error broadcast carrying filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means onDestroy sees this save's loader, which it leaves
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcasts carry the current status name, so callers set the specific error status
     * first; filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {

        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so getStatus called from another component sees the new value
     * once this returns.
     */
    private void updateStatus(PlaylistStatus status) {

        this.status = status;
        persistStatus(PERSISTED_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus value) {

        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper needs it before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Once cancelled is set, onHandleIntent reports CANCELLED_LOADING whatever
                    // loadPlaylist returns.
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent is still handed to super below and queued, but onHandleIntent
                // does nothing for it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a running load or expansion is cancelled
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Callers that omit the extra get a one-day limit; createLoadIntent passes 0,
                // which turns the age check off.
                long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist result = loadPlaylist(filename, maxAgeMillisec);
                    // Checked first, so a cancelled load is reported as CANCELLED_LOADING even if
                    // a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        Intent bcIntent = new Intent();
                        bcIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast, so listeners that call getCurrentPlaylist
                        // on receiving it get the new playlist.
                        currentPlaylist = result;
                        bcIntent.putExtra(EXTRA_FILENAME, filename);
                        bcIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(bcIntent);
                    } else {
                        Intent bcIntent = new Intent();
                        bcIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing was loaded, e.g. STALE, NOT_FOUND or
                        // ERROR_LOADING as left by loadPlaylist.
                        bcIntent.putExtra(EXTRA_STATUS, status.name());
                        bcIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bcIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Kept in a local so the previous playlist's ID and metadata stay available after
                // currentPlaylist is replaced.
                Playlist obsoletePlaylist = currentPlaylist;
                String playlistID = null;
                if (obsoletePlaylist != null) {
                    playlistID = obsoletePlaylist.id;
                    // Each ID must name a string-array resource; the arrays go to expand in the
                    // order files, titles, descriptions, track types.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving, but a null one does not, and savePlaylist
                    // then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = null;
                    // A CANCEL that arrived before this point skips building entirely.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (obsoletePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(obsoletePlaylist.id, obsoletePlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] description = res.getStringArray(descriptionsResID);
                                String[] trackTypes = res.getStringArray(trackTypesResID);
                                // The expander takes its ID and name in the constructor and the
                                // remaining metadata here, all copied from the previous playlist.
                                expander.author = obsoletePlaylist.author;
                                expander.image = obsoletePlaylist.image;
                                expander.description = obsoletePlaylist.description;
                                expander.website = obsoletePlaylist.website;
                                newPlaylist = expander.expand(files, titles, description, trackTypes).build();
                            }
                        }
                    }

                    // Checked before newPlaylist, so an expansion cancelled part-way is reported
                    // as cancelled even if build produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (newPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // Given the previous playlist, before currentPlaylist is switched to the
                        // new one.
                        AudioService.onPlaylistExpanded(obsoletePlaylist);
                        if (newPlaylist != null) {
                            Intent bcIntent = new Intent();
                            bcIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            bcIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(bcIntent);
                        }
                        // Runs after the EXPANDED broadcast, so listeners hear of the expansion
                        // before the save result.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor ID.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing special here. Everything is handled by onStartCommand()
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, the job ends in
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Action names use ACTION_PREFIX, while extra keys use the different EXTRA_PREFIX, so
     * receivers must match each exactly.
     */
    private static final String ACTION_PREFIX =
            "com.wellevex.djhaninglagudayak.Audio540084.PlaylistManager.";
    private static final String PREFERENCES_NAME =
            "com.wellevex.djhaninglagudayak.Audio540084.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_PREFIX =
            "com.wellevex.djhaninglagudayak.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Key of the persisted status inside the PREFERENCES_NAME preferences file.
     */
    private static final String PERSISTED_STATUS = "STATUS";

    /**
     * Builds an explicit LOAD intent for this service with a max age of 0, so the file is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent result = new Intent(ACTION_LOAD, null, context, Audio540084_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

}
