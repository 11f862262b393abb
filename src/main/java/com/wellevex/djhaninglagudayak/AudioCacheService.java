/*
 * Runs an Android service that keeps a map of audio items keyed by source URI, queues their
 * downloads through FileDownloader, and has AudioCacheSaver and AudioCacheLoader save and load the
 * map under a file name. Those workers report back through local broadcasts, which four receivers
 * registered in onCreate turn into item status changes and rebroadcast as AudioCache events.
 * currentFileName, cacheMap and a static registry of maps by name tie the save, load, switch and
 * merge paths together, while savingFileName and loadingFileName hold back a repeat request for a
 * name already in flight. pendingDownloads and foregroundCount keep the download notification in
 * the foreground until the last tracked download ends, when any unsaved changes are saved.
 */
package com.wellevex.djhaninglagudayak;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Besides being started with action intents, the service is bound through ServiceBinder, so the
 * public methods below are also called on the instance directly; both routes work on the same
 * fields.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Set in onCreate and used by every broadcast helper and receiver registration, so nothing
     * here may broadcast before onCreate has run.
     */
    LocalBroadcastManager localBroadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    /**
     * Built lazily once and reused for the queued and progress notifications, so each keeps the
     * same title, icon and channel.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Maps by cache file name, shared by every instance because the field is static, and kept
     * after onDestroy. Created on the first registration; a ConcurrentHashMap rejects null keys
     * and values, which the callers guard against.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * URIs whose downloads this service is waiting on; set to null rather than left empty once the
     * last one is removed. A URI here makes a later download() call for it return true at once.
     */
    private Set<String> pendingDownloads;
    /**
     * Name the current map is saved and loaded under; the empty string means no file has been
     * chosen yet, which switchFile treats as a first choice.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight, so a second save of the same name is skipped; reset to the empty
     * string when the saver reports SAVED, CANCELLED or ERROR for it.
     */
    private String savingFileName;
    /**
     * Millisecond timestamps compared by hasUnsavedChanges; saveStartTime is copied into
     * lastSaveTime only when the save it belongs to reports SAVED.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;
    /**
     * Name of the load in flight, used like savingFileName to skip a repeat loadFile for the same
     * name.
     */
    private String loadingFileName;
    /**
     * Name to load once the current save ends; the saver receiver loads it, and loadFile clears it
     * when that name is loaded directly.
     */
    private String pendingFileName = "";
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Count of queued downloads holding the foreground notification, raised in
     * startForegroundNotification and lowered as tracked downloads end.
     */
    private int foregroundCount;

    /**
     * First constructor argument for each AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * startForeground with the same notification id replaces the shown notification, so repeated
     * calls keep one notification while the count records how many downloads hold it.
     */
    private void startForegroundNotification(Notification notification) {
        ++foregroundCount;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers cacheMap under key, or removes key when cacheMap is null; a null or empty key is
     * ignored, so no map is stored under the empty name.
     */
    public static void registerCacheMap(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();

            if (cacheMaps != null) {
                if (cacheMap != null)
                    cacheMaps.put(key, cacheMap);
                else
                    cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any registration, or when nothing is registered
     * under key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        AudioCacheMap cacheMap = null;

        if (key != null && key.length() > 0 && cacheMaps != null)
            cacheMap = cacheMaps.get(key);

        return cacheMap;
    }

    /**
     * Records in the service's private preferences that key needs no further merge, so
     * mergeAndDelete skips it from then on. apply writes to disk in the background, while
     * isMarkedNotFound already reads the new value from memory.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver for key as a foreground service after registering cacheMap under key.
     * A save of the name already in flight is skipped. saveStartTime is taken here, before the
     * saver starts.
     */
    private void saveCache(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0
                && cacheMap != null && !key.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            registerCacheMap(key, cacheMap);
            intent.putExtra("com.wellevex.djhaninglagudayak.extra.FILENAME", key);
            savingFileName = key;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes the map for key current and sets currentFileName. A map already in the registry is
     * reused with this service's listeners put on it; with merge, the items of the map it replaces
     * are merged into it first.
     */
    private void setCurrentFile(String key, boolean merge) {
        AudioCacheMap existingCache = getCacheMap(key);

        // With no registered map for the key, a fresh map becomes current and a load is started.
        // Its result arrives later through the LOADED broadcast. With merge, the fresh map starts
        // with the items of the map being replaced.
        if (existingCache == null) {
            AudioCacheMap previousCache = this.cacheMap;
            this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            if (merge && previousCache != null)
                this.cacheMap.merge(previousCache);
            this.cacheMap.statusListener = itemStatusListener;
            registerCacheMap(key, this.cacheMap);
            loadFile(key);
        }
        else {
            // A registered map may carry other listeners or none, so both are replaced before it
            // becomes current.
            existingCache.deleteListener = deleteListener;
            existingCache.statusListener = itemStatusListener;
            // Skipped when the registered map already is the current one, which would otherwise
            // merge a map into itself.
            if (merge && this.cacheMap != null && existingCache != this.cacheMap)
                existingCache.merge(this.cacheMap);
            this.cacheMap = existingCache;
        }

        currentFileName = key;
    }

    /**
     * Reads the flag written by markNotFound; false for a null or empty key or a key never marked.
     */
    private static boolean isMarkedNotFound(Context context, String key) {
        boolean isMarked = false;

        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                isMarked = prefs.getBoolean("notfound_" + key, false);
            }
        }

        return isMarked;
    }

    /**
     * Saves under currentFileName only when a change is newer than the last completed save; called
     * when the last tracked download ends and in onDestroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFileName, cacheMap);
        }
    }

    /**
     * Saves the current map under its current name before switchFile moves to another file.
     */
    private void saveCurrentCache() {
        registerCacheMap(currentFileName, cacheMap);
        persistCache(currentFileName);
    }

    private boolean hasUnsavedChanges() {
        // Timestamps are in milliseconds. A change at 1000 and a completed save at 1500 give
        // false; a later change at 1600 gives true. lastSaveTime is set only when the saver
        // reports SAVED, to the time that save started, so a change made while it ran and a
        // cancelled or failed save leave the changes counted as unsaved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id matches the one created in onCreate; before Android O it is ignored.
     * setOnlyAlertOnce keeps each progress update from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            Context context = getApplicationContext();

            String channelId = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(context, channelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Called by AudioCacheMap with the outcome of deleting an item's file; success rebroadcasts
     * DELETED, failure an ERROR naming the path. It is declared above cacheMap because field
     * initializers run in textual order and cacheMap's initializer passes it to the constructor.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            }
            else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Initial map with no file name; onCreate replaces it when it is null or
     * AudioCacheMap.DEFAULT, and onDestroy sets it to null, after which the public accessors fall
     * back to defaults.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Saves the current map under key, which may differ from currentFileName when a SAVE_CACHE
     * intent names another file.
     */
    private void persistCache(String key) {
        saveCache(key, cacheMap);
    }

    /**
     * Each status change reported to this listener stamps lastChangeTime, which is what makes
     * hasUnsavedChanges true, then goes out as a STATUS_CHANGE broadcast and to statusListener
     * when one is set.
     */
    private AudioCacheApi.StatusListener itemStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            broadcastStatusChange(key, status);

            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Creates the set on first use; adding a URI already there changes nothing, so the DOWNLOADING
     * event after download() does not track it twice.
     */
    private void trackPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(key);
    }

    /**
     * Starts AudioCacheLoader for key unless that name is already loading; the map arrives later
     * as LOADED. Loading key directly also satisfies a waiting request for the same name, so it is
     * not loaded again after the next save.
     */
    final void loadFile(String key) {
        if (key != null && key.length() > 0 && !key.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.wellevex.djhaninglagudayak.extra.FILENAME", key);
            loadingFileName = key;
            startService(intent);

            if (key.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    /**
     * Handles FileDownloader events. currentMap is the cache file name carried by the event, which
     * download() attaches to its request as currentFileName, so an event counts for the current
     * map when that name is still current, or when the URI is an item of the current map after a
     * switch.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String currentMap = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentMap =
                    (currentMap != null && currentMap.equals(currentFileName));

            if ("com.wellevex.djhaninglagudayak.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.FROM_URI");

                // Tracking the URI here means its later DOWNLOADED, CANCELLED or ERROR event is
                // treated as a pending download and lowers foregroundCount.
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentMap || cacheMap.containsKey(fromUri))) {
                    final String toPath = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    trackPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.wellevex.djhaninglagudayak.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentMap
                            || cacheMap.containsKey(fromUri)) {
                        final String toPath = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.TO_PATH");
                        cacheMap.setStored(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Autoplay fires the PendingIntent sent with the download request; a
                        // cancelled PendingIntent is skipped silently and the rest of the handling
                        // still runs.
                        if (intent.getBooleanExtra("com.wellevex.djhaninglagudayak.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent =
                                    intent.getParcelableExtra("com.wellevex.djhaninglagudayak.extra.AUTOPLAY_INTENT");

                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // Computed before the URI is removed from the set below, since
                        // isPendingDownload would be false afterwards.
                        boolean notify = isCurrentMap || isPendingDownload(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // DOWNLOADED is rebroadcast for every event that reaches this branch,
                        // tracked or not; only the foreground bookkeeping depends on notify.
                        broadcastDownloaded(fromUri, toPath);

                        if (notify) {
                            --foregroundCount;

                            // The count rises once per queued download and falls once per
                            // finished, cancelled or failed tracked download. Clamping at zero
                            // keeps an extra event from driving it negative. Only when the last
                            // one ends is the cache saved and the notification removed, in that
                            // order.
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // A download requested while another cache file was current is recorded in
                    // that file by AudioCacheUpdater, whose reply arrives in
                    // AudioCacheUpdaterReceiver. This runs even when the URI was also updated in
                    // the current map above.
                    if (!isCurrentMap) {
                        final String toPath = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.TO_PATH");
                        if (currentMap != null && !currentMap.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent updaterService = new Intent("com.wellevex.djhaninglagudayak.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the event are copied first, so the three extras
                                // below override any same-named keys.
                                updaterService.putExtras(intent.getExtras());
                            }
                            updaterService.putExtra("com.wellevex.djhaninglagudayak.extra.AUDIO_CACHE_FILENAME", currentMap);
                            updaterService.putExtra("com.wellevex.djhaninglagudayak.extra.KEY", fromUri);
                            updaterService.putExtra("com.wellevex.djhaninglagudayak.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterService);
                        }
                    }
                }
            }

            if ("com.wellevex.djhaninglagudayak.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentMap || cacheMap.containsKey(fromUri))) {
                    long bytesReceived = intent.getLongExtra("com.wellevex.djhaninglagudayak.extra.PROGRESS_BYTES", 0);
                    long contentLength = intent.getLongExtra("com.wellevex.djhaninglagudayak.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.TO_PATH");
                    // Filename for the notification text: the part after the last slash, else
                    // after the last backslash when there is no slash. For /data/cache/a.mp3 it is
                    // a.mp3; a path with neither separator is used whole, and a missing path
                    // leaves it empty.
                    String filename = "";

                    if (toPath != null) {
                        int pos = toPath.lastIndexOf('/');

                        if (pos < 0) pos = toPath.lastIndexOf('\\');
                        filename = (pos >= 0) ? toPath.substring(pos + 1) : toPath;
                    }

                    // Both byte counts are cast to int, so counts beyond Integer.MAX_VALUE do not
                    // keep their value; missing extras give 0.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) contentLength, (int) bytesReceived, false)
                            .build();

                    // Posting with the startForeground notification id updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.wellevex.djhaninglagudayak.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.FROM_URI");

                if (fromUri != null
                        && fromUri.length() > 0
                        && (isCurrentMap || cacheMap.containsKey(fromUri))) {
                    // CANCELLED and ERROR repeat the DOWNLOADED bookkeeping: set the item status,
                    // drop the URI from the set, and lower foregroundCount when the URI was
                    // tracked or belongs to the current file.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                    boolean notify = isCurrentMap || isPendingDownload(fromUri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    if (notify) {
                        --foregroundCount;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.wellevex.djhaninglagudayak.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentMap || cacheMap.containsKey(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                    // A message from the downloader is passed on with the URI; without one a bare
                    // ERROR is sent.
                    final String errMessage = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.ERROR_MESSAGE");
                    if (errMessage != null && errMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errMessage);
                    }
                    else {
                        broadcastError();
                    }

                    boolean notify = isCurrentMap || isPendingDownload(fromUri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    if (notify) {
                        --foregroundCount;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies. Only the reply for the name in savingFileName is acted on,
     * so a late reply for an earlier save does nothing. Each outcome clears savingFileName and
     * then loads pendingFileName if one waits.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.wellevex.djhaninglagudayak.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.FILENAME");

                if (key != null && key.equals(savingFileName)) {
                    lastSaveTime = saveStartTime;
                    broadcastSaved(key);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ("com.wellevex.djhaninglagudayak.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.FILENAME");

                if (key != null && key.equals(savingFileName)) {
                    broadcastCancelled(key);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ("com.wellevex.djhaninglagudayak.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.FILENAME");

                if (key != null && key.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. A reply flagged MERGE_AND_DELETE answers mergeAndDelete
     * and is matched through the registry, not loadingFileName; a plain reply is applied only when
     * its name is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.wellevex.djhaninglagudayak.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String key = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.FILENAME");

                if (key != null && key.length() > 0) {
                    // Merge path: the map registered under key takes in the current items, becomes
                    // current under currentFileName, and then the old file, its registry entry and
                    // any later merge request for key are removed. Nothing happens when key is
                    // current or no map is registered under it.
                    if (intent.getBooleanExtra("com.wellevex.djhaninglagudayak.extra.MERGE_AND_DELETE", false)) {
                        boolean changed = false;
                        
                        if (!key.equals(currentFileName)) {
                            AudioCacheMap mergeMap = getCacheMap(key);

                            if (mergeMap != null) {
                                if (mergeMap != null) {
                                    mergeMap.deleteListener = deleteListener;
                                    mergeMap.statusListener = itemStatusListener;

                                    if (mergeMap != cacheMap && cacheMap != null)
                                        mergeMap.merge(cacheMap);

                                    // Registering under currentFileName keeps the registry
                                    // pointing at the merged map, so the next save of the current
                                    // file writes it.
                                    cacheMap = mergeMap;
                                    registerCacheMap(currentFileName, cacheMap);
                                }
                                
                                // getFileStreamPath resolves key inside the app's private files
                                // directory; the file is deleted in the background and the result
                                // is not used.
                                File file = getFileStreamPath(key);
                                final String path = file.getAbsolutePath();
                                
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onDeleteResult(boolean deleted) {
                                                    
                                                }
                                            }
                                    );
                                    deleteTask.execute(path);
                                }

                                // Marking key stops mergeAndDelete from asking to merge it again,
                                // even if deleting the file fails.
                                markNotFound(AudioCacheService.this, key);

                                if (key != null && key.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(key);
                                
                                changed = true;
                            }
                        }

                        // The merge counts as a change, so the next saveIfChanged writes the
                        // merged map; LOADED is sent with the merged file's name.
                        if (changed) {
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(key);
                        }
                    }
                    else if (key.equals(currentFileName)) {
                        // A plain load applies only while key is still current; a reply for a file
                        // switched away from is ignored. With merge true, when the registry holds
                        // a map for key other than the current one, items gathered in the current
                        // map while the file loaded are merged into it.
                        setCurrentFile(key, true);
                        
                        if (key.equals(pendingFileName))
                            pendingFileName = "";

                        // Stamped as a change so the merged result is saved at the next
                        // saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(key);

                        loadingFileName = "";
                    }
                }
            }

            // A cancelled or failed load clears loadingFileName so the same name can be requested
            // again.
            if ("com.wellevex.djhaninglagudayak.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.FILENAME");

                if (key != null && key.equals(loadingFileName)) {
                    broadcastCancelled(key);

                    loadingFileName = "";
                }
            }

            if ("com.wellevex.djhaninglagudayak.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String key = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.FILENAME");
                
                // A merge source that does not exist is marked so mergeAndDelete will not request
                // it again; no error is broadcast for it.
                if (intent.getBooleanExtra("com.wellevex.djhaninglagudayak.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, key);
                }
                else if (key != null && key.equals(loadingFileName)) {
                    broadcastError();

                    loadingFileName = "";
                }
            }

            if ("com.wellevex.djhaninglagudayak.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.FILENAME");

                // Errors from a merge request are dropped without a broadcast and without marking
                // the name, so a later mergeAndDelete can ask for it again.
                if (!intent.getBooleanExtra("com.wellevex.djhaninglagudayak.extra.MERGE_AND_DELETE", false)
                        && key != null
                        && key.equals(loadingFileName)) {
                    broadcastError();

                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads recorded in another cache file. The current
     * map is not touched; only the pending set, foregroundCount and the rebroadcast depend on the
     * reply.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.wellevex.djhaninglagudayak.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.KEY");

                if (fromUri == null || fromUri.length() == 0)
                    return;

                final String toPath = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.PATH");

                if (intent.getBooleanExtra("com.wellevex.djhaninglagudayak.extra.AUTOPLAY", false)) {
                    PendingIntent playIntent =
                            intent.getParcelableExtra("com.wellevex.djhaninglagudayak.extra.AUTOPLAY_INTENT");

                    if (playIntent != null) {
                        try {
                            playIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // ignore
                        }
                    }
                }

                // A tracked URI gets the same ending as a DOWNLOADED event: removed from the set,
                // DOWNLOADED rebroadcast, count lowered and, at zero, a save and the notification
                // removed. An untracked one is only rebroadcast.
                boolean notify = isPendingDownload(fromUri);

                if (notify) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(fromUri, toPath);

                    --foregroundCount;

                    if (foregroundCount <= 0) {
                        foregroundCount = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
                else {
                    broadcastDownloaded(fromUri, toPath);
                }
            }

            // CANCELLED and ERROR from the updater broadcast nothing; they only release a tracked
            // download.
            if ("com.wellevex.djhaninglagudayak.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.KEY");

                if (fromUri == null || fromUri.length() == 0)
                    return;

                boolean notify = isPendingDownload(fromUri);

                if (notify) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    --foregroundCount;

                    if (foregroundCount <= 0) {
                        foregroundCount = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }

            if ("com.wellevex.djhaninglagudayak.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.KEY");

                if (fromUri == null || fromUri.length() == 0)
                    return;

                boolean notify = isPendingDownload(fromUri);

                if (notify) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    --foregroundCount;

                    if (foregroundCount <= 0) {
                        foregroundCount = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * False for a null URI or while no download is tracked.
     */
    final boolean isPendingDownload(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Outgoing events all go through localBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers in this process registered for these actions see them. This form sends an ERROR
     * with no message and an empty FILE.
     */
    final void broadcastError() {
        Intent response = new Intent();
        response.setAction("com.wellevex.djhaninglagudayak.AudioCache.broadcast.ERROR");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.wellevex.djhaninglagudayak.extra.FILE", "");
        localBroadcastManager.sendBroadcast(response);
    }

    /**
     * ERROR with the item key in FILE and a readable message, used for failed downloads and failed
     * deletes.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent response = new Intent();
        response.setAction("com.wellevex.djhaninglagudayak.AudioCache.broadcast.ERROR");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.wellevex.djhaninglagudayak.extra.ERROR_MESSAGE", message);
        response.putExtra("com.wellevex.djhaninglagudayak.extra.FILE", key);
        localBroadcastManager.sendBroadcast(response);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent response = new Intent();
        response.setAction("com.wellevex.djhaninglagudayak.AudioCache.broadcast.DOWNLOADED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.wellevex.djhaninglagudayak.extra.FROM_URI", fromUri);
        response.putExtra("com.wellevex.djhaninglagudayak.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(response);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        final Intent response = new Intent();
        response.setAction("com.wellevex.djhaninglagudayak.AudioCache.broadcast.DOWNLOADING");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.wellevex.djhaninglagudayak.extra.FROM_URI", fromUri);
        response.putExtra("com.wellevex.djhaninglagudayak.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(response);
    }

    /**
     * SAVED, LOADED and CANCELLED carry the cache file name in FILENAME; the download events carry
     * FROM_URI and TO_PATH instead.
     */
    private void broadcastSaved(String key) {
        final Intent response = new Intent();
        response.setAction("com.wellevex.djhaninglagudayak.AudioCache.broadcast.SAVED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.wellevex.djhaninglagudayak.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(response);
    }

    final void broadcastLoaded(String key) {
        final Intent response = new Intent();
        response.setAction("com.wellevex.djhaninglagudayak.AudioCache.broadcast.LOADED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.wellevex.djhaninglagudayak.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(response);
    }

    final void broadcastCancelled(String key) {
        final Intent response = new Intent();
        response.setAction("com.wellevex.djhaninglagudayak.AudioCache.broadcast.CANCELLED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.wellevex.djhaninglagudayak.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(response);
    }

    /**
     * The state goes out as its enum constant name, so receivers must parse it by name; renaming a
     * constant changes what they receive.
     */
    private void broadcastStatusChange(String fromUri, CacheItem.CacheState state) {
        Intent response = new Intent();
        response.setAction("com.wellevex.djhaninglagudayak.AudioCache.broadcast.STATUS_CHANGE");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.wellevex.djhaninglagudayak.extra.STATUS", state.name());
        response.putExtra("com.wellevex.djhaninglagudayak.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(response);
    }

    /**
     * Sent instead of starting a download when the item is stored and its file still exists.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        final Intent response = new Intent();
        response.setAction("com.wellevex.djhaninglagudayak.AudioCache.broadcast.ALREADY_IN_CACHE");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.wellevex.djhaninglagudayak.extra.FROM_URI", fromUri);
        response.putExtra("com.wellevex.djhaninglagudayak.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(response);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        final Intent response = new Intent();
        response.setAction("com.wellevex.djhaninglagudayak.AudioCache.broadcast.DELETED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.wellevex.djhaninglagudayak.extra.FROM_URI", fromUri);
        response.putExtra("com.wellevex.djhaninglagudayak.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(response);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Binder given to clients
        return new ServiceBinder<>(this);
    }

    /**
     * localBroadcastManager is set first because every receiver registration below and every
     * broadcast depends on it. On Android O and later the channel must exist before the foreground
     * notification is posted.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            String channelId = "audio_cache";
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel =
                    new NotificationChannel(channelId, name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // A map that is null or AudioCacheMap.DEFAULT is replaced with a new map carrying
        // deleteListener.
        if (cacheMap == null || cacheMap == AudioCacheMap.DEFAULT)
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

        cacheMap.statusListener = itemStatusListener;

        // The null checks keep each receiver registered once; onDestroy unregisters it and sets
        // the field back to null.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.wellevex.djhaninglagudayak.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.wellevex.djhaninglagudayak.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.wellevex.djhaninglagudayak.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.wellevex.djhaninglagudayak.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.wellevex.djhaninglagudayak.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.wellevex.djhaninglagudayak.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.wellevex.djhaninglagudayak.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.wellevex.djhaninglagudayak.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Resetting the in-flight names along with registration lets the first save or
                // load of any name proceed.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.wellevex.djhaninglagudayak.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.wellevex.djhaninglagudayak.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.wellevex.djhaninglagudayak.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.wellevex.djhaninglagudayak.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.wellevex.djhaninglagudayak.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.wellevex.djhaninglagudayak.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.wellevex.djhaninglagudayak.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Dispatches one action per start intent. The intent and its action are read without a null
     * check; START_NOT_STICKY means the system does not restart the service with a null intent
     * after killing it. An unknown action falls through to the return.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.wellevex.djhaninglagudayak.AudioCache.action.LOAD_CACHE")) {
            String name = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.FILENAME");
            
            // With no FILENAME extra the current file name is used; if both are empty, loadFile
            // ignores the request.
            if ((name == null || name.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                name = currentFileName;

            loadFile(name);
        }

        if (action.equals("com.wellevex.djhaninglagudayak.AudioCache.action.SAVE_CACHE")) {
            String name = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.FILENAME");

            if ((name == null || name.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                name = currentFileName;

            // With ONLY_IF_CHANGED, the save is skipped when no change is newer than the last
            // completed save; without it the map is saved under name regardless. An empty name is
            // still ignored inside saveCache.
            boolean saveOnly = intent.getBooleanExtra("com.wellevex.djhaninglagudayak.extra.ONLY_IF_CHANGED", false);
            if (!saveOnly || hasUnsavedChanges())
                persistCache(name);
        }

        if (action.equals("com.wellevex.djhaninglagudayak.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.FROM_URI");
            // OVERWRITE becomes download's force argument, which fetches the item again even when
            // it is stored.
            final boolean overwrite = intent.getBooleanExtra("com.wellevex.djhaninglagudayak.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("com.wellevex.djhaninglagudayak.extra.AUTOPLAY", false);
            final PendingIntent playIntent = intent.getParcelableExtra("com.wellevex.djhaninglagudayak.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoPlay, playIntent);
        }

        if (action.equals("com.wellevex.djhaninglagudayak.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.FROM_URI");
            deleteItem(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered first so no late reply changes state while the service shuts
     * down. Any unsaved changes are then sent to the saver, and the listeners are removed from the
     * map, which can outlive this instance in the static registry.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when a client binds again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    /**
     * Plain download: no forced fetch and no autoplay.
     */
    public final boolean startDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled; the receiver's CANCELLED branch releases the
     * download when that event arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED
                    || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.wellevex.djhaninglagudayak.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.wellevex.djhaninglagudayak.extra.FROM_URI", fromUri);
                intent.putExtra("com.wellevex.djhaninglagudayak.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.wellevex.djhaninglagudayak.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when the URI is already pending, when its stored file still exists, or when a
     * download is queued; false with no map, a null or empty URI, or no network. A stored item
     * whose file is gone, or force, falls through to a new download.
     */
    public final boolean download(String fromUri, boolean force, boolean autoplay, PendingIntent fromIntent) {
        boolean result = false;

        if (isPendingDownload(fromUri))
            return true;

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // force skips the stored check, so an existing file is fetched again.
            if (!force && cacheMap.isStored(fromUri)) {
                String toPath = cacheMap.getPath(fromUri);
                File cacheFile = new File(toPath);
                if (cacheFile.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }

            if (NetworkState.isConnected()) {
                // The foreground count rises only for a download that is queued.
                startForegroundNotification(getNotificationBuilder()
                            .setContentText("")
                            .build());

                // Set to QUEUED before the path is generated, so the status listener reports
                // QUEUED and stamps a change.
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                File dir = new File(cacheMap.getCacheDirectory());
                dir.mkdirs();

                // Register the item with its new path before the download starts.
                String toPath = cacheMap.generatePath(fromUri);
                cacheMap.setItem(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.wellevex.djhaninglagudayak.extra.FROM_URI", fromUri);
                intent.putExtra("com.wellevex.djhaninglagudayak.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.wellevex.djhaninglagudayak.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.wellevex.djhaninglagudayak.extra.AUTOPLAY", autoplay);
                // currentFileName travels with the request so the receiver can later tell whether
                // the download belongs to the current file or must go to AudioCacheUpdater.
                intent.putExtra("com.wellevex.djhaninglagudayak.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.wellevex.djhaninglagudayak.extra.TIMESTAMP", System.currentTimeMillis());

                if (fromIntent != null)
                    intent.putExtra("com.wellevex.djhaninglagudayak.extra.AUTOPLAY_INTENT", fromIntent);

                intent.putExtra("com.wellevex.djhaninglagudayak.extra.OVERWRITE", false);

                ArrayList<String> exclusions = new ArrayList<String>();
                exclusions.add("text/html");
                intent.putStringArrayListExtra("com.wellevex.djhaninglagudayak.extra.UNACCEPTABLE_MIME_TYPES", exclusions);

                startService(intent);

                // Tracked after the service start, matching the foregroundCount increment above;
                // together they let the end events release the notification.
                trackPendingDownload(fromUri);

                result = true;
            }
        }

        return result;
    }

    /**
     * Empty string once onDestroy has cleared the map.
     */
    public final String getCacheDirectory() {
        return (cacheMap != null) ? cacheMap.getCacheDirectory() : "";
    }

    /**
     * Changes the current cache file. The same name does nothing. With no current name, the new
     * file adopts the current items by merging; otherwise the current map is saved under its name
     * first and the new file starts without them. filename must be non-null; an empty one does
     * nothing.
     */
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName))
                    return;
                else if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                }
                saveCurrentCache();
            }

            // Reached after the save, or directly when onDestroy has cleared the map, in which
            // case nothing is saved.
            setCurrentFile(filename, false);
        }
    }

    /**
     * Asks AudioCacheLoader to load another cache file for merging; the result comes back as a
     * LOADED event flagged MERGE_AND_DELETE. A marked name or the current file is skipped, and
     * filename must be non-null.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0
                && !isMarkedNotFound(this, filename)
                && !filename.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.wellevex.djhaninglagudayak.extra.FILENAME", filename);
            intent.putExtra("com.wellevex.djhaninglagudayak.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * These accessors work on the current map and return defaults (default item, false, empty
     * string) or do nothing once onDestroy has cleared it.
     */
    public final CacheItem getItem(String key) {
        return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.getDefaultCacheItem();
    }

    public final boolean hasItem(String key) {
        return (cacheMap != null) ? cacheMap.containsKey(key) : false;
    }

    public final String getItemPath(String key) {
        return (cacheMap != null) ? cacheMap.getPath(key) : "";
    }

    public final String getItemTempPath(String key) {
        return (cacheMap != null) ? cacheMap.getTempPath(key) : "";
    }

    public final void setItemSize(String key, int size) {
        if (cacheMap != null)
            cacheMap.setSize(key, size);
    }

    public final void setItemFlag(String key, boolean flagged) {
        if (cacheMap != null)
            cacheMap.setStored(key, flagged);
    }

    public final void setItemSizeAndStatus(String key, int size, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setSizeAndStatus(key, size, status);
    }

    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    public final boolean isStored(String key) {
        return (cacheMap != null) ? cacheMap.isStored(key) : false;
    }

    /**
     * Returns true once a stored item is handled, even before its file is deleted; false with no
     * map, an empty key, no network, or an item not stored. A file still on disk is deleted in the
     * background and the result is reported by broadcast.
     */
    public final boolean deleteItem(final String key) {
        boolean result = false;

        if (cacheMap != null && key != null && key.length() > 0) {
            if (NetworkState.isConnected()) {
                if (cacheMap.isStored(key)) {
                    final String path = cacheMap.getPath(key);

                    if (path != null && path.length() > 0) {
                        File file = new File(path);

                        if (file.exists()) {
                            // The map is held here, since onDestroy clears the field before a
                            // delete that is still running reports back.
                            final AudioCacheMap deletingMap = cacheMap;
                            FileDeleteTask deleteTask = new FileDeleteTask(
                                    new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleteResult(boolean deleted) {
                                    if (deleted) {
                                        deletingMap.setStored(key, false);
                                        deletingMap.setStatus(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, path);
                                    }
                                    else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute(path);
                        }
                        else {
                            // The file is already gone, so the item is reset at once and no
                            // DELETED broadcast is sent.
                            cacheMap.setStored(key, false);
                            cacheMap.setStatus(key, CacheItem.CacheState.READY);
                        }
                    }

                    result = true;
                }
            }
        }

        return result;
    }
}
