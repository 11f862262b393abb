/*
 * Declares the callback that AudioCacheMap calls with a key and its new cache state.
 */
package com.wellevex.djhaninglagudayak;

/**
 * What clients of the audio cache see of it.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
