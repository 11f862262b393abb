/*
 * IntentService that writes one registered cache index to private storage on its worker thread and
 * reports the result in a local broadcast. Each start first puts the service in the foreground
 * with the shared cache notification. The FILENAME extra is both the registry key and the file
 * name; the reply action ends in SAVED or ERROR and echoes FILENAME.
 */
package com.wellevex.djhaninglagudayak;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache index registered with AudioCacheService under a name to the app's private file
 * of that name. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from the updater's id 4, so the two foreground notifications do not replace each
     * other.
     */
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs before super queues the intent, so the service enters the
        // foreground on every start, even while an earlier intent is still being handled.
        startForeground(NOTIFICATION_ID, cacheNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The notification the cache's foreground services show, on the channel AudioCacheService
     * creates.
     */
    static android.app.Notification cacheNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String key = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(key);
        String result = "ERROR";

        // Without a registered map there is nothing to write: no file is touched, and the result
        // stays ERROR.
        if (cacheMap != null) {
            try {
                // MODE_PRIVATE truncates any existing file of that name before writing.
                OutputStream out = openFileOutput(key, Context.MODE_PRIVATE);
                try {
                    cacheMap.save(out);
                    result = "SAVED";
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent response = new Intent("com.wellevex.djhaninglagudayak.AudioCacheSaver.broadcast." + result);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.wellevex.djhaninglagudayak.extra.FILENAME", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
