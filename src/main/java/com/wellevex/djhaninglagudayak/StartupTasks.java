/*
 * Holds process-start work in a static method of a class that cannot be instantiated.
 */
package com.wellevex.djhaninglagudayak;

/**
 * Work run once per process start, before AppServices.
 */
final class StartupTasks {

    private StartupTasks() {
    }

    /**
     * getExternalFilesDir returns null and creates nothing when external storage is unavailable;
     * the result is not used.
     */
    static void run() {
        // The download cache keeps its files here (AudioCacheMap.getCacheDirectory); the call
        // creates the folder.
        AndromoApplication.getAppContext().getExternalFilesDir("audio_cache");
    }
}
