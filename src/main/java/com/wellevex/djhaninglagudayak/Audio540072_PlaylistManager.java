/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, keeping one static current playlist that a load or expand replaces and a save writes
 * out. Every step records a PlaylistStatus both in a volatile field and, committed synchronously,
 * in private SharedPreferences, so other components can query progress through getStatus and the
 * is… helpers without binding to the service. Outcomes go out as local broadcasts that carry the
 * status, filename or playlist id. Cancel requests are handled in onStartCommand on the main
 * thread, which flags the running loader or expander; the worker checks those flags once the step
 * returns.
 */
package com.wellevex.djhaninglagudayak;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio540072_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names all start with the string getKeyPrefix returns, followed by
     * "action." or "broadcast."; the public extra keys use a different prefix without the
     * Audio540072 segment.
     */
    private static final String ACTION_CANCEL = "com.wellevex.djhaninglagudayak.Audio540072.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.wellevex.djhaninglagudayak.Audio540072.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.wellevex.djhaninglagudayak.Audio540072.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.wellevex.djhaninglagudayak.Audio540072.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ERROR = "com.wellevex.djhaninglagudayak.Audio540072.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.wellevex.djhaninglagudayak.Audio540072.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.wellevex.djhaninglagudayak.Audio540072.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.wellevex.djhaninglagudayak.Audio540072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.wellevex.djhaninglagudayak.Audio540072.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Name of the private preferences file; PREF_STATUS is the single key in it, holding a
     * PlaylistStatus enum name.
     */
    private static final String PREFNAME = "com.wellevex.djhaninglagudayak.Audio540072.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class resets it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it survives across service instances and is what ACTION_EXPAND and ACTION_SAVE
     * operate on; set by a successful load, a successful expand, or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept in fields so onStartCommand and onDestroy can reach whichever loader or expander the
     * worker thread is currently using.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio540072_PlaylistManager() {
        super("Audio540072_PlaylistManager");
    }
    
    public static String getKeyPrefix() {
        return "com.wellevex.djhaninglagudayak.Audio540072.PlaylistManager.";
    }
    
    /**
     * Returns null on a stale file, a missing file, a read error or a cancel; in the cancel case
     * no status is set here and the caller detects it through isCancelled. Staleness example:
     * maxAgeMillisecs 86,400,000 (one day) and a saved timestamp 90,000,000 ms before the start
     * gives age 90,000,000 > 86,400,000, so STALE. A timestamp later than the start time gives a
     * negative age and is also STALE. A maxAgeMillisecs of zero or less skips the check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        long currentTime;
        long age;
        if (playlistLoader != null) {
            try {
                // Time is captured before load runs, so age is measured from when loading began.
                currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                boolean isCancelledOrFailed = playlistLoader.isCancelled() || playlistLoader.hasFailed();
                if (!isCancelledOrFailed) {
                    age = currentTime - playlistLoader.timestamp;
                    if (maxAgeMillisecs > 0L) {
                        if (age < 0L || age > maxAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller stores the playlist as current and
                    // broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the persisted status, so it reflects the last value written even when the service is
     * not running; an absent key yields UNKNOWN, and Enum.valueOf throws IllegalArgumentException
     * if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(android.content.ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING. setStatus always
     * precedes broadcastError because the error intent copies the current status field.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistLoader here is why onDestroy checks for SAVING before cancelling
            // it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * commit writes synchronously, so once this returns, getStatus called from any component sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand and onHandleIntent, so every broadcast helper can
        // rely on broadcastManager being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * EXTRA_STATUS comes from the status field, not a parameter, so callers must set the status
     * first; null filename or playlistId are simply left out of the intent.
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
     * isExpanding, isLoadingOrExpanding and isSavingOrExpanding all compare the persisted status,
     * not this instance's field.
     */
    static boolean isExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        boolean result;
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }
    
    static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        boolean result;
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }
    
    static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        boolean result;
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }
    
    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the file write is not interrupted; an active
        // expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so an empty or missing
                // filename moves straight from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                boolean loadFailed = false;
                if (filename == null || "".equals(filename)) {
                    loadFailed = true;
                }
                if (!loadFailed) {
                    Playlist loadedPlaylist = null;
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // The cancel check runs after loadPlaylist and overrides whatever status it
                    // set, including FRESH; in that case AudioService has already been told of the
                    // playlist but currentPlaylist is not changed. An expander left over from an
                    // earlier expand on this instance also counts.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is assigned before the broadcast, so a receiver
                                // calling getCurrentPlaylist gets the new playlist.
                                currentPlaylist = loadedPlaylist;
                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(playlistLoadedIntent);
                            }
                        } else {
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        }
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist expandedPlaylist = null;
                // The static is read once into a local so later writes to it do not change the
                // playlist being expanded.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each id defaults to 0 when absent; all four are passed to getStringArray, so
                    // the caller must supply valid array resources.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string counts as no filename; a null filename gives
                    // hasFilename true, reaches savePlaylist and ends as ERROR_SAVING.
                    boolean hasFilename = !("".equals(outputFilename));
                    boolean saveRequested = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    boolean saveAfterExpanding = hasFilename && saveRequested;
                    boolean expandFailed = false;
                    // expandFailed stops the final else-if from overwriting CANCELLED_EXPANDING
                    // with ERROR_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandFailed = true;
                    }
                    if (!expandFailed && playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander receives only id and name in its constructor; the
                            // remaining metadata is copied field by field before expanding.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.image = playlist.image;
                                playlistExpander.author = playlist.author;
                                playlistExpander.website = playlist.website;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel that arrives during expansion wins
                    // even when a playlist was built.
                    boolean expandCancelled = playlistExpander != null && playlistExpander.isCancelled();
                    if (expandCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the playlist as it was before expansion, and is
                        // called before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        // Saving happens after the EXPANDED broadcast, so a failed save changes
                        // the status to ERROR_SAVING after receivers were told of success.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, outputFilename);
                        }
                    } else if (!expandFailed) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist means playlistId is still null, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on success; if currentPlaylist is null it ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }
    
    /**
     * A max age of 0 means a file loaded through this intent is never reported as stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio540072_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so cancel reaches a load or expand
        // already running on the worker thread. The intent is still passed to super, and
        // onHandleIntent ignores ACTION_CANCEL.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
