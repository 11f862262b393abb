/*
 * Mutable cache record for one track, holding a state, a file path and two extra values. New items
 * start in NONE with an empty path.
 */
package com.wellevex.djhaninglagudayak;

/**
 * One entry of an AudioCacheMap: the cache state of a track, the path of its file and whether
 * that file is stored.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public String path = "";
    /**
     * True while the downloaded file is kept in the cache.
     */
    public boolean flagged;
    /**
     * Saved playback position of the track.
     */
    public int size;

    /**
     * Returns a new instance on every call, so a caller can change it without affecting any other
     * item.
     */
    public static CacheItem getDefaultCacheItem() {
        return new CacheItem();
    }
}
