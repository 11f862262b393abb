/*
 * IntentService that loads one saved cache index on its worker thread and reports the outcome in a
 * local broadcast. The FILENAME extra names both the private file that is read and the key the map
 * is registered under. The action suffix is LOADED, FILE_NOT_FOUND or ERROR, and the reply echoes
 * FILENAME and the MERGE_AND_DELETE flag (false when absent).
 */
package com.wellevex.djhaninglagudayak;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a saved cache index from the app's private file of that name and registers it with
 * AudioCacheService under the name before it reports LOADED.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String key = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.FILENAME");
        String result;

        try {
            InputStream in = openFileInput(key);
            try {
                // The map is registered only after load has read every entry, so a failure partway
                // through registers nothing.
                AudioCacheService.registerCacheMap(key, AudioCacheMap.load(in));
                result = "LOADED";
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }

        Intent response = new Intent("com.wellevex.djhaninglagudayak.AudioCacheLoader.broadcast." + result);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.wellevex.djhaninglagudayak.extra.FILENAME", key);
        response.putExtra("com.wellevex.djhaninglagudayak.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.wellevex.djhaninglagudayak.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
