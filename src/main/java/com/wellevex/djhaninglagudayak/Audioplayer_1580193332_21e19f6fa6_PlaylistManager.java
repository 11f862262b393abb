/*
 * Runs playlist work (load from a file, expand from string-array resources, save to a file) as
 * queued intents on an IntentService worker thread, and reports each outcome through local
 * broadcasts. onHandleIntent dispatches by action to loadPlaylist, the inline expand branch, or
 * savePlaylist. Each step records a PlaylistStatus both in the volatile field and in
 * SharedPreferences, so other components can poll it through the static is... helpers. A
 * successful load or expand stores its result in the static currentPlaylist, which later expand
 * and save requests read. Cancellation arrives on the main thread in onStartCommand and is seen by
 * the worker through the volatile cancelled flag and the loader and expander objects.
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

public class Audioplayer_1580193332_21e19f6fa6_PlaylistManager extends IntentService
{
    /**
     * Shared prefix string; it is not used by the other members here.
     */
    public static String getPrefix ()
    {
        return "com.wellevex.djhaninglagudayak.Audioplayer_1580193332_21e19f6fa6.PlaylistManager.";
    };
    public static final String PREFS_NAME = "com.wellevex.djhaninglagudayak.Audioplayer_1580193332_21e19f6fa6.PlaylistManager";
    /**
     * Replaced by each load and each save, so at any moment it refers to the most recent one;
     * onDestroy and onStartCommand read it from the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so it outlives this service instance; set only after a successful load or expand, and
     * read by ACTION_EXPAND and ACTION_SAVE.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist ()
    {
        return (currentPlaylist);
    }
    static void setCurrentPlaylist (Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Set from the main thread in onStartCommand and never reset, so once a cancel arrives every
     * later request handled by this instance is treated as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

/*
 * The current PlaylistStatus is stored in SharedPreferences under KEY_STATUS,
 * so that it can be read from other components with readStatus and the is... helpers.
 */
    static PlaylistStatus readStatus (ContextWrapper contextWrapper)
    {
        // Returns UNKNOWN if the preferences cannot be opened or if no status has been written
        // yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings;
        settings = contextWrapper.getSharedPreferences (PREFS_NAME, MODE_PRIVATE);
        if (settings == null)
        {
            return status;
        }
        if (settings.contains(KEY_STATUS))
        {
            String statusName = settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name ());
            // The stored value is always written by putStatus as an enum name, so valueOf maps it
            // back to the same constant.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }
    private void putStatus (String key, PlaylistStatus status)
    {
        SharedPreferences settings;
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings == null)
        {
            return;
        }
        SharedPreferences.Editor editor = settings.edit ();
        if (editor == null)
        {
            return;
        }
        editor.putString(key, status.name ());
        // commit writes synchronously, so a readStatus issued right after setStatus returns sees
        // the new value.
        editor.commit();
    }
    private void setStatus (PlaylistStatus status)
    {
        // The field feeds the EXTRA_STATUS of the broadcasts; the preference copy serves other
        // components.
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    static boolean isExpanding (ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding (ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding (ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    static final public String
            ACTION_LOAD = "com.wellevex.djhaninglagudayak.Audioplayer_1580193332_21e19f6fa6.PlaylistManager.action.LOAD",
            ACTION_EXPAND = "com.wellevex.djhaninglagudayak.Audioplayer_1580193332_21e19f6fa6.PlaylistManager.action.EXPAND",
            ACTION_SAVE = "com.wellevex.djhaninglagudayak.Audioplayer_1580193332_21e19f6fa6.PlaylistManager.action.SAVE",
            ACTION_CANCEL = "com.wellevex.djhaninglagudayak.Audioplayer_1580193332_21e19f6fa6.PlaylistManager.action.CANCEL",

	    BROADCAST_PLAYLIST_LOADED = "com.wellevex.djhaninglagudayak.Audioplayer_1580193332_21e19f6fa6.PlaylistManager.broadcast.PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_NOT_LOADED = "com.wellevex.djhaninglagudayak.Audioplayer_1580193332_21e19f6fa6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
        BROADCAST_PLAYLIST_EXPANDED = "com.wellevex.djhaninglagudayak.Audioplayer_1580193332_21e19f6fa6.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = "com.wellevex.djhaninglagudayak.Audioplayer_1580193332_21e19f6fa6.PlaylistManager.broadcast.PLAYLIST_SAVED",
            BROADCAST_ERROR = "com.wellevex.djhaninglagudayak.Audioplayer_1580193332_21e19f6fa6.PlaylistManager.broadcast.ERROR",

        // NB PlaylistManager sets this status in SharedPreferences, not in an Intent's extra.
	        KEY_STATUS = "STATUS";

    static final public String // extra keys.
	    EXTRA_FILENAME = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILENAME",
	    EXTRA_MAX_AGE_MILLISECS = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.MAX_AGE_MILLISECS",
	    EXTRA_SAVE_AFTER_EXPANDING = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        EXTRA_STATUS = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.STATUS",
        EXTRA_PLAYLIST_ID = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.PLAYLIST_ID",
        EXTRA_FILES_RES_ID = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID =	"com.wellevex.djhaninglagudayak.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static Intent createLoadIntent (Context context, String filename)
    {
        Intent intent = new Intent (ACTION_LOAD, null, context, Audioplayer_1580193332_21e19f6fa6_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so intents built here load
        // any saved playlist regardless of its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    public Audioplayer_1580193332_21e19f6fa6_PlaylistManager ()
    {
        super("Audioplayer_1580193332_21e19f6fa6_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy ()
    {
        // Cancel PlaylistLoader before destroying.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
        {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

	// Handles ACTION_CANCEL immediately, before queued intents are processed.
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the loader and expander while the worker is still busy with an earlier request.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction ()))
		{
			// Set cancelled flag.
            cancelled = true;
            if (loader != null)
            {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // The cancel intent itself is still passed to the base class and queued, where
            // onHandleIntent ignores it.
            stopSelf();
		}
        return super.onStartCommand (intent, flags, startId);
    }
    @Override
    protected void onHandleIntent (Intent intent)
    {
        String action;
        Playlist playlist = null;
        String filename;
        // Check the action
        if (intent != null)
        {
            action = intent.getAction ();
            if (ACTION_LOAD.equals(action))
            {
                setStatus (PlaylistStatus.LOADING);
                filename = intent.getStringExtra (EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMillis = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails at once with ERROR_LOADING; no loader is
                // created.
                if ((filename == null) || "".equals(filename))
                {
                    setStatus (PlaylistStatus.ERROR_LOADING);
                    broadcastError (filename, null);
                }
                else
                {
                    playlist = loadPlaylist (filename, maxAgeMillis);
                    // A cancel can arrive at any point during the load; it takes precedence even
                    // when a playlist was returned.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                    {
                        setStatus (PlaylistStatus.CANCELLED_LOADING);
                        broadcastError (filename, null);
                    }
                    else if ((playlist != null))
                    {
                        // Send loaded signal.
                        if (playlist != null)
                        {
                            Intent intentSignal = new Intent ();
                            intentSignal.setAction (BROADCAST_PLAYLIST_LOADED);
                            intentSignal.addCategory (Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only on a successful load, before
                            // listeners are notified.
                            setCurrentPlaylist (playlist);
                            intentSignal.putExtra (EXTRA_FILENAME, filename);
                            intentSignal.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast (intentSignal);
                        }
                    }
                    else
                    {
                        Intent intentSignal = new Intent ();
                        intentSignal.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
                        intentSignal.addCategory (Intent.CATEGORY_DEFAULT);
                        // Holds STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, also when
                        // the loader reported failure without throwing.
                        intentSignal.putExtra (EXTRA_STATUS, status.name ());
                        intentSignal.putExtra (EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast (intentSignal);
                    }

                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                String playlistId;
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                boolean saveExpandedPlaylist;

                setStatus (PlaylistStatus.EXPANDING);
                // Requires a current playlist; report an error if there is none.
                Playlist previousPlaylist = getCurrentPlaylist ();
                if (previousPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
                }
                else
                {
                    playlistId = previousPlaylist.id;
                    // Resource ids default to 0 when the extras are absent.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Accept nulls.
                    saveExpandedPlaylist = ! "".equals (filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this request was handled skips the expander
                    // entirely.
                    if (cancelled)
                    {
                        playlist = null;
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, previousPlaylist.id);
                    }
                    else if (previousPlaylist != null)
                    {
                        Resources resources = getResources ();
                        if (resources != null)
                        {
                            // The new expander keeps the previous playlist's id and name, so the
                            // expanded playlist reports the same id.
                            expander = new Playlist.PlaylistExpander (previousPlaylist.id, previousPlaylist.name);
                            if (expander != null)
                            {
                                String[] selectedFiles = resources.getStringArray (filesResId);
                                String[] selectedTitles = resources.getStringArray (titlesResId);
                                String[] selectedDescriptions = resources.getStringArray (descriptionsResId);
                                String[] selectedTrackTypes = resources.getStringArray (trackTypesResId);
                                // The expanded playlist inherits description, author, image and website
                                // from the one it replaces.
                                expander.description = previousPlaylist.description;
                                expander.author = previousPlaylist.author;
                                expander.image = previousPlaylist.image;
                                expander.website = previousPlaylist.website;
                                playlist = expander.expand(selectedFiles, selectedTitles, selectedDescriptions, selectedTrackTypes).build ();
                            }
                        }
                    }
                    // Cancel if the expander flag is set.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told with the previous playlist, before currentPlaylist
                        // is replaced below.
                        AudioService.onPlaylistExpanded(previousPlaylist);
                        // Broadcast that expansion has completed.
                        if (playlist != null)
                        {
                            Intent intentSignal = new Intent ();
                            intentSignal.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentSignal.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist (playlist);
                            intentSignal.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentSignal);
                        }
                        // Save the expanded playlist.
                        if (saveExpandedPlaylist)
                        {
                            // Runs only if the expand succeeded; status then goes EXPANDED,
                            // SAVING, then SAVED or ERROR_SAVING. With a null filename the save
                            // flag stays true and savePlaylist reports ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else if (!cancelled)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError (null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever the current playlist is; if none has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                setStatus (PlaylistStatus.SAVING);
                filename = intent.getStringExtra (EXTRA_FILENAME);
                playlist = getCurrentPlaylist ();
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand.
            }
        }
    }

    private void savePlaylist (Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, fails at once without touching the loader.
        if ((playlist == null) || (filename == null) || ("".equals (filename)))
        {
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError (filename, null);
        }
        else
        {
            setStatus (PlaylistStatus.SAVING);
            // Use this constructor to convert in to a PlaylistLoader.
            loader = new Playlist.PlaylistLoader (playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                // Write the Playlist to the selected file.
                loader.save(this, filename);
                setStatus (PlaylistStatus.SAVED);
                broadcastSaved(filename);
            }
            catch (IOException e)
            {
                // Only an IOException is caught; status ends as ERROR_SAVING and an error
                // broadcast follows.
                e.printStackTrace();
                setStatus (PlaylistStatus.ERROR_SAVING);
                broadcastError (filename, null);
            }
        }
    }
    /**
     * Returns the playlist only when the load succeeded and is fresh enough; in every other case
     * it returns null and leaves the reason in status. On cancellation without failure the status
     * stays LOADING and the caller detects the cancel itself.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader ();
        if (loader == null)
        {
            return (playlist);
        }
        try
        {
            // The time is taken before the load, so a slow read does not add to the measured age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed())
            {
                // No playlist is returned.
                if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            else
            {
                long age = now - loader.timestamp;
                // A timestamp in the future (negative age) also counts as stale. For example, with
                // the default one-day limit of 86,400,000 ms and a file timestamp 90,000,000 ms
                // before now, age 90,000,000 exceeds the limit, so the status is STALE and null is
                // returned.
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
                {
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Set the current playlist in Audio Service.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return (playlist);
    }
    // Broadcast that saving has completed.
    private void broadcastSaved (String filename)
    {
        Intent intentSignal = new Intent ();
        intentSignal.setAction(BROADCAST_PLAYLIST_SAVED);
        intentSignal.addCategory(Intent.CATEGORY_DEFAULT);
        intentSignal.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intentSignal);
    }
    /**
     * The error extra carries the status field at the moment of the call, so callers set the
     * failure status before calling this; the filename and id extras are added only when non-null.
     */
    private void broadcastError (String filename, String playlistId)
    {
        // Notify subscribers of the failure and the current status.
        Intent intentSignal = new Intent ();
        intentSignal.setAction(BROADCAST_ERROR);
        intentSignal.addCategory(Intent.CATEGORY_DEFAULT);
        intentSignal.putExtra(EXTRA_STATUS, status.name ());
        if (filename != null)
        {
            intentSignal.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intentSignal.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intentSignal);
    }
}
