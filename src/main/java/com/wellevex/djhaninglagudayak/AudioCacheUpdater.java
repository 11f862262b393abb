/*
 * IntentService that records one finished download in the cache index named by
 * AUDIO_CACHE_FILENAME and writes that index back to its private file. It reuses the map
 * registered under that name, or else loads or creates one and registers it so later calls share
 * it. The item then gets its path, is flagged stored and is marked DOWNLOADED, which also notifies
 * the map's status listener. A local broadcast ending in SAVED or ERROR carries back every extra
 * of the request.
 */
package com.wellevex.djhaninglagudayak;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Marks a finished download in a cache index that is not the current one, and saves that index
 * under its own name. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 4;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.cacheNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast, although onStartCommand has already put
        // the service in the foreground.
        if (!"com.wellevex.djhaninglagudayak.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        String fileName = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.KEY");
        String path = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.PATH");
        String result;

        try {
            // The index in memory is used when one is registered, else the saved one.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);

            if (cacheMap == null) {
                try {
                    InputStream in = openFileInput(fileName);
                    try {
                        cacheMap = AudioCacheMap.load(in);
                    } finally {
                        in.close();
                    }
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map of the default size instead of failing.
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                // Only a map loaded or created here is registered; an already registered map is
                // left as it is.
                AudioCacheService.registerCacheMap(fileName, cacheMap);
            }

            // setItem creates the item, so setStored and setStatus find it. setItem may also trim
            // older entries and delete their files.
            cacheMap.setItem(key, path);
            cacheMap.setStored(key, true);
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

            OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                cacheMap.save(out);
            } finally {
                out.close();
            }
            result = "SAVED";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }

        // The reply carries the request's extras: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
        Intent response = new Intent("com.wellevex.djhaninglagudayak.AudioCacheUpdater.broadcast." + result);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
