/*
 * Runs playlist work on a background worker thread, one queued request at a time: loading a
 * playlist file with an optional age limit, expanding the current playlist from string-array
 * resources, and saving it. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so static helpers such as isLoading can query progress through any
 * ContextWrapper without holding the service instance. Each request ends with a local broadcast
 * carrying the status, filename or playlist id. A successful load or expansion stores its result
 * as the static current playlist, which later expand and save requests read, so a load must come
 * before them. Cancel requests are caught on the main thread in onStartCommand and set flags that
 * the worker checks after each step.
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
public class Audio540079_PlaylistManager extends IntentService {

    private static final String PREFIX="com.wellevex.djhaninglagudayak.Audio540079.PlaylistManager";
    // Extras use a shorter namespace than actions and broadcasts.
    private static final String EXTRA_PREFIX = "com.wellevex.djhaninglagudayak.PlaylistManager";
    static final String LOAD_ACTION = PREFIX+".action.LOAD";
    public static final String LOADED_BROADCAST = PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String NOT_LOADED_BROADCAST = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    static final String EXPAND_ACTION = PREFIX+".action.EXPAND";
    public static final String EXPAND_BROADCAST = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    static final String SAVE_ACTION = PREFIX+".action.SAVE";
    public static final String SAVE_BROADCAST = PREFIX +".broadcast.PLAYLIST_SAVED";
    static final String CANCEL_ACTION = PREFIX+".action.CANCEL";
    public static final String ERROR_BROADCAST = PREFIX + ".broadcast.ERROR";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    public static final String PROPERTIES_NAME = PREFIX;
    public static final String PROPERTIES_STATUS = "STATUS";
    /**
     * In-memory copy of the last status set, read by onDestroy and copied into the status extra of
     * error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; once set it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives a single service instance; written only through setCurrentPlaylist,
     * which the loaded and expanded broadcasts call, and read by the EXPAND and SAVE actions.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getPrefix() { return PREFIX + "."; }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio540079_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent=new Intent(Audio540079_PlaylistManager.LOAD_ACTION,
                null,context,Audio540079_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, whose test requires
        // maxAgeMillis > 0; an intent without this extra gets one day instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        return intent;
    }

    public Audio540079_PlaylistManager() {
        super("Audio540079_PlaylistManager");
    }

    /**
     * Saves only with a non-null playlist and a non-empty filename; any other input, or an
     * IOException from save, ends in ERROR_SAVING and an error broadcast carrying the filename,
     * which may be null. The loader is stored in the field so onDestroy can see it, but onDestroy
     * leaves it alone while status is SAVING.
     */
    private void savePlaylist(Playlist playlist,String filename) {
        if (playlist!=null && filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader!=null) {
                try {
                    loader.save(Audio540079_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }

    /**
     * Returns null on every outcome except a fresh parse. The status set here tells callers why.
     * On isCancelled, status keeps whatever the caller set; hasFailed sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename,long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the load
                // rather than its end.
                long now = System.currentTimeMillis();
                loader.load(this,filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example: with maxAgeMillis of 86400000 (one day) and a timestamp two days old,
                // age is 172800000, which exceeds the limit and gives STALE; a timestamp in the
                // future makes age negative and is also treated as stale.
                long age = now-loader.timestamp;
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist here, before broadcastPlaylistLoaded
                // installs it as the current playlist.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void setStatus(PlaylistStatus status) {
        this.status=status;
        // commit writes synchronously, so the stored status is already readable by getStatus when
        // the broadcast that usually follows is sent.
        saveStatus(PROPERTIES_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(PROPERTIES_NAME, MODE_PRIVATE);
        if (sharedPreferences!=null) {
            SharedPreferences.Editor editor=sharedPreferences.edit();
            if(editor!=null) {
                editor.putString(key,value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; the stored string is expected to be a
     * PlaylistStatus constant name, as saveStatus writes it, since valueOf accepts nothing else.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PROPERTIES_NAME, MODE_PRIVATE);
        if (sharedPreferences!=null && sharedPreferences.contains(PROPERTIES_STATUS)) {
            String name=sharedPreferences.getString(PROPERTIES_STATUS,PlaylistStatus.UNKNOWN.name());
            status=PlaylistStatus.valueOf(name);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context)== PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // A running expansion also counts as loading.
        return ((status== PlaylistStatus.LOADING)||(status== PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status== PlaylistStatus.SAVING)||(status== PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster=LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is not flagged as cancelled, so destroying the
        // service does not interrupt a save.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // an earlier intent is still being handled on the worker thread rather than waiting behind
        // it.
        if ((intent!=null) && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled=true;
            if (loader!=null) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            if (expander!=null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        // The cancel intent is still passed to the superclass and queued; onHandleIntent then
        // reaches the empty CANCEL_ACTION branch and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent sets it to 0 to
                // skip the age check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins over a successfully loaded playlist.
                if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                }
                else if (playlist!=null) {
                    broadcastPlaylistLoaded(filename,playlist);
                }
                else {
                    // Reached when loadPlaylist returned null without a cancellation; the status
                    // extra tells receivers why, for example STALE, NOT_FOUND or ERROR_LOADING.
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(NOT_LOADED_BROADCAST);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_STATUS,status.name());
                    resultIntent.putExtra(EXTRA_FILENAME,filename);
                    broadcaster.sendBroadcast(resultIntent);
                }
            }
            else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist installed by an earlier load or expansion; with
                // none, the request ends in ERROR_EXPANDING with no filename or id.
                final Playlist source = getCurrentPlaylist();
                if (source!=null) {
                    String playlistId = source.id;
                    Playlist expanded = null;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename other than the empty string; a
                    // missing filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean save=((!"".equals(filename))&&intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));

                    // A cancel that arrived before expansion started skips the expansion entirely;
                    // expanded stays null.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,source.id);
                    }
                    else if (source!=null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the source onto the expander before
                                // build so the expanded playlist keeps the source's description,
                                // author, image and website.
                                this.expander.description=source.description;
                                this.expander.author=source.author;
                                this.expander.image=source.image;
                                this.expander.website=source.website;
                                expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (expander!=null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                    else if (expanded!=null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist; the broadcast that follows
                        // then installs the expanded playlist as current.
                        AudioService.onPlaylistExpanded(source);
                        broadcastPlaylistExpanded(expanded);
                        // The save runs only after the expanded broadcast, so status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expanded,filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            }
            else if (SAVE_ACTION.equals(action)) {
                // savePlaylist sets SAVING again on valid input; setting it here first means
                // isSavingOrExpanding reports true even before the input is checked.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist,filename);
            }
            else if (CANCEL_ACTION.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(LOADED_BROADCAST);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is set before sending so receivers that call getCurrentPlaylist in
        // response see the newly loaded one.
        setCurrentPlaylist(playlist);
        resultIntent.putExtra(EXTRA_FILENAME,filename);
        resultIntent.putExtra(Audio540079_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(resultIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(SAVE_BROADCAST);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME,filename);
        broadcaster.sendBroadcast(resultIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(EXPAND_BROADCAST);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces the source as current before the broadcast, so a later
        // SAVE_ACTION saves the expanded version.
        setCurrentPlaylist(playlist);
        resultIntent.putExtra(Audio540079_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(resultIntent);
    }

    /**
     * The status extra comes from the field, so callers must call setStatus before this; the
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename,String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(ERROR_BROADCAST);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS,status.name());
        if (filename!=null) {
            resultIntent.putExtra(EXTRA_FILENAME,filename);
        }
        if (playlistId!=null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        }
        broadcaster.sendBroadcast(resultIntent);
    }

}
